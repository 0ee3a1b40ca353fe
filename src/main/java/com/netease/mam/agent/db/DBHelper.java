/*
 * Opens the SQLite database file that holds the agent's stored records, at schema version 1, and
 * builds all its tables in one transaction the first time the file is created, so a failure leaves
 * no half-built schema.
 */
package com.netease.mam.agent.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "netease_apm.db";
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase database) {
        try {
            database.beginTransaction();
            DatabaseTables.createTables(database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Left empty: with the version fixed at 1 this is not reached, and schema resets on an app
     * update happen in DataStore.initSchema instead.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
