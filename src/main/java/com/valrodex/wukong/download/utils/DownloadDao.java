/*
 * Saves and loads DownloadInfo records through the helper's prebuilt SQL and rebuilds each cursor
 * row into a DownloadInfo field by field. All instances share one static helper, which the first
 * constructor call creates and later calls reuse. Writes match rows either by task id alone or by
 * task id plus path, following the table's composite key. The state constants are the values
 * stored in the state column and accepted by queryList as a filter.
 */
package com.valrodex.wukong.download.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrodex.wukong.download.entity.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

public class DownloadDao {
	/**
	 * Static, so the first Context passed to the constructor is the one the helper keeps for the
	 * life of the process.
	 */
	private static DownloadDBOpenHelper dbHelper;

	/*********************************************
	 *                对外提供下载状态             *
	 *******************************************/
	public static final int DOWNLOAD_MARK_ALL = -1;

	public static final int DOWNLOAD_MARK_ING = 0;

	public static final int DOWNLOAD_MARK_PAUSE = 1;

	public static final int DOWNLOAD_MARK_ED = 2;

	public DownloadDao(Context context) {
		if (dbHelper == null) {
			dbHelper = new DownloadDBOpenHelper(context);
		}
	}

	/**
	 * 添加
	 */
	public void insert(DownloadInfo downloadInfo) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Values follow the INSERT column order. getFilesize fills the origin column, which query
		// and queryList read back into setFilesize.
		db.execSQL(DownloadDBOpenHelper.INSERT, new Object[] { downloadInfo.getTaskid(), downloadInfo.getPath(), downloadInfo.getLocalpath(), downloadInfo.getFilesize(), downloadInfo.getFiledone(), downloadInfo.getTaskstate(),
				downloadInfo.getTasktime(), downloadInfo.getFilename(), downloadInfo.getFinished(), downloadInfo.getProgress() });
	}

	public void updateTaskState(DownloadInfo downloadInfo) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Matches on task id only, so every row sharing that id gets the new state, whatever its
		// path.
		db.execSQL(DownloadDBOpenHelper.UPDATESTATE, new Object[] { downloadInfo.getTaskstate(), downloadInfo.getTaskid() });
	}

	/**
	 * update
	 */

	public void update(DownloadInfo downloadInfo) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The last two arguments fill the WHERE clause, so only the row with this exact path and
		// task id changes. If none matches, nothing is written and no error is raised.
		db.execSQL(DownloadDBOpenHelper.UPDATE, new Object[] { downloadInfo.getFiledone(), downloadInfo.getTaskstate(), downloadInfo.getTasktime(), downloadInfo.getFilename(),
				downloadInfo.getFinished(), downloadInfo.getProgress(), downloadInfo.getPath(), downloadInfo.getTaskid() });
	}

	/**
	 * 查询
	 */
	public DownloadInfo query(int taskid) {
		DownloadInfo downloadInfo = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Task id alone is not unique, so only the first matching row the cursor yields is
		// returned.
		Cursor cursor = db.rawQuery(DownloadDBOpenHelper.SELECT, new String[] { String.valueOf(taskid) });
		// When nothing matches, downloadInfo stays null and the caller gets null back.
		if (cursor.moveToNext()) {
			downloadInfo = new DownloadInfo();
			// Columns are looked up by name, so the column order of SELECT * does not matter.
			downloadInfo.setTaskid(cursor.getInt(cursor.getColumnIndex(DownloadDBOpenHelper.TASKID)));
			downloadInfo.setPath(cursor.getString(cursor.getColumnIndex(DownloadDBOpenHelper.PATH)));
			downloadInfo.setLocalpath(cursor.getString(cursor.getColumnIndex(DownloadDBOpenHelper.LOCALPATH)));
			downloadInfo.setFilesize(cursor.getLong(cursor.getColumnIndex(DownloadDBOpenHelper.ORIGIN)));
			downloadInfo.setFiledone(cursor.getLong(cursor.getColumnIndex(DownloadDBOpenHelper.DONE)));
			downloadInfo.setTaskstate(cursor.getInt(cursor.getColumnIndex(DownloadDBOpenHelper.STATE)));
			downloadInfo.setTasktime(cursor.getString(cursor.getColumnIndex(DownloadDBOpenHelper.TIME)));
			downloadInfo.setFilename(cursor.getString(cursor.getColumnIndex(DownloadDBOpenHelper.FILENAME)));
			downloadInfo.setFinished(cursor.getString(cursor.getColumnIndex(DownloadDBOpenHelper.FINISHED)));
			downloadInfo.setProgress(cursor.getInt(cursor.getColumnIndex(DownloadDBOpenHelper.PROGRESS)));
		}
		cursor.close();
		return downloadInfo;
	}

	/**
	 * 查询队列
	 * 
	 * @param state
	 * @return List<DownloadInfo>
	 */
	public List<DownloadInfo> queryList(int state) {
		List<DownloadInfo> infoList = new ArrayList<DownloadInfo>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = null;

		// For example, state 1 binds "1" to QUERYBYSTATE and returns only rows whose state column
		// is 1. No matching rows gives an empty list, never null.
		if (state == DOWNLOAD_MARK_ALL) {
			cursor = db.rawQuery(DownloadDBOpenHelper.QUERY, null);
		} else {
			cursor = db.rawQuery(DownloadDBOpenHelper.QUERYBYSTATE, new String[] { String.valueOf(state) });
		}

		while (cursor.moveToNext()) {
			DownloadInfo downloadInfo = new DownloadInfo();
			downloadInfo.setTaskid(cursor.getInt(cursor.getColumnIndex(DownloadDBOpenHelper.TASKID)));
			downloadInfo.setPath(cursor.getString(cursor.getColumnIndex(DownloadDBOpenHelper.PATH)));
			downloadInfo.setLocalpath(cursor.getString(cursor.getColumnIndex(DownloadDBOpenHelper.LOCALPATH)));
			downloadInfo.setFilesize(cursor.getLong(cursor.getColumnIndex(DownloadDBOpenHelper.ORIGIN)));
			downloadInfo.setFiledone(cursor.getLong(cursor.getColumnIndex(DownloadDBOpenHelper.DONE)));
			downloadInfo.setTaskstate(cursor.getInt(cursor.getColumnIndex(DownloadDBOpenHelper.STATE)));
			downloadInfo.setTasktime(cursor.getString(cursor.getColumnIndex(DownloadDBOpenHelper.TIME)));
			downloadInfo.setFilename(cursor.getString(cursor.getColumnIndex(DownloadDBOpenHelper.FILENAME)));
			downloadInfo.setFinished(cursor.getString(cursor.getColumnIndex(DownloadDBOpenHelper.FINISHED)));
			downloadInfo.setProgress(cursor.getInt(cursor.getColumnIndex(DownloadDBOpenHelper.PROGRESS)));
			infoList.add(downloadInfo);
		}
		cursor.close();
		return infoList;
	}

	/**
	 * 按任务ID删除记录，id小于0时清空全部记录
	 * 
	 * @param id
	 */
	public void removeById(int id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Any negative id, not just -1, empties the whole table. An id of 0 or above deletes every
		// row with that task id.
		if (id >= 0) {
			db.execSQL(DownloadDBOpenHelper.DELETEBYID, new Object[] { id });
		} else {
			db.execSQL(DownloadDBOpenHelper.CLEARTABLE);
		}
	}
}
