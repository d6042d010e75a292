package com.valrodex.wukong.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Provides access to a database of bookmark and history information.
 */
public class WuKongBrowserContentProvider extends ContentProvider {
	private static final String DATABASE_NAME = "bookmarks_after23.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * bookmark table which contains bookmarks and history items
	 */
	public static final String BOOKMARKS_TABLE = "bookmarks";

	/**
	 * The authority for the bookmark provider
	 */
	public static final String AUTHORITY = "com.valrodex.wukong.providers.wukongbrowserbookmarkscontentprovider";

	/**
	 * The MIME type of the bookmarks collection.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.wukong.bookmarks";

	/**
	 * The MIME type of a single bookmark.
	 */
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.wukong.bookmarks";

	/**
	 * The title extra column of a bookmark.
	 * <P>
	 * Type: TEXT
	 * </P>
	 */
	public static final String TITLE_EXTRA = "title_extra";

	/**
	 * The sync id column of a bookmark - ID in HomeTab
	 * <P>
	 * Type: INTEGER
	 * </P>
	 */
	public static final String SYNC_ID_HOMETAB = "sync_id_hometab";

	/**
	 * The sync id column of a bookmark - ID in my bookmark
	 * <P>
	 * Type: INTEGER
	 * </P>
	 */
	public static final String SYNC_ID_BOOKMARK = "sync_id_bookmark";

	/**
	 * The sync id column of a bookmark - ID in history
	 * <P>
	 * Type: INTEGER
	 * </P>
	 */
	public static final String SYNC_ID_HISTORY = "sync_id_history";

	/**
	 * The sync uid column of a bookmark - UID
	 * <P>
	 * Type: INTEGER
	 * </P>
	 */
	public static final String NETSYNC_UID = "sync_uid";

	/**
	 * The sync method column of a bookmark
	 * <P>
	 * Type: INTEGER
	 * </P>
	 */
	public static final String NETSYNC_METHOD = "sync_method";

	/**
	 * Values for the bookmark type. TYPE_OFTENVISIT is -1 and OftenVisitProvider stores it in its
	 * visit_type column. It cannot collide with 0 to 3.
	 */
	public static final int TYPE_HOMETAB = 0;
	public static final int TYPE_BOOKMARK = 1;
	public static final int TYPE_HISTORY = 2;
	public static final int TYPE_COMMON = 3;
	public static final int TYPE_OFTENVISIT = -1;

	/**
	 * The five sync columns fall back to -1 when an insert leaves them out.
	 */
	private static final String BOOKMARKS_TABLE_CREATE = "CREATE TABLE "
			+ BOOKMARKS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT"
			+ ", title TEXT" + ", " + TITLE_EXTRA + " TEXT" + ", "
			+ "url TEXT" + ", visits INTEGER" + ", date LONG"
			+ ", created LONG" + ", bookmark INTEGER"
			+ ", favicon BLOB DEFAULT NULL" + ",  " + SYNC_ID_HOMETAB
			+ " INTEGER DEFAULT -1" + ", " + SYNC_ID_BOOKMARK
			+ " INTEGER DEFAULT -1" + ", " + SYNC_ID_HISTORY
			+ " INTEGER DEFAULT -1" + ", " + NETSYNC_UID
			+ " INTEGER DEFAULT -1" + ", " + NETSYNC_METHOD
			+ " INTEGER DEFAULT -1" + ");";

	private static final int BOOKMARKS = 1;

	private static final int BOOKMARKS_BY_ID = 2;

	/**
	 * Only two URI shapes are recognized. "#" matches a numeric last segment only, so any other
	 * URI makes every method throw IllegalArgumentException.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI(AUTHORITY, "bookmarks", BOOKMARKS);
		sUriMatcher.addURI(AUTHORITY, "bookmarks/#", BOOKMARKS_BY_ID);
	}

	// Context of the application
	private Context mContext;

	private DatabaseHelper mDbHelper;

	/**
	 * Opened once in onCreate and shared by every call. It is never reopened or closed here.
	 */
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mContext = getContext();
		mDbHelper = new DatabaseHelper(mContext);
		// Opening here creates or upgrades the database when the provider starts, not on the first
		// query.
		mDb = mDbHelper.getWritableDatabase();

		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case BOOKMARKS:
			return CONTENT_TYPE;

		case BOOKMARKS_BY_ID:
			return CONTENT_ITEM_TYPE;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Only the collection URI accepts inserts. The returned and notified URI is built from
	 * BookmarksDao.INTERNAL_BOOKMARKS_URI plus the new id, not from the URI passed in.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowID;
		switch (sUriMatcher.match(uri)) {
		case BOOKMARKS:
			rowID = mDb.insert(BOOKMARKS_TABLE, null, values);

			// insert returns -1 on failure and autoincrement ids start at 1, so any value above 0
			// is a real row.
			if (rowID > 0) {
				Uri bookmarkUri = ContentUris.withAppendedId(
						BookmarksDao.INTERNAL_BOOKMARKS_URI, rowID);
				mContext.getContentResolver().notifyChange(bookmarkUri, null);
				return bookmarkUri;
			}

			throw new SQLException("Failed to insert row into " + uri);

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Only the collection URI is accepted, so deleting through an item URI throws. A null
	 * selection removes every bookmark and history row.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = sUriMatcher.match(uri);
		int rowsAffected;

		switch (uriType) {
		case BOOKMARKS:
			rowsAffected = mDb.delete(BOOKMARKS_TABLE, selection, selectionArgs);

			// Observers are notified only when at least one row was removed.
			if (rowsAffected > 0) {
				mContext.getContentResolver().notifyChange(uri, null);
			}
			return rowsAffected;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Both URI shapes read from the same table, an item URI only its own row. The returned cursor
	 * watches the requested URI for change notifications.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(uri)) {
		case BOOKMARKS_BY_ID:
			qb.setTables(BOOKMARKS_TABLE);
			// the item URI's id filters the rows, along with any selection given
			selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getLastPathSegment() });
			break;
		case BOOKMARKS:
			qb.setTables(BOOKMARKS_TABLE);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		Cursor c = qb.query(mDb, projection, selection, selectionArgs, null,
				null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	/**
	 * Only the collection URI is accepted. Observers hear about the change only when at least one
	 * row changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int rowsAffected = 0;
		int matchType = sUriMatcher.match(uri);

		switch (matchType) {
		case BOOKMARKS:
			rowsAffected = mDb.update(BOOKMARKS_TABLE, values, selection,
					selectionArgs);
			if (rowsAffected > 0) {
				mContext.getContentResolver().notifyChange(uri, null);
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return rowsAffected;
	}

	/**
	 * Helper class for opening the database.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(BOOKMARKS_TABLE_CREATE);
		}

		/**
		 * A version change drops all bookmarks and history instead of migrating them.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + BOOKMARKS_TABLE);

			onCreate(db);
		}
	}
}
