/*
 * Defines the schema and all the prebuilt SQL for one SQLite table of download records, keyed by
 * the pair of task id and remote path. The column-name constants are spliced into the SQL strings
 * and are also used by DownloadDao to look up cursor columns, so renaming a column changes both
 * sides at once. The framework calls onCreate to build the table the first time the database file
 * is opened.
 */
package com.valrodex.wukong.download.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDBOpenHelper extends SQLiteOpenHelper {

	/**
	 * The composite key lets one task id own several rows with different paths; inserting a (task
	 * id, path) pair that already exists makes execSQL throw.
	 */
	private static final String CREATETABLE = "CREATE TABLE downlowinfo ( downloadtaskid integer, downloadpath text, " + "downloadlocalpath text, downloadorigin integer, "
			+ "downloaddone integer, downloadstate integer, downloadtime text, " + "filename varchar(50), finished varchar(50), progress integer, "
			+ "primary key(downloadtaskid , downloadpath))";

	public static final String DBNAME = "download.db";

	public static final String TABLENAME = "downlowinfo";

	public static final String PATH = "downloadpath";

	public static final String LOCALPATH = "downloadlocalpath";

	public static final String TASKID = "downloadtaskid";

	/**
	 * DownloadDao writes the file size into this column and reads it back as the file size.
	 */
	public static final String ORIGIN = "downloadorigin";

	public static final String DONE = "downloaddone";

	public static final String STATE = "downloadstate";

	public static final String TIME = "downloadtime";

	public static final String FILENAME = "filename";

	public static final String FINISHED = "finished";


	public static final String PROGRESS = "progress";

	/**
	 * Raising this number makes the framework call onUpgrade when it opens a database created
	 * under the older number.
	 */
	public static final int DBVERSION = 1;

	public static final String QUERY = "SELECT * FROM " + TABLENAME;

	public static final String QUERYBYSTATE = "SELECT * FROM " + TABLENAME + " WHERE " + STATE + " =? ";

	public static final String DELETEBYID = "DELETE FROM " + TABLENAME + " WHERE " + TASKID + " =? ";

	public static final String SELECT = "SELECT * FROM " + TABLENAME + " WHERE " + TASKID + " =? ";

	public static final String UPDATESTATE = "UPDATE " + TABLENAME + " SET " + STATE + " =? WHERE " + TASKID + " =? ";

	/**
	 * Placeholders bind in order: the six SET values, then path, then task id. DownloadDao.update
	 * builds its argument array in exactly this order.
	 */
	public static final String UPDATE = "UPDATE " + TABLENAME + " SET " + DONE + " =?, " + STATE + " =?, " + TIME + " =?, " + FILENAME + " =?, " + FINISHED + " =?, " + PROGRESS + " =? WHERE "
			+ PATH + " =? AND " + TASKID + " =? ";

	public static final String CLEARTABLE = "DELETE FROM " + TABLENAME;

	public static final String INSERT = "insert into " + TABLENAME + " ( " + TASKID + "," + PATH + "," + LOCALPATH + "," + ORIGIN + "," + DONE + "," + STATE + "," + TIME + "," + FILENAME + ","
			+ FINISHED + "," + PROGRESS + ")" + "values(?,?,?,?,?,?,?,?,?,?)";

	// 使用默认的数据库名和版本号
	public DownloadDBOpenHelper(Context context) {
		super(context, DBNAME, null, DBVERSION);
	}

	public DownloadDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATETABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
