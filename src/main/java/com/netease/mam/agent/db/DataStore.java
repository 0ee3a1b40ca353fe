/*
 * Wraps the agent's SQLite database as a queue of records waiting to be sent, kept in the
 * data_to_send table. The constructor opens a writable database through DBHelper and, when the app
 * version changed, drops and recreates the tables. Callers then insert records, read up to a limit
 * of one type with queryByType, and remove sent ones with deleteByIds using the ids they read.
 * Every method is a no-op, or returns an empty list, when the database could not be opened or
 * closeDB has run, since both leave the database field null.
 */
package com.netease.mam.agent.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.netease.mam.agent.db.columns.StoredDataColumns;
import com.netease.mam.agent.util.ContextUtil;
import com.netease.mam.agent.util.AgentLogger;

import java.util.ArrayList;
import java.util.List;

public class DataStore {

    private static final int MAX_RETRIES = 4;

    /**
     * Null when opening failed in the constructor or after closeDB; each public method checks this
     * first.
     */
    private SQLiteDatabase database;

    public DataStore(Context context) {
        DBHelper dbHelper = new DBHelper(context);
        try{
            database = dbHelper.getWritableDatabase();
        }catch (SQLiteException e){
            AgentLogger.info("getWriteDabase failed: "+e.getMessage());
        }
        initSchema();
    }

    /**
     * If app version is updated, drop and recreate the tables
     */
    private void initSchema() {
        // Drop and create share one transaction, so a failure rolls back to the old tables rather
        // than leaving none.
        if(database != null && ContextUtil.isAppVersionChanged()){
            try{
                database.beginTransaction();
                DatabaseTables.dropTables(database);
                DatabaseTables.createTables(database);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    public void insert(StoredData storedData) {

        if(database==null){
            return ;
        }

        boolean locked = false;

        int retries = 0;
        // Up to MAX_RETRIES (4) attempts, each in its own transaction; any exception counts as a
        // failed attempt, and the first success returns at once.
        while(retries<MAX_RETRIES){
            database.beginTransaction();

            try {
                locked = false;
                // The null first value lets SQLite assign the _id, which queryByType later reads
                // back for deleteByIds.
                database.execSQL("INSERT INTO data_to_send VALUES(null, ?, ?)",
                        new Object[] {
                                storedData.getType(), storedData.getContent()
                        });
                database.setTransactionSuccessful();
                return ;
            } catch (Exception e) {
                locked = true;
                retries++;
                continue;
            } finally {

                // Runs on every path, including the return and the continue, so each begin is
                // matched before the next attempt.
                database.endTransaction();
            }
        }

        //write storage error,sleep current thread 200ms
        if(locked){
            // Reached only after all 4 attempts failed; the pause slows the calling thread before
            // it writes again, and the record itself is dropped.
            try{
                Thread.sleep(200);
            }catch (InterruptedException e){}
        }

    }

    public void closeDB() {
        if (database != null) {
            database.close();
        }
        // Cleared even when already null, so later calls on this store take their null-database
        // early exits.
        database = null;
    }

    public List<StoredData> queryByType(String dataType, int limit){
        if (database == null){
            return new ArrayList<StoredData>();
        }

        List<StoredData> result = new ArrayList<StoredData>();
        // The limit is added to the SQL text as a number; the row order is left to SQLite since no
        // ORDER BY is given.
        Cursor cursor = database.rawQuery("SELECT * FROM data_to_send where data_type=? limit "+limit, new String[] {dataType});
        // An empty result skips the loop and returns an empty list; the column indexes are looked
        // up once and reused for every row.
        if (cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(StoredDataColumns.idColumn);
            int typeIndex = cursor.getColumnIndex(StoredDataColumns.dataType);
            int contentIndex = cursor.getColumnIndex(StoredDataColumns.dataContent);
            do {
                StoredData item = new StoredData();
                item.setId(cursor.getInt(idIndex));
                item.setType(cursor.getString(typeIndex));
                item.setContent(cursor.getString(contentIndex));
                result.add(item);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Expects idSet as a comma-separated list of _id values, for example "3,4,7", which is placed
     * inside the IN clause.
     */
    public void deleteByIds(String idSet){
        if(database==null){
            return;
        }
        database.beginTransaction();

        try {
            database.execSQL("DELETE FROM data_to_send where _id in ("+idSet+");");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

}
