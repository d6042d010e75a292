/*
 * Tracks visited pages in a local SQLite table, one row per URL, holding a type, title, creation
 * time and a visit counter. insertRecord looks the URL up with selectRecordByUrl and either
 * increments the stored row's counter or inserts a new row tagged with
 * WuKongBrowserContentProvider.TYPE_OFTENVISIT. selectOftenVisits reads back up to COUNT rows,
 * highest counter first, mapped into BookmarkInfo objects, and removeRecord deletes by id or
 * empties the table.
 */
package com.valrodex.wukong.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valrodex.wukong.model.BookmarkInfo;

import java.util.ArrayList;
import java.util.List;

public class OftenVisitProvider extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "oftenvisit.db";
	private static final String TABLE_NAME = "tb_visit";

	/**
	 * Upper bound on how many rows selectOftenVisits returns.
	 */
	private final int COUNT = 10;

	private static final String VISIT_ID = "visit_id";
	private static final String VISIT_TYPE = "visit_type";
	private static final String VISIT_TITLE = "visit_title";
	private static final String VISIT_URL = "visit_url";
	private static final String VISIT_CREATE = "visit_create";
	/**
	 * Holds the visit counter; it defaults to 0, is the sort key for selectOftenVisits and is
	 * incremented by insertRecord on each repeat URL.
	 */
	private static final String VISIT_TIME = "visit_time";

	private static final String CREATE_TABLE = " CREATE TABLE " + TABLE_NAME
			+ " ( " + VISIT_ID + " integer primary key autoincrement, "
			+ VISIT_TYPE + " INTEGER, " + VISIT_TITLE + " TEXT, " + VISIT_URL
			+ " TEXT, " + VISIT_CREATE + " LONG, " + VISIT_TIME
			+ " INTEGER DEFAULT 0);";

	public OftenVisitProvider(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A schema version change drops all visit data rather than migrating it.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	public List<BookmarkInfo> selectOftenVisits() {
		List<BookmarkInfo> bis = new ArrayList<BookmarkInfo>();
		Cursor c = this.getReadableDatabase().rawQuery(
				"SELECT * FROM " + TABLE_NAME + " ORDER BY " + VISIT_TIME
						+ " DESC ", null);
		if (c != null) {
			c.moveToFirst();
			// With COUNT at 10 and 25 stored rows, the loop stops after the tenth, returning the
			// ten most visited.
			int addrecord = 1;
			for (c.moveToFirst(); !c.isAfterLast() && addrecord <= COUNT; c
					.moveToNext(), addrecord++) {
				BookmarkInfo bi = new BookmarkInfo();
				bi.setId(c.getInt(c.getColumnIndex(VISIT_ID)));
				bi.setBookmark(c.getInt(c.getColumnIndex(VISIT_TYPE)));
				bi.setTitle(c.getString(c.getColumnIndex(VISIT_TITLE)));
				bi.setUrl(c.getString(c.getColumnIndex(VISIT_URL)));
				bi.setCreate(c.getLong(c.getColumnIndex(VISIT_CREATE)));
				bi.setVisits(c.getInt(c.getColumnIndex(VISIT_TIME)));
				bis.add(bi);
			}
		}
		c.close();
		return bis;
	}

	/**
	 * Matches the URL exactly through a bound argument; String.valueOf turns a null link into the
	 * text "null". Returns null if nothing matches, otherwise only the first row the cursor
	 * yields, since the loop is capped at one pass.
	 */
	public BookmarkInfo selectRecordByUrl(String link) {
		BookmarkInfo bi = null;
		Cursor c = this.getReadableDatabase().rawQuery(
				"SELECT * FROM " + TABLE_NAME + " WHERE " + VISIT_URL
						+ " = ?", new String[] { String.valueOf(link) });
		if (c != null) {
			c.moveToFirst();
			int addrecord = 1;
			for (c.moveToFirst(); !c.isAfterLast() && addrecord <= 1; c
					.moveToNext(), addrecord++) {
				bi = new BookmarkInfo();
				bi.setId(c.getInt(c.getColumnIndex(VISIT_ID)));
				bi.setBookmark(c.getInt(c.getColumnIndex(VISIT_TYPE)));
				bi.setTitle(c.getString(c.getColumnIndex(VISIT_TITLE)));
				bi.setUrl(c.getString(c.getColumnIndex(VISIT_URL)));
				bi.setCreate(c.getLong(c.getColumnIndex(VISIT_CREATE)));
				bi.setVisits(c.getInt(c.getColumnIndex(VISIT_TIME)));
			}
		}
		c.close();
		return bi;
	}

	public void insertRecord(BookmarkInfo record) {
		BookmarkInfo storedInfo = this.selectRecordByUrl(record.getUrl());
		ContentValues values = new ContentValues();
		if (storedInfo != null) {
			// On a repeat visit the stored title is kept and written back onto the caller's
			// record, so a new title passed in is ignored; the caller's object also ends up
			// holding the updated counter.
			record.setTitle(storedInfo.getTitle());
			// The counter comes from the stored row, not the record: a stored value of 4 becomes 5
			// whatever the record's visits held.
			record.setVisits(storedInfo.getVisits() + 1);
			values.put(VISIT_TITLE, record.getTitle());
			values.put(VISIT_TIME, record.getVisits());
			this.getWritableDatabase().update(TABLE_NAME, values,
					VISIT_ID + " =? ",
					new String[] { String.valueOf(storedInfo.getId()) });
		} else {
			// New rows always get the often-visit type regardless of what the record carries, and
			// the record's visit count is stored as given.
			values.put(VISIT_TYPE, WuKongBrowserContentProvider.TYPE_OFTENVISIT);
			values.put(VISIT_TITLE, record.getTitle());
			values.put(VISIT_URL, record.getUrl());
			values.put(VISIT_CREATE, record.getCreate());
			values.put(VISIT_TIME, record.getVisits());
			this.getWritableDatabase().insert(TABLE_NAME, null, values);
		}
	}

	public int removeRecord(int id) {
		int deleteCount;
		// A negative id empties the table; otherwise returns how many rows had that id, 0 or 1
		// since it is the primary key.
		if (id < 0) {
			deleteCount = this.getWritableDatabase().delete(TABLE_NAME, null,
					null);
		} else {
			deleteCount = this.getWritableDatabase().delete(TABLE_NAME,
					VISIT_ID + " =? ", new String[] { String.valueOf(id) });
		}
		return deleteCount;
	}
}
