/*
 * Opens a SQLite database through SQLiteOpenHelper and runs the table and index statements from
 * ApiNames. It does this when the database is first created, and again on an upgrade from any
 * version below 4. Upgrades from version 4 or later run nothing.
 */
package com.zaltavik.analysis.uff3f.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaltavik.analysis.strings.ApiNames;

/**
 * SQLiteOpenHelper that creates the tables on create and again on upgrade from a version below 4.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 4) {
			createTables(db);
		}
	}

	private void createTables(SQLiteDatabase db) {
		// The two statements run in this order as separate execSQL calls; an SQL error throws out
		// of onCreate or onUpgrade.
		db.execSQL(ApiNames.CREATE_TABLE_SQL);
		db.execSQL(ApiNames.CREATE_INDEX_SQL);
	}

	@Override
	public void close() {
		super.close();
	}
}
