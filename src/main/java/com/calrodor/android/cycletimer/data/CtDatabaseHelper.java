/*
 * Creates and versions the SQLite file that holds the single timer table CtProvider reads and
 * writes.
 */
package com.calrodor.android.cycletimer.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * {@link android.database.sqlite.SQLiteOpenHelper} for cycle timer.
 */
class CtDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "ct.db";

	/**
	 * Raising this number runs onUpgrade on existing installs.
	 */
	private static final int DATABASE_VERSION = 1;

	static final String TABLE_NAME = "ct";

	CtDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		// Every column except music_name is NOT NULL, so inserts must supply all of them. When _id
		// is omitted, SQLite assigns it because it is INTEGER PRIMARY KEY.
		final String sqlCreate = "CREATE TABLE " + TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "timer_name TEXT NOT NULL, "
				+ "overview TEXT NOT NULL, "
				+ "cycle_time INTEGER NOT NULL, "
				+ "enable_music INTEGER NOT NULL, "
				+ "enable_vibrate_and_screen INTEGER NOT NULL, "
				+ "music_uri TEXT NOT NULL, "
				+ "music_name TEXT"
				+ ");";
		sqLiteDatabase.execSQL(sqlCreate);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		// An upgrade discards all stored timers and rebuilds an empty table.
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(sqLiteDatabase);
	}

}
