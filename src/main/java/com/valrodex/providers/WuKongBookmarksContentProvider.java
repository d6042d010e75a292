/*
 * A content provider over one SQLite table: every operation goes to that table whatever the uri
 * path, and every write notifies observers of the given uri. The helper is built in onCreate, but
 * the database file is opened, and the table created, only at the first query or write.
 */
package com.valrodex.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The older version's bookmark store, served at the authority BookmarksProviderWrapper uses.
 * Table bookmarks in bookmarks.db (read again by CopyDataByV24); bookmark: -1 home tab,
 * 0 history, 1 bookmark; netsync: server id, -1 = not synced. The file is created on first use.
 */
public class WuKongBookmarksContentProvider extends ContentProvider {
	public static final String DATABASE_NAME = "bookmarks.db";
	private static final String TABLE = "bookmarks";

	private SQLiteOpenHelper mDbHelper;

	@Override
	public boolean onCreate() {
		// Schema version 1; the helper's onCreate runs only when the database file does not exist
		// yet.
		mDbHelper = new SQLiteOpenHelper(getContext(), DATABASE_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Columns left out of an insert get their defaults: netsync -1 (not synced),
				// visits and localfavicon 0, favicon null.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
						+ " url TEXT, visits INTEGER DEFAULT 0, date LONG, created LONG, bookmark INTEGER,"
						+ " favicon BLOB DEFAULT NULL, localfavicon INTEGER DEFAULT 0, netsync INTEGER DEFAULT -1);");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = mDbHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
		// Ties the cursor to the uri, so a notifyChange from a later write makes it report a
		// change.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mDbHelper.getWritableDatabase().insert(TABLE, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		// The returned uri is the request uri with the new row id appended, e.g. id 12 gives that
		// uri followed by /12.
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mDbHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mDbHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// One directory type is returned for every uri.
		return "vnd.android.cursor.dir/vnd.wukong.bookmarks";
	}
}
