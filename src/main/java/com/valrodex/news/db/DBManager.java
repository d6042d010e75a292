/*
 * Records read articles in the table defined by DBHelper, keyed by artid. The constructor opens
 * one writable connection that all methods share until closeDb closes it. addRead relies on
 * findRead to choose between inserting a row and updating the existing one.
 */
package com.valrodex.news.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBManager implements IDBManager {

	private DBHelper mHelper;
	private SQLiteDatabase mDatabase;

	public DBManager(Context context) {
		mHelper = new DBHelper(context);
		mDatabase = mHelper.getWritableDatabase();
	}

	@Override
	public void closeDb() {
		mDatabase.close();
	}

	@Override
	public void addRead(String artid, String link) {
		// 不存在则直接插入
		if (!findRead(artid)) {
			// time is stored in whole seconds, e.g. 12345 ms becomes 12.
			mDatabase.execSQL(DBHelper.INSERT_READ, new Object[] { artid, link, System.currentTimeMillis() / 1000 });
		} else { // 已存在则修改
			ContentValues values = new ContentValues();
			values.put("link", link);
			values.put("time", System.currentTimeMillis() / 1000);
			mDatabase.update(DBHelper.TB_READ, values, "artid=?", new String[] { artid });
		}
	}

	@Override
	public boolean findRead(String artid) {
		boolean isFind = false;
		Cursor cursor = mDatabase.query(DBHelper.TB_READ, null, "artid=?",
				new String[] { artid }, null, null, null);
		// moveToFirst succeeds only when at least one row matches, so any match counts as found.
		if (cursor != null && cursor.moveToFirst()) {
			isFind = true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return isFind;
	}
}
