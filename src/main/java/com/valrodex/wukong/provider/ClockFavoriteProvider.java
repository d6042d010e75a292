/*
 * Keeps favorite entries (title, link, integer time) in a local SQLite table and reads, upserts
 * and deletes them. insertRecord first looks up a row with the same time through
 * selectRecordByTime, so the time value acts as the key for replacing an entry, while removeRecord
 * goes by the generated row id. selectRecords returns at most nine rows, highest time value first.
 */
package com.valrodex.wukong.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valrodex.wukong.model.ClockFavoriteInfo;

import java.util.ArrayList;
import java.util.List;

public class ClockFavoriteProvider extends SQLiteOpenHelper {

	/**
	 * Raising this makes onUpgrade drop and recreate the table, so all stored favorites are lost.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "clockfavorite.db";
	private static final String TABLE_NAME = "tb_clockfavorite";

	private static final String CLOCK_ID = "favorite_id";
	private static final String CLOCK_TITLE = "favorite_title";
	private static final String CLOCK_LINK = "favorite_url";
	/**
	 * Integer column defaulting to 0; selectRecords sorts on it and insertRecord matches on it to
	 * find an entry to replace.
	 */
	private static final String CLOCK_TIME = "favorite_create";

	private static final String CREATE_TABLE = " CREATE TABLE " + TABLE_NAME
			+ " ( " + CLOCK_ID + " integer primary key autoincrement, "
			+ CLOCK_TITLE + " TEXT, " + CLOCK_LINK + " TEXT, " + CLOCK_TIME
			+ " INTEGER DEFAULT 0);";

	public ClockFavoriteProvider(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops rather than migrating, so any version change discards every row before onCreate
		// rebuilds an empty table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	public List<ClockFavoriteInfo> selectRecords() {
		List<ClockFavoriteInfo> cfis = new ArrayList<ClockFavoriteInfo>();
		Cursor c = this.getReadableDatabase().rawQuery(
				"SELECT * FROM " + TABLE_NAME + " ORDER BY " + CLOCK_TIME
						+ " DESC ", null);
		if (c != null) {
			c.moveToFirst();
			// Counts rows taken; the loop stops after nine, so with 12 stored rows only the nine
			// with the highest time values come back.
			int addrecord = 1;
			for (c.moveToFirst(); !c.isAfterLast() && addrecord <= 9; c
					.moveToNext(), addrecord++) {
				ClockFavoriteInfo cfi = new ClockFavoriteInfo();
				cfi.setId(c.getInt(c.getColumnIndex(CLOCK_ID)));
				cfi.setTitle(c.getString(c.getColumnIndex(CLOCK_TITLE)));
				cfi.setLink(c.getString(c.getColumnIndex(CLOCK_LINK)));
				cfi.setTime(c.getInt(c.getColumnIndex(CLOCK_TIME)));
				cfis.add(cfi);
			}
		}
		c.close();
		return cfis;
	}

	/**
	 * Returns null when no row has this time; if several match, cfi is overwritten on each pass,
	 * so the last row the cursor yields wins.
	 */
	public ClockFavoriteInfo selectRecordByTime(int time) {
		ClockFavoriteInfo cfi = null;
		Cursor c = this.getReadableDatabase().rawQuery(
				"SELECT * FROM " + TABLE_NAME + " WHERE " + CLOCK_TIME + " = "
						+ time, null);
		if (c != null) {
			c.moveToFirst();
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				cfi = new ClockFavoriteInfo();
				cfi.setId(c.getInt(c.getColumnIndex(CLOCK_ID)));
				cfi.setTitle(c.getString(c.getColumnIndex(CLOCK_TITLE)));
				cfi.setLink(c.getString(c.getColumnIndex(CLOCK_LINK)));
				cfi.setTime(c.getInt(c.getColumnIndex(CLOCK_TIME)));
			}
		}
		c.close();
		return cfi;
	}

	public boolean insertRecord(ClockFavoriteInfo cfi) {
		boolean isInserted = false;
		// Whether a row with the same time already exists decides between update and insert.
		ClockFavoriteInfo storedInfo = this.selectRecordByTime(cfi.getTime());
		ContentValues values = new ContentValues();
		if (storedInfo != null) {
			// Reuses the stored id so the update rewrites that row in place instead of adding a
			// second row for the same time.
			values.put(CLOCK_ID, storedInfo.getId());
			values.put(CLOCK_TITLE, cfi.getTitle());
			values.put(CLOCK_LINK, cfi.getLink());
			values.put(CLOCK_TIME, cfi.getTime());
			this.getWritableDatabase().update(TABLE_NAME, values,
					CLOCK_ID + " =? ",
					new String[] { String.valueOf(storedInfo.getId()) });
		} else {
			values.put(CLOCK_TITLE, cfi.getTitle());
			values.put(CLOCK_LINK, cfi.getLink());
			values.put(CLOCK_TIME, cfi.getTime());
			this.getWritableDatabase().insert(TABLE_NAME, null, values);
			// True only when a new row is added; replacing an existing entry returns false.
			isInserted = true;
		}
		return isInserted;
	}

	public int removeRecord(int id) {
		int deleteCount;
		// A negative id clears the whole table; otherwise only the row with that id goes, and the
		// count is 0 when none matches.
		if (id < 0) {
			deleteCount = this.getWritableDatabase().delete(TABLE_NAME, null,
					null);
		} else {
			deleteCount = this.getWritableDatabase().delete(TABLE_NAME,
					CLOCK_ID + " =? ", new String[] { String.valueOf(id) });
		}
		return deleteCount;
	}
}
