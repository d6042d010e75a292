/*
 * Reads the old bookmarks table in _id order through a read-only handle. Each kept row is inserted
 * into the new provider with its kind remapped and both of its times passed through toMillis.
 */
package com.valrodex.wukong.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrodex.wukong.provider.BookmarksDao;

import java.io.File;

/**
 * 旧版本(版本号 24 以下)数据迁移：把旧书签库(旧 provider 的 bookmarks 表)的
 * 主页标签(-1)、历史(0)、书签(1)复制到新书签库，类型为 0、2、1。
 * 没有旧库(新安装)时什么都不做。旧库保留不动。
 */
public class CopyDataByV24 {

	/** 旧 provider(com.valrodex.providers.wukongbookmarkscontentprovider)的数据库文件名 */
	public static final String OLD_DATABASE_NAME = "bookmarks.db";

	public static void copyData(Context context) {
		File oldDb = context.getDatabasePath(OLD_DATABASE_NAME);
		if (!oldDb.exists()) {
			return;
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(oldDb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Column indexes below follow this projection: 0 title, 1 url, 2 visits, 3 date, 4
		// created, 5 bookmark.
		Cursor c = db.query("bookmarks", new String[] { "title", "url", "visits", "date", "created", "bookmark" },
				null, null, null, null, "_id");
		ContentResolver resolver = context.getContentResolver();
		while (c.moveToNext()) {
			int kind = c.getInt(5);
			// Any kind other than -1, 0 or 1 maps to -1 and, like a row with a null url, is
			// skipped rather than copied.
			int bookmark = kind == -1 ? 0 : kind == 0 ? 2 : kind == 1 ? 1 : -1;
			if (bookmark < 0 || c.getString(1) == null) {
				continue;
			}
			ContentValues values = new ContentValues();
			values.put("title", c.getString(0));
			values.put("title_extra", c.getString(0));
			values.put("url", c.getString(1));
			values.put("visits", c.getInt(2));
			values.put("date", toMillis(c.getLong(3)));
			values.put("created", toMillis(c.getLong(4)));
			values.put("bookmark", bookmark);
			values.put("sync_uid", -1);
			resolver.insert(BookmarksDao.INTERNAL_BOOKMARKS_URI, values);
		}
		c.close();
		db.close();
	}

	/**
	 * 旧库的时间多为毫秒，同步来的为秒；空值用当前时间
	 */
	private static long toMillis(long time) {
		if (time <= 0) {
			return CommonUtil.getTimestampNow(0);
		}
		// Values under 100000000000 are taken as seconds, so 1462075200 becomes 1462075200000,
		// while a millisecond value passes unchanged; zero or negative becomes the current time.
		return time < 100000000000L ? time * 1000 : time;
	}
}
