/*
 * Creates and drops the single SQLite table of rows awaiting upload: an autoincrement id, a text
 * type and text content.
 */
package com.netease.mam.agent.db;

import android.database.sqlite.SQLiteDatabase;

import com.netease.mam.agent.db.columns.StoredDataColumns;

public class DatabaseTables {

	static void createTables(SQLiteDatabase database) {
		// IF NOT EXISTS makes a repeated create do nothing.
		database.execSQL("CREATE TABLE IF NOT EXISTS " + StoredDataColumns.dataToSend + " ("
				+ StoredDataColumns.idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ StoredDataColumns.dataType + " TEXT, "
				+ StoredDataColumns.dataContent + " TEXT)");
	}

	static void dropTables(SQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS " + StoredDataColumns.dataToSend);
	}
}
