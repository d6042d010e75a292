/*
 * Defines the SQLite schema for one table that records read articles, and creates it when the
 * database is first opened; an upgrade drops every listed table and recreates it, so stored rows
 * are discarded.
 */
package com.valrodex.news.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_NAME = "DoomeDigest.db";

	protected static final String TB_READ = "TB_READ";

	/**
	 * artid is the lookup key used by DBManager, while _id is assigned by SQLite.
	 */
	protected static final String CREATE_READ = "CREATE TABLE IF NOT EXISTS " + TB_READ + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "artid VARCHAR, "
			+ "link TEXT, "
			+ "time INTEGER)";

	/**
	 * Passing null for _id lets AUTOINCREMENT assign it; the three placeholders bind artid, link
	 * and time in column order.
	 */
	protected static final String INSERT_READ = "INSERT INTO " + TB_READ
			+ " VALUES(null, ?, ?, ?)";

	protected static final String SELECT_READ = "SELECT * FROM " + TB_READ;


	/**
	 * TABLE_NAMES and CREATE_TABLES must list the same tables, since onUpgrade drops by name and
	 * onCreate rebuilds only from the SQL.
	 */
	private final String[] TABLE_NAMES = new String[] { TB_READ };
	private final String[] CREATE_TABLES = new String[] { CREATE_READ };

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String tbSql : CREATE_TABLES) {
			db.execSQL(tbSql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String tbName : TABLE_NAMES) {
			db.execSQL("DROP TABLE IF EXISTS " + tbName);
		}
		onCreate(db);
	}
}
