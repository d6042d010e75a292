/*
 * Stores theme skins in a local SQLite table, each row with a name, two path strings and an
 * integer mark. insertSkin adds rows one at a time with no duplicate check, selectThemeInfos reads
 * every row back with no ordering clause, and deleteSkin removes one row by id or all of them.
 */
package com.valrodex.wukong.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valrodex.wukong.model.ThemeInfo;

import java.util.ArrayList;
import java.util.List;

public class ThemePreferenceProvider extends SQLiteOpenHelper {

	/**
	 * At version 3, any upgrade from an older database drops the table and recreates it empty,
	 * losing saved skins.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "theme.db";
	private static final String TABLE_NAME = "tb_skin";

	private static final String SKIN_ID = "skin_id";
	private static final String SKIN_NAME = "skin_name";
	private static final String SKIN_SCAN = "skin_scan";
	private static final String SKIN_SHOW = "skin_show";
	private static final String SKIN_MARK = "skin_mark";

	private static final String CREATE_TABLE = " CREATE TABLE " + TABLE_NAME
			+ " ( " + SKIN_ID + " integer primary key autoincrement, "
			+ SKIN_NAME + " TEXT, " + SKIN_SCAN + " TEXT, " + SKIN_SHOW
			+ " TEXT, " + SKIN_MARK + " INTEGER DEFAULT 0);";

	public static final String SKINDAY = "skin_day";
	public static final String SKINNIGHT = "skin_night";

	public ThemePreferenceProvider(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	/**
	 * Returns every row as a ThemeInfo, or an empty list when the table has none; without ORDER BY
	 * the order is whatever SQLite yields.
	 */
	public List<ThemeInfo> selectThemeInfos() {
		List<ThemeInfo> skins = new ArrayList<ThemeInfo>();
		Cursor c = this.getReadableDatabase().rawQuery(
				"SELECT * FROM " + TABLE_NAME, null);
		if (c != null) {
			c.moveToFirst();
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				ThemeInfo ti = new ThemeInfo();
				ti.setSkinid(c.getInt(c.getColumnIndex(SKIN_ID)));
				ti.setSkinname(c.getString(c.getColumnIndex(SKIN_NAME)));
				ti
						.setSkinscanpath(c.getString(c
								.getColumnIndex(SKIN_SCAN)));
				ti
						.setSkinshowpath(c.getString(c
								.getColumnIndex(SKIN_SHOW)));
				ti.setSkinmark(c.getInt(c.getColumnIndex(SKIN_MARK)));
				skins.add(ti);
			}
		}
		c.close();
		return skins;
	}

	/**
	 * Each call adds a new row with a fresh autoincrement id, so inserting the same skin twice
	 * stores it twice; the record's own id is not written.
	 */
	public void insertSkin(ThemeInfo record) {
		ContentValues values = new ContentValues();
		values.put(SKIN_NAME, record.getSkinname());
		values.put(SKIN_SCAN, record.getSkinscanpath());
		values.put(SKIN_SHOW, record.getSkinshowpath());
		values.put(SKIN_MARK, record.getSkinmark());
		this.getWritableDatabase().insert(TABLE_NAME, null, values);
	}

	/**
	 * A negative id deletes every skin; otherwise returns the number removed, 0 or 1 since the id
	 * is the primary key.
	 */
	public int deleteSkin(int id) {
		return id < 0 ? this.getWritableDatabase()
				.delete(TABLE_NAME, null, null) : this.getWritableDatabase()
				.delete(TABLE_NAME, SKIN_ID + " =? ",
						new String[] { String.valueOf(id) });
	}
}
