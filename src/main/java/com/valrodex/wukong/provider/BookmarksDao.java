/*
 * Stores browser bookmarks and history as rows of one content-provider table, where each row's
 * bookmark column marks it as bookmark, history, or both (TYPE_COMMON). Most queries are limited
 * to the current sync uid from Controller. The insert, update and delete entry points look a URL
 * up with isExistByUrl, then edit the matching row in place, merge a bookmark and a history entry
 * into one common row, or split a common row back to one kind, so a URL keeps one row. With isSync
 * true, each write is followed by syncByTypeAndMethod, which hands the changed side to a
 * CommonSyncRunnable as an add, alter or delete.
 */
package com.valrodex.wukong.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.interfaces.IBookmarksDao;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.runnable.CommonSyncRunnable;
import com.valrodex.wukong.runnable.SyncRunnable;
import com.valrodex.wukong.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class BookmarksDao implements IBookmarksDao {

	protected static final String TAG = "BookmarksDao";
	protected static final boolean DEBUG = false;

	public static final Uri INTERNAL_BOOKMARKS_URI = Uri .parse("content://com.valrodex.wukong.providers.wukongbrowserbookmarkscontentprovider/bookmarks");
	/**
	 * Every read and write in this class goes through this URI.
	 */
	private static Uri BOOKMARKS_URI = INTERNAL_BOOKMARKS_URI;
	
	/**
	 * Full-row projection; selectByRecordId and getBookmarkInfosByCursor read columns from it by
	 * name, so any column they read must stay in this list.
	 */
	private static String[] mSelColumns = new String[] {
		"_id",
		"title",
		"title_extra",
		"url",
		"visits",
		"date",
		"created",
		"bookmark",
		"favicon",
		"sync_id_hometab",
		"sync_id_bookmark",
		"sync_id_history",
		"sync_uid",
		"sync_method"
	};
	
	// 同步方式
	private final int METHOD_ADD = 0;
	/**
	 * These three codes are the case labels of the switches in syncByTypeAndMethod; as final ints
	 * set from literals they stay constant expressions, which switch labels require.
	 */
	private final int METHOD_ALTER = 1;
	private final int METHOD_DELETE = 2;
	
	private Context mContext;
	private ContentResolver mContentResolver;
	
	/**
	 * The resolver is taken once here and reused by every query; the context is kept for
	 * CommonSyncRunnable and the CommonUtil sync checks.
	 */
	public BookmarksDao(Context mContext) {
		super();
		this.mContext = mContext;
		this.mContentResolver = this.mContext.getContentResolver();
	}

	/**
	 * Returns rows of kind 1 or 3 for the current sync uid as an open cursor the caller must
	 * close. The type picks the order: 0 sorts by visits descending then title ignoring case, 2 by
	 * creation time newest first, and any other value by title alone.
	 */
	@Override
	public Cursor selectBookmarks(int type) {
		String mSelection = null;
		String mSortOrder = null;
		
	    // Where 字句以及排序
	    mSelection = "(bookmark = 1 OR bookmark = 3) AND sync_uid = " + 
	        Controller.getInstance().getSyncUid();
	    if (type == 0) {
		    mSortOrder = "visits DESC, title COLLATE NOCASE";    	
	    } else if (type == 2) {
	    	mSortOrder = "created DESC";
	    } else {
	    	mSortOrder = "title COLLATE NOCASE";
	    }
	    
	    return this.mContentResolver.query(BOOKMARKS_URI, 
	    		mSelColumns, 
	    		mSelection, null, mSortOrder);
	}

	/**
	 * Builds three lists in fixed order, index 0 today, 1 yesterday and 2 earlier, by running
	 * selectHistoryByTime with the same two boundaries and tags 0, 1 and 2. Each cursor is closed
	 * right after its rows are copied out, so the returned lists hold no cursor.
	 */
	@Override
	public List<List<BookmarkInfo>> selectHistoryByTimeInterval() {
    	
		List<List<BookmarkInfo>> lstAll = new ArrayList<List<BookmarkInfo>>();
		
		long todayTemp = CommonUtil.getTimeTemp(0);
		long yesterdayTemp = CommonUtil.getTimeTemp(-1);
		
		// Logs both boundaries at error level on every call.
		Log.e("今天时间戳", String.valueOf(todayTemp));
		Log.e("昨天时间戳", String.valueOf(yesterdayTemp));

		Cursor cursorToday = selectHistoryByTime(this.mContentResolver, todayTemp, yesterdayTemp, 0);
		lstAll.add(getBookmarkInfosByCursor(cursorToday));
		cursorToday.close();
		
		Cursor cursorYesterday = selectHistoryByTime(this.mContentResolver, todayTemp, yesterdayTemp, 1);
		lstAll.add(getBookmarkInfosByCursor(cursorYesterday));
		cursorYesterday.close();
		
		Cursor cursorFuture = selectHistoryByTime(this.mContentResolver, todayTemp, yesterdayTemp, 2);
		lstAll.add(getBookmarkInfosByCursor(cursorFuture));
		
		cursorFuture.close();
		
		return lstAll;
		
	}


	/**
	 * Inserts a new row for the current sync uid without checking for an existing row with the
	 * same URL; callers such as insertBookmark and updateHistory do that lookup first.
	 */
	@Override
	public void insertRecord(BookmarkInfo info, boolean isSync, int type) {
		ContentValues values = new ContentValues();
		values.put("title", info.getTitle());
		values.put("title_extra", info.getExtratitle());
		values.put("url", info.getUrl());
		values.put("bookmark", info.getBookmark() );
        
		// A sync id of -1 or lower leaves that column out of the insert instead of writing it.
		if (info.getSyncid_hometab() > -1) {
			values.put("sync_id_hometab", info.getSyncid_hometab() );
		}
		if (info.getSyncid_bookmark() > -1) {
			values.put("sync_id_bookmark", info.getSyncid_bookmark() );			
		}
		if (info.getSyncid_history() > -1) {
			values.put("sync_id_history", info.getSyncid_history() );			
		}

		// A created or date value of zero or less is replaced by CommonUtil.getTimestampNow(0), so
		// a caller can leave them unset.
		if (info.getCreate() <= 0) {
			values.put("created", Long.valueOf( 
					CommonUtil.getTimestampNow(0) ));
		} else {
			values.put("created", Long.valueOf( 
					info.getCreate() ));
		}

		if (info.getDate() <= 0) {
			values.put("date", Long.valueOf( 
					CommonUtil.getTimestampNow(0) ));
		} else {
			values.put("date", Long.valueOf( 
					info.getDate() ));
		}

		// Only history rows start with one visit; updateHistory adds one to this count on each
		// later visit.
		if (info.getBookmark() == WuKongBrowserContentProvider.TYPE_HISTORY) {
			values.put("visits", 1);
		}
		values.put("sync_uid", Controller.getInstance().getSyncUid() );
		this.mContentResolver.insert(BOOKMARKS_URI, values);
		
		// The insert does not hand back the new id here, so the row is found again by URL with
		// isExistByUrl(info, true), which for a bookmark or history object also matches a row of
		// kind 3, and that stored copy is sent as a sync add.
		if (isSync) {
			BookmarkInfo mInfo = selectByRecordId( isExistByUrl(info, true) );
			this.syncByTypeAndMethod(METHOD_ADD, mInfo );
		}
	}
	
	/**
	 * The order matters. A stored row the caller holds (id > 0) with an exact match on its bookmark
	 * value is updated in place. Otherwise a bookmark row (1 or 3) for the URL becomes 3, and
	 * failing that a history row is bumped or inserted.
	 */
	public void insertHistory(BookmarkInfo info, boolean isSync) {
		//先查找再我的表中是否进入过该地址
		long selectRec = info.getId() > 0 ? this.isExistByUrl( info, false ) : -1;
		// selectRec is -1 when the object has no stored id; otherwise isExistByUrl(info, false)
		// needs an exact match on URL and on the kind the caller's object already carries.
		if (selectRec > -1) {
			//在我的表中含有这个地址，直接更新该记录
			this.updateRecord(info, isSync, WuKongBrowserContentProvider.TYPE_HISTORY);
		} else {
			//查找是否已存在相同地址的书签，有则改为双向标签，否则更新历史
			info.setBookmark(WuKongBrowserContentProvider.TYPE_BOOKMARK);
			// The caller's object was switched to TYPE_BOOKMARK just before, so this lookup
			// matches a plain bookmark or a row of kind 3 with this URL; the object stays changed
			// for the rest of the method.
			long bookmarkRecId = this.isExistByUrl( info, true );

			// Merge case: the stored row keeps its own title, the visited page title goes to
			// title_extra, and the row becomes TYPE_COMMON with this visit's history sync id and
			// times. Passing TYPE_BOOKMARK as the previous kind makes updateBookmarkType send a
			// sync add for the history side only.
			if (bookmarkRecId > -1) {
				BookmarkInfo bookmarkInfo = selectByRecordId( bookmarkRecId );
				bookmarkInfo.setExtratitle( info.getTitle() );
				bookmarkInfo.setBookmark( WuKongBrowserContentProvider.TYPE_COMMON );
				bookmarkInfo.setSyncid_history( info.getSyncid_history() );
				bookmarkInfo.setCreate( info.getCreate() );
				bookmarkInfo.setDate( info.getDate() );
				this.updateBookmarkType(bookmarkInfo, WuKongBrowserContentProvider.TYPE_BOOKMARK, isSync);
			} else {
				// No bookmark exists, so updateHistory either adds one visit to a history row for
				// this URL or inserts a new one.
				info.setBookmark( WuKongBrowserContentProvider.TYPE_HISTORY );
				info.setExtratitle( info.getTitle() );
				this.updateHistory(info, isSync);
			}
		}
	}

	/**
	 * Mirror of insertHistory: an exact-kind match is updated as a bookmark; otherwise a history
	 * or common row with the URL is turned into TYPE_COMMON, and failing both a plain bookmark is
	 * inserted. The caller's object has its kind and title_extra changed along the way.
	 */
	public void insertBookmark(BookmarkInfo info, boolean isSync) {

		//先查找再我的表中是否进入过该地址
		long selectRec = this.isExistByUrl( info, false );
		if (selectRec > -1) {
			//在我的表中含有这个地址，直接更新该记录
			this.updateRecord(info, isSync, WuKongBrowserContentProvider.TYPE_BOOKMARK);
		} else {
			//直接下一步在历史表中进行判断，如果有，则改为双向标签，否则插入书签
			info.setBookmark(WuKongBrowserContentProvider.TYPE_HISTORY);
			long historyRecId = this.isExistByUrl( info, true );
			// Merge case: the history row keeps its title, gets the bookmark title in title_extra
			// and the bookmark sync id, and becomes TYPE_COMMON; the previous kind TYPE_HISTORY
			// makes updateBookmarkType send a sync add for the bookmark side.
			if (historyRecId > -1) {
				BookmarkInfo historyInfo = selectByRecordId( historyRecId );
				historyInfo.setExtratitle( info.getTitle() );
				historyInfo.setBookmark( WuKongBrowserContentProvider.TYPE_COMMON );
				historyInfo.setSyncid_bookmark( info.getSyncid_bookmark() );
				historyInfo.setCreate( info.getCreate() );
				historyInfo.setDate( info.getDate() );
				this.updateBookmarkType(historyInfo, WuKongBrowserContentProvider.TYPE_HISTORY, isSync);
			} else {
				info.setBookmark( WuKongBrowserContentProvider.TYPE_BOOKMARK );
				info.setExtratitle( info.getTitle() );
				this.insertRecord(info, isSync, WuKongBrowserContentProvider.TYPE_BOOKMARK);
			}
		}
	}

	/**
	 * recId must name a stored row, since selectByRecordId returns null otherwise and the kind
	 * check dereferences it. A plain bookmark takes the new title, URL and times and is synced as
	 * an alter. A history or common row keeps its main title, stores the new title in title_extra,
	 * becomes TYPE_COMMON and goes through updateBookmarkType with previous kind TYPE_HISTORY, so
	 * even an already common row is synced as a bookmark add.
	 */
	public void updateBookmark(BookmarkInfo newInfo, long recId, boolean isSync) {
		BookmarkInfo info = selectByRecordId( recId );
		if (info.getBookmark() == WuKongBrowserContentProvider.TYPE_BOOKMARK) {
			info.setTitle( newInfo.getTitle() );
			info.setExtratitle( newInfo.getTitle() );
			info.setUrl( newInfo.getUrl() );
			info.setCreate( newInfo.getCreate() );
			info.setDate( newInfo.getDate() );
			this.updateRecord(info, isSync, WuKongBrowserContentProvider.TYPE_BOOKMARK);			
		} else if (info.getBookmark() == WuKongBrowserContentProvider.TYPE_HISTORY || info.getBookmark() == WuKongBrowserContentProvider.TYPE_COMMON ) {
			info.setExtratitle( newInfo.getTitle() );
			info.setUrl( newInfo.getUrl() );
			info.setCreate( newInfo.getCreate() );
			info.setDate( newInfo.getDate() );
			info.setBookmark( WuKongBrowserContentProvider.TYPE_COMMON );
			this.updateBookmarkType(info, WuKongBrowserContentProvider.TYPE_HISTORY, isSync );
		}
	}
	
	/**
	 * Acts on the kind carried by the caller's object, not a fresh read. A common row loses only
	 * its bookmark side: it becomes TYPE_HISTORY, and updateBookmarkType with previous kind
	 * TYPE_COMMON sends a bookmark delete when the row's bookmark sync id is above -1. A plain
	 * bookmark row is deleted outright; other kinds are left alone.
	 */
	@Override
	public void deleteBookmark(BookmarkInfo info, boolean isSync) {
		//双向标签 ，删除则修改
		if (info.getBookmark() == WuKongBrowserContentProvider.TYPE_COMMON) {
			info.setBookmark( WuKongBrowserContentProvider.TYPE_HISTORY );
			info.setExtratitle( info.getTitle() );
			this.updateBookmarkType(info, WuKongBrowserContentProvider.TYPE_COMMON, isSync);			
		} else if (info.getBookmark() == WuKongBrowserContentProvider.TYPE_BOOKMARK) {
			//如果是仅仅书签，则删除表中的数据即可
			this.deleteRecord( WuKongBrowserContentProvider.TYPE_BOOKMARK, info.getId(), isSync, WuKongBrowserContentProvider.TYPE_BOOKMARK);
		}
	}
	
	/**
	 * Mirror of deleteBookmark: a common row becomes TYPE_BOOKMARK and sends a history delete when
	 * its history sync id is above -1, a plain history row is deleted by id, and other kinds are
	 * left alone.
	 */
	@Override
	public void deleteHistory(BookmarkInfo info, boolean isSync) {		

		if (info.getBookmark() == WuKongBrowserContentProvider.TYPE_COMMON) {
			info.setBookmark( WuKongBrowserContentProvider.TYPE_BOOKMARK );
			info.setExtratitle( info.getTitle() );
			this.updateBookmarkType(info, WuKongBrowserContentProvider.TYPE_COMMON, isSync);			
		} else if (info.getBookmark() == WuKongBrowserContentProvider.TYPE_HISTORY) {
			//如果是仅仅历史，则删除表中的数据即可
			this.deleteRecord( WuKongBrowserContentProvider.TYPE_HISTORY, info.getId(), isSync, WuKongBrowserContentProvider.TYPE_HISTORY);
		}
	}

	/**
	 * Writes the object's new kind to the row with its id, where the bookmark argument is the kind
	 * the row had before. Kind, sync uid and all three sync ids are written as they are, times
	 * fall back to now when not positive, titles only when non-null, and the URL is never written.
	 * The return value is the object's id, not a count of changed rows.
	 */
	@Override
	public long updateBookmarkType(BookmarkInfo info, int bookmark, boolean isSync) {
				
		ContentValues values = new ContentValues();
		values.put("bookmark", info.getBookmark() );
		values.put("sync_uid", Controller.getInstance().getSyncUid() );

		values.put("sync_id_hometab", info.getSyncid_hometab() );
		values.put("sync_id_bookmark", info.getSyncid_bookmark() );
		values.put("sync_id_history", info.getSyncid_history() );

		if (info.getCreate() <= 0) {
			values.put("created", Long.valueOf( 
					CommonUtil.getTimestampNow(0) ));
		} else {
			values.put("created", Long.valueOf( 
					info.getCreate() ));
		}

		if (info.getDate() <= 0) {
			values.put("date", Long.valueOf( 
					CommonUtil.getTimestampNow(0) ));
		} else {
			values.put("date", Long.valueOf( 
					info.getDate() ));
		}
		
		if (info.getTitle() != null) {
			values.put("title", info.getTitle() );
		} 
		if (info.getExtratitle() != null) {
			values.put("title_extra", info.getExtratitle() );
		}
		
		String selectCondition = "_id = " + info.getId();
		this.mContentResolver.update(BOOKMARKS_URI, values, selectCondition, null);
		
		// The (previous, new) pair picks the side to sync, and the object's kind is set to that
		// side first because syncByTypeAndMethod sends nothing for TYPE_COMMON. Example: previous
		// TYPE_HISTORY and new TYPE_COMMON means a bookmark was added, so a bookmark add is sent.
		// Any other pair sends nothing, and the caller's object keeps the changed kind.
		if (isSync) {
			
			//由历史标签变成双向标签的情况.
			if ( bookmark == WuKongBrowserContentProvider.TYPE_HISTORY && info.getBookmark() == WuKongBrowserContentProvider.TYPE_COMMON) {
				info.setBookmark( WuKongBrowserContentProvider.TYPE_BOOKMARK );
				this.syncByTypeAndMethod(METHOD_ADD, info );
				
				//直接由仅仅书签变成双向标签的情况
			} else if ( bookmark == WuKongBrowserContentProvider.TYPE_BOOKMARK && info.getBookmark() == WuKongBrowserContentProvider.TYPE_COMMON) {
				info.setBookmark( WuKongBrowserContentProvider.TYPE_HISTORY );
				this.syncByTypeAndMethod(METHOD_ADD, info );
				
				//双向变成仅仅历史的情况.
			} else if ( bookmark == WuKongBrowserContentProvider.TYPE_COMMON && info.getBookmark() == WuKongBrowserContentProvider.TYPE_HISTORY) {
				//查看书签是否有和同步表对应的主键id
				if (info.getSyncid_bookmark() > -1) {
					info.setBookmark( WuKongBrowserContentProvider.TYPE_BOOKMARK );
					this.syncByTypeAndMethod(METHOD_DELETE, info );					
				}
				
				//双向变成仅仅书签的情况.
			} else if ( bookmark == WuKongBrowserContentProvider.TYPE_COMMON && info.getBookmark() == WuKongBrowserContentProvider.TYPE_BOOKMARK) {
				//查看历史是否有和同步表对应的主键id
				if (info.getSyncid_history() > -1) {
					info.setBookmark( WuKongBrowserContentProvider.TYPE_HISTORY );
					this.syncByTypeAndMethod(METHOD_DELETE, info);
				}
			}
		}
		
		return info.getId();		
	}

	/**
	 * A null object or negative id returns -1 and writes nothing. Otherwise the row gets the
	 * object's kind, sync uid, sync ids and times, plus title, title_extra and URL when non-null,
	 * so unlike updateBookmarkType this can change the URL. With isSync an alter is sent, and the
	 * id is returned.
	 */
	@Override
	public long updateRecord(BookmarkInfo info, boolean isSync, int bookmark) {
		
		if (info == null || info.getId() < 0) {
			return -1;
		}

		ContentValues values = new ContentValues();
		if (info.getTitle() != null) {
			values.put("title", info.getTitle() );
		}
		if (info.getExtratitle() != null) {
			values.put("title_extra", info.getExtratitle() );
		}

		if (info.getUrl() != null) {
			values.put("url", info.getUrl() );			
		}
		values.put("sync_id_hometab", info.getSyncid_hometab() );
		values.put("sync_id_bookmark", info.getSyncid_bookmark() );
		values.put("sync_id_history", info.getSyncid_history() );
		
		values.put("bookmark", info.getBookmark() );
		values.put("sync_uid", Controller.getInstance().getSyncUid() );
		
		if (info.getCreate() <= 0) {
			values.put("created", Long.valueOf( 
					CommonUtil.getTimestampNow(0) ));
		} else {
			values.put("created", Long.valueOf( 
					info.getCreate() ));
		}
		if (info.getDate() <= 0) {
			values.put("date", Long.valueOf( 
					CommonUtil.getTimestampNow(0) ));
		} else {
			values.put("date", Long.valueOf( 
					info.getDate() ));
		}

		String selectCondition = "_id = " + info.getId();
		
		this.mContentResolver.update(BOOKMARKS_URI, values, selectCondition, null);
		
		if (isSync) {
			// a row of 3 is synced as the kind the caller edited (1 bookmark, 2 history)
			if (info.getBookmark() == WuKongBrowserContentProvider.TYPE_COMMON) {
				info.setBookmark(bookmark);
			}
			this.syncByTypeAndMethod(METHOD_ALTER, info );
		}
		
		return info.getId();
	}

	/**
	 * A recId of zero or more deletes that one row, read first so the sync step gets its data. A
	 * negative recId deletes every row of recType for the current sync uid and leaves info null,
	 * which syncByTypeAndMethod treats as a history delete whatever recType is. The sync call runs
	 * before the delete; the result is the row count the provider reports deleted.
	 */
	@Override
	public int deleteRecord(int recType, long recId, boolean isSync, int bookmark) {
		String[] selectionArgs = null;
		BookmarkInfo info = null;
		String selection;

		if (recId >= 0) {
			info = selectByRecordId(recId);
			selection = "_id = " + recId;
		} else {
			selection = "bookmark = " + recType + " AND sync_uid = " + Controller.getInstance().getSyncUid() ;			
		}
				
		if (isSync ) {
			this.syncByTypeAndMethod(METHOD_DELETE, info );
		}
		
		return this.mContentResolver.delete(BOOKMARKS_URI,
				selection, selectionArgs);
	}

	/**
	 * Reads one row by _id without a sync uid filter and returns null when the cursor is null or
	 * empty. Visits and favicon are not copied into the object, and the cursor is closed whenever
	 * it is non-null.
	 */
	@Override
	public BookmarkInfo selectByRecordId(long rowId) {
		BookmarkInfo info = null;
		String selection = "_id = " + rowId;
		
	    Cursor c = this.mContentResolver.query(BOOKMARKS_URI, 
	    		mSelColumns, 
	    		selection, 
	    		null, 
	    		null);
	    
	    if (c != null) {
	        boolean hasData = c.moveToFirst();
	        if (hasData) {
				int bookmark = c.getInt(c
						.getColumnIndex("bookmark"));
				String url = c.getString(c
						.getColumnIndex("url"));
				
				String title = c.getString(c
						.getColumnIndex("title"));

				String extratitle = c.getString(c
						.getColumnIndex("title_extra"));

				int syncid_hometab = c.getInt(c
						.getColumnIndex("sync_id_hometab"));
				int syncid_bookmark = c.getInt(c
						.getColumnIndex("sync_id_bookmark"));
				int syncid_history = c.getInt(c
						.getColumnIndex("sync_id_history"));
				long create = c.getLong(c
						.getColumnIndex("created"));
				long date = c.getLong(c
						.getColumnIndex("date"));

				info = new BookmarkInfo();
				info.setId(rowId);
				info.setBookmark(bookmark);
				info.setUrl(url);
				info.setTitle(title);
				info.setExtratitle(extratitle);
				info.setSyncid_hometab(syncid_hometab);
				info.setSyncid_bookmark(syncid_bookmark);
				info.setSyncid_history(syncid_history);
				info.setCreate(create);
				info.setDate(date);
	        }

	        c.close();
	    }
		return info;
	}

	/**
	 * Returns the _id of the first row with this URL and sync uid whose kind fits, or -1 when
	 * none. With isDefault and a kind of TYPE_BOOKMARK or TYPE_HISTORY, rows of kind 3 also fit;
	 * otherwise the kind must match exactly. No sort order is given, so with several matches the
	 * provider's row order decides.
	 */
	@Override
	public long isExistByUrl(BookmarkInfo info, boolean isDefault) {
		long recId = -1;
		// 查找URL时，增加同步条件
		String whereStr = "url = ?"
				+ " AND sync_uid = "
				+ Controller.getInstance().getSyncUid();
		// The URL is bound as a selection argument rather than joined into the SQL text.
		String[] whereArgs = { String.valueOf(info.getUrl()) };
		
		if (isDefault) {
			if (info.getBookmark() == WuKongBrowserContentProvider.TYPE_BOOKMARK || info.getBookmark() == WuKongBrowserContentProvider.TYPE_HISTORY) {
				whereStr = whereStr + " AND ( bookmark = " + info.getBookmark() + " OR bookmark = 3 ) ";
			} else {
				whereStr = whereStr + " AND bookmark = " + info.getBookmark();
			}
		} else {
			whereStr = whereStr + " AND bookmark = " + info.getBookmark();
		}
        
		String[] mProjection = {
				"_id"
		};
        
        Cursor cursor = this.mContentResolver.query(BOOKMARKS_URI, mProjection, whereStr,
                                  whereArgs, null);
		
		if (cursor != null) {
	        boolean hasData = cursor.moveToFirst();
	        if (hasData) {
				recId = cursor.getLong(cursor
						.getColumnIndex("_id"));
	        }
	        
			cursor.close();			
		}

		return recId;
	}
	
	@Override
	public void updateFavicon(BookmarkInfo info) {
	}

	/**
	 * Finds a history or common row for the URL; if present, visits goes up by one and title,
	 * title_extra and times are overwritten while the kind stays as stored, so a common row
	 * remains common. Example: a row with 4 visits becomes 5, which meets the threshold of
	 * selectOftenVisit. Without a match the object is inserted as history with one visit. Only the
	 * update case returns the row id; an insert or a null cursor returns -1.
	 */
	@Override
	public long updateHistory(BookmarkInfo info, boolean isSync) {
		long recId = -1;
		
		String[] projection = {
				"_id",
				"url",
				"bookmark",
				"visits"
		};
		
		//仅仅历史或者双向标签
		String whereStr = "(bookmark = 2 OR bookmark = 3) AND sync_uid = "
		+ Controller.getInstance().getSyncUid() + " And ( url = ? )" ;
		String[] whereArgs = { String.valueOf(info.getUrl()) };
        Cursor mCursor = this.mContentResolver.query(BOOKMARKS_URI, projection, whereStr,
                                  whereArgs, null);
        
        if (mCursor != null) {
	        boolean hasData = mCursor.moveToFirst();
	        // 如果表中己存在，则更新标题和访问次数
	        if (hasData) {
				long rec = mCursor.getLong(mCursor
						.getColumnIndex("_id"));
				int visits = mCursor.getInt(mCursor
						.getColumnIndex("visits"));

				visits += 1;

				ContentValues values = new ContentValues();
				// title and title_extra are put even when null, which clears the stored values.
				values.put("title", info.getTitle());
				values.put("title_extra", info.getExtratitle());
				values.put("visits", visits);

				if (info.getDate() > 0) {
					values.put("date", Long.valueOf( 
							info.getDate() ));
				} else {
					values.put("date", Long.valueOf( 
							CommonUtil.getTimestampNow(0) ));
				}

				if (info.getCreate() <= 0) {
					values.put("created", Long.valueOf( 
							CommonUtil.getTimestampNow(0) ));
				} else {
					values.put("created", Long.valueOf( 
							info.getCreate() ));
				}
				
				
				String clause = "_id = " + rec;

				this.mContentResolver.update(BOOKMARKS_URI, values, clause, null);
				
				recId = rec;
				//更新同步
				if (isSync) {
					// The alter goes out as history even for a common row, since only the visited
					// side changed.
					info.setBookmark(WuKongBrowserContentProvider.TYPE_HISTORY);
					this.syncByTypeAndMethod(METHOD_ALTER, info );
				}
				
			} else {
				info.setBookmark(WuKongBrowserContentProvider.TYPE_HISTORY);
				this.insertRecord(info, isSync, WuKongBrowserContentProvider.TYPE_HISTORY);
			}
        	mCursor.close();
        }
		return recId;
	}

	/**
	 * TYPE_BOOKMARK and TYPE_HISTORY also match rows of kind 3; any other kind must match exactly.
	 * Rows are ordered by date, newest first when isDesc is true.
	 */
	@Override
	public List<BookmarkInfo> selectRecordListByBookmark(int bookmark, boolean isDesc) {
		List<BookmarkInfo> lstInfo = new ArrayList<BookmarkInfo>();
		
		String whereStr = "bookmark = " + bookmark ;
		if (bookmark == WuKongBrowserContentProvider.TYPE_BOOKMARK || bookmark == WuKongBrowserContentProvider.TYPE_HISTORY) {
			whereStr = "(bookmark = " + bookmark + " OR bookmark = 3)";
		} 
		
		String orderBy = "date";
		if (isDesc) {
			orderBy += " DESC";
		}
		
		//增加过滤条件，用户名
		String selection = whereStr + " AND sync_uid = " + Controller.getInstance().getSyncUid() ;			

		Cursor cursor = this.mContentResolver.query(
				BOOKMARKS_URI, mSelColumns, selection,
				null, orderBy);
		
		lstInfo.addAll( getBookmarkInfosByCursor( cursor ) );
		cursor.close();
		
		return lstInfo;
	}

	/**
	 * Returns rows of any nonzero kind with at least 5 visits for the current sync uid, newest
	 * date first.
	 */
	@Override
	public List<BookmarkInfo> selectOftenVisit() {

		List<BookmarkInfo> lstInfo = new ArrayList<BookmarkInfo>();
		
		String whereStr = "(bookmark <> 0 AND ";
		whereStr +=  "visits >= " + 5 + ")" ;
		
		String orderBy = "date";
		orderBy += " DESC";

		//增加过滤条件，用户名
		String selection = whereStr + " AND sync_uid = " + Controller.getInstance().getSyncUid() ;

		Cursor cursor = this.mContentResolver.query(
				BOOKMARKS_URI, mSelColumns, selection,
				null, orderBy);
		
		lstInfo.addAll( getBookmarkInfosByCursor( cursor ) );
		cursor.close();
		
		return lstInfo;
	}

	/**
	 * Creates a new CommonSyncRunnable on each call. A null object sends a history delete whatever
	 * the method; otherwise the object's kind picks favorites, histories or home tabs, each gated
	 * by its CommonUtil check, and the method code picks add, modify or delete. Any other kind,
	 * TYPE_COMMON included, sends nothing, so callers set one side's kind first.
	 */
	private void syncByTypeAndMethod(int syncMethod, BookmarkInfo info) {

		CommonSyncRunnable runnable = new CommonSyncRunnable( this.mContext );
		if (info == null) {
			// 历史记录为null判断条件
			if (CommonUtil.canSyncHistory(this.mContext)) {
				// 同步历史记录
				runnable.deleteRecord(SyncRunnable.TYPE_HISTORYS, info, 0);
			}
		} else if( info.getBookmark() == WuKongBrowserContentProvider.TYPE_BOOKMARK ) {
			// 书签
			if (CommonUtil.canSyncBookmark(this.mContext)) {
				switch ( syncMethod ) {
					case METHOD_ADD:
						runnable.addRecordBy(SyncRunnable.TYPE_FAVORITE, info, 0);
						break;
					case METHOD_ALTER:
						runnable.modifyRecordBy(SyncRunnable.TYPE_FAVORITE, info, 0);
						break;
					case METHOD_DELETE:
						// 同步书签
						runnable.deleteRecord(SyncRunnable.TYPE_FAVORITE, info, 0);
						break;
				}
			}
		} else if( info.getBookmark() == WuKongBrowserContentProvider.TYPE_HISTORY ) {
			// 历史
			if (CommonUtil.canSyncHistory(this.mContext)) {
				switch ( syncMethod ) {
					case METHOD_ADD:
						runnable.addRecordBy(SyncRunnable.TYPE_HISTORYS, info, 0);
						break;
					case METHOD_ALTER:
						runnable.modifyRecordBy(SyncRunnable.TYPE_HISTORYS, info, 0);
						break;
					case METHOD_DELETE:
						// 同步历史记录
						runnable.deleteRecord(SyncRunnable.TYPE_HISTORYS, info, 0);
						break;
				}
			}
		} else if ( info.getBookmark() == WuKongBrowserContentProvider.TYPE_HOMETAB ) {
			// hometab
			if (CommonUtil.canSyncHomeTabs(this.mContext)) {
				switch ( syncMethod ) {
					case METHOD_ADD:
						runnable.addRecordBy(SyncRunnable.TYPE_HOMETABS, info, 0);
						break;
					case METHOD_ALTER:
						runnable.modifyRecordBy(SyncRunnable.TYPE_HOMETABS, info, 0);
						break;
					case METHOD_DELETE:
						// 同步首页图标
						runnable.deleteRecord(SyncRunnable.TYPE_HOMETABS, info, 0);
						break;
				}				
			}
		}
		
	}

	
	// ============= static method ==================
	
	public static Cursor selectHistoryByTime(ContentResolver contentResolver,
			long todayTemp, long yesterdayTemp, int tag) {
		// Returns an open cursor of history and common rows for the current sync uid, newest
		// first, which the caller must close. Tag 0 keeps date >= todayTemp, 1 keeps yesterdayTemp
		// <= date < todayTemp, 2 keeps date < yesterdayTemp, and any other tag adds no date
		// filter. Example: with todayTemp 200 and yesterdayTemp 100, dates 250, 150 and 99 fall
		// under tags 0, 1 and 2, and a date of exactly 100 under tag 1.
		String selection = "(bookmark = 2 OR bookmark = 3) AND sync_uid = " + 
	    Controller.getInstance().getSyncUid() ;
		
		switch (tag) {
		case 0:// 今天
			selection = selection + " AND date >= " + todayTemp;
			break;

		case 1:// 昨天
			selection = selection + " AND date >= " + yesterdayTemp + " AND "
					+ "date < " + todayTemp;
			break;

		case 2:// 更早
			selection = selection + " AND date < " + yesterdayTemp;
			break;
		}
		
		String orderBy = "date DESC";
		return contentResolver.query(BOOKMARKS_URI, mSelColumns, selection,
				null, orderBy);
	}
	
	// cursor 转换为 lst 信息
	private static List<BookmarkInfo> getBookmarkInfosByCursor(Cursor cursor) {
		// Copies every row from the first into a list; moveToFirst on an empty cursor leaves it
		// after the last row, so the loop is skipped and the list is empty. The cursor must be
		// non-null and is not closed here, so each caller closes it.
		List<BookmarkInfo> infos = new ArrayList<BookmarkInfo>();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			BookmarkInfo info = new BookmarkInfo();
			info.setId(cursor.getLong(cursor
					.getColumnIndex("_id")));
			info.setTitle(cursor.getString(cursor
					.getColumnIndex("title")));
			info.setExtratitle(cursor.getString(cursor
					.getColumnIndex("title_extra")));
			info.setUrl(cursor.getString(cursor
					.getColumnIndex("url")));
			info.setSyncid_hometab(cursor.getInt(cursor
					.getColumnIndex("sync_id_hometab")));
			info.setSyncid_bookmark(cursor.getInt(cursor
					.getColumnIndex("sync_id_bookmark")));
			info.setSyncid_history(cursor.getInt(cursor
					.getColumnIndex("sync_id_history")));
			info.setBookmark(cursor.getInt(cursor
			.getColumnIndex("bookmark")));
			info.setCreate(cursor.getLong(cursor
			.getColumnIndex("created")));
			info.setDate(cursor.getLong(cursor
			.getColumnIndex("date")));
			
			infos.add(info);
			cursor.moveToNext();
		}
		
		return infos;
	}
	
}
