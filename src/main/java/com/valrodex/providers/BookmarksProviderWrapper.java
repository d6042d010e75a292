/*
 * Wraps a content provider's bookmarks table, where the bookmark column marks each row as history
 * (0), bookmark (1) or common-tab entry (-1, filled by initCommonTabsData). It builds SQL
 * where-clauses for queries, inserts, updates and deletes against the static BOOKMARKS_URI, which
 * setBookmarksSource can redirect for all later calls. Add, toggle and history paths first look up
 * an existing row through isRecordExist, then insert or update it. Bookmark and history additions
 * and deletions build a DataCloudSyncRunnable only when that category's automatic-sync flag is set
 * in the shared preferences. Suggestions are read with LIKE matches and sorted in memory.
 */
package com.valrodex.providers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;

import com.valrodex.model.UrlSuggestionItemComparator;
import com.valrodex.model.item.BookmarkItem;
import com.valrodex.model.item.UrlSuggestionItem;
import com.valrodex.ui.runnable.DataCloudSyncRunnable;
import com.valrodex.utils.Constant;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BookmarksProviderWrapper {
	private static final Uri STOCK_BOOKMARKS_URI = Browser.BOOKMARKS_URI;
	public static final Uri INTERNAL_BOOKMARKS_URI = Uri.parse("content://com.valrodex.providers.wukongbookmarkscontentprovider/bookmarks");
	/**
	 * Target of every query and write in this class; it stays on the internal provider until
	 * setBookmarksSource picks the stock one.
	 */
	private static Uri BOOKMARKS_URI = INTERNAL_BOOKMARKS_URI;
	/**
	 * Shared projection for the select methods; cursor values are read by column name, so their
	 * order here does not matter to the readers.
	 */
	private static String mHistoryBookmarksProjection[] = new String[] {
        "_id",
        "title",
        "url",
        "visits",
        "date",
        "created",
        "bookmark",
        "favicon",
        "localfavicon",
        "netsync"
	};
	
	public static enum BookmarksSource{STOCK, INTERNAL};
	
	public static void setBookmarksSource(BookmarksSource source) {
		switch(source){
		case STOCK:
			BOOKMARKS_URI  = STOCK_BOOKMARKS_URI;
			break;
		case INTERNAL:
			BOOKMARKS_URI  = INTERNAL_BOOKMARKS_URI;
			break;
		}
		
	}
	
	/**
	 * Quotes a value as an SQL string literal; null becomes 'null'.
	 */
	private static String quote(String value) {
		// sqlEscapeString wraps the value in single quotes and doubles any inner ones, so it's
		// becomes 'it''s'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * Select bookmarks in the given sort order
	 * @param resolver
	 * @param order 0: visits, 1: title, 2: created
	 * @return
	 */
	public static Cursor selectBookmarks(ContentResolver resolver, int order) {
		String whereClause = "bookmark = 1";
		String sortOrder;
		// Any order other than 0, 1 or 2 falls back to the title sort, the same as 1.
		switch(order){
		case 0:
			sortOrder = "visits DESC, title COLLATE NOCASE";
			break;
		case 1:
			sortOrder = "title COLLATE NOCASE";
			break;
		case 2:
			sortOrder = "created DESC";
			break;
		default:
			sortOrder = "title COLLATE NOCASE";
			break;
		}
		return resolver.query(BOOKMARKS_URI, mHistoryBookmarksProjection, whereClause, null, sortOrder);
	}
	
	public static Cursor selectHistory(ContentResolver resolver){
		String whereClause = "bookmark = 0";
		String sortOrder = "date DESC";
		return resolver.query(BOOKMARKS_URI, mHistoryBookmarksProjection, whereClause, null, sortOrder);
	}
	
	public static BookmarkItem getBookmarkItem(ContentResolver resolver, long id) {
		BookmarkItem item = null;
		String whereClause = "_id = " + id;
		Cursor cursor = resolver.query(BOOKMARKS_URI, mHistoryBookmarksProjection, whereClause, null, null);
		if(cursor != null){
			// When no row has this id, the method returns null, so callers must check the result
			// before using it.
			if(cursor.moveToFirst()){
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String url = cursor.getString(cursor.getColumnIndex("url"));
				int netsyncId = cursor.getInt(cursor.getColumnIndex("netsync"));
				item = new BookmarkItem(title, url, netsyncId);
			}
			cursor.close();
		}
		return item;
	}
	
	/**
	 * 添加一条浏览记录
	 * @param context
	 * @param bookmark 标志是否是收藏夹
	 * @param title
	 * @param uri
	 * @return -1 if inserted; _id of the existing record otherwise
	 */
	public static long addRecord(Context context,int bookmark,String title,String uri,int localfav,int netsyncid,String day){
		long result = -1;
		// Passing a null title makes the match on URL and type only, so the same URL can exist
		// once as history and once as a bookmark.
		long existingId = isRecordExist(context.getContentResolver(), bookmark, null, uri);
		if(existingId == -1){
			ContentValues values = new ContentValues();
			values.put("title", title);
			values.put("url", uri);
			values.put("bookmark", bookmark);
			values.put("netsync", netsyncid);
			if(day == null){
				Date date = new Date();
				values.put("date", date.getTime());
			}else{
				// A caller-supplied day string is stored as-is; otherwise date gets the current
				// time in epoch milliseconds.
				values.put("date", day);
			}
			// Only new history rows start with one visit; bookmark and common rows get no visits
			// value here.
			if(bookmark == 0){
				values.put("visits", 1);
			}
			
			values.put("localfavicon", localfav);
			context.getContentResolver().insert(BOOKMARKS_URI, values);
		}else{
			// An existing row is refreshed rather than duplicated, keeping its URL (url is passed
			// null) and localfavicon; its _id is returned, while a fresh insert returns -1.
			result = updateRecord(context, bookmark, existingId, title,null,netsyncid, day);
		}
		return result;
	}
	
	/**
	 * Update Record
	 * @param context
	 * @param title
	 * @param url
	 * @return _id
	 */
	public static long updateRecord(Context context,int bookmarks,long id,String title,String url,int netsyncid,String day){
		// Only non-null title and url overwrite stored values; created is always set to now, and
		// date to now unless day is given.
		ContentValues values = new ContentValues();
		if(title != null){
			values.put("title", title);
		}
		if(url != null){
			values.put("url", url);
		}
		Date date = new Date();
		values.put("created", date.getTime());
		values.put("netsync", netsyncid);
		
		if(day == null){
			values.put("date", date.getTime());
		}else{
			values.put("date", day);
		}
		
		if(bookmarks == 0){
			// For history rows the visit count is set to 0 on every update.
			values.put("visits", 0);
		}
		context.getContentResolver().update(BOOKMARKS_URI, values,"_id = " + id,null);
		return id;
	}
	
	public static void updateVersion(ContentResolver resolver){
		String whereClause = "bookmark = -1";
		// Rows of type -1 are read in _id order so each one gets a stable position number below.
		Cursor cursorResult = resolver.query(BOOKMARKS_URI, mHistoryBookmarksProjection, whereClause, null, "_id");
		int i = 1;
		long id;
		while (cursorResult.moveToNext()) {
			 id  = cursorResult.getLong(cursorResult.getColumnIndex("_id"));
			ContentValues values = new ContentValues();
			// Positions 1 to 13 get localfavicon 1 to 13; with 15 rows, the 14th and 15th get 0.
			if (i>13) {
				values.put("localfavicon", 0);
			} else {
				values.put("localfavicon", i);
			}
			
			resolver.update(BOOKMARKS_URI, values,"_id = " + id,null);
			
			i++;
		}
		cursorResult.close();
	}

	
	public static void syncAddOrUpdate(Context context, long id, int type,
			String title, String url) {
		String ac = "add";
		String sync = "history";
		String isauto = "auto_history";
		BookmarkItem item = new BookmarkItem(title, url, -1);
		// A non-negative id means the row already exists: it is reloaded so the item carries its
		// stored netsync id, and the action becomes modify instead of add.
		if (id > -1) {
			item = getBookmarkItem(context.getContentResolver(), id);
			ac = "modify";
		}
		// The type chooses both the sync category and the preference key: -1 gives home and
		// auto_common, 1 gives favorite and auto_bookmark, anything else keeps history and
		// auto_history.
		switch (type) {
		case -1:
			sync = "home";
			isauto = "auto_common";
			break;
		case 1:
			sync = "favorite";
			isauto = "auto_bookmark";
			break;
		default:
			break;
		}
		
		// check update settings
		SharedPreferences spf = context.getSharedPreferences("wukong_common_spf", Activity.MODE_PRIVATE);
    	// Returns without building a sync request unless the user enabled automatic sync for this
    	// category; a missing key counts as off.
    	if (!spf.getBoolean(isauto, false)) {
			return ;
		}
		
		int uid = spf.getInt("uid", -1);
		String hash = spf.getString("hash", "");
		new DataCloudSyncRunnable(context, ac, sync, uid, hash, item, false);
	}
	
	public static int deleteRecord(Context context,int bookmark,long id){
		String whereClause;
		String ac = "delete";
		String sync = "history";
		String isauto = "auto_history";
		int netsyncId = -1;
		// A non-negative id deletes one row; a negative id deletes every row of that bookmark type
		// and sends delete_all with netsync -1.
		if(id >= 0){
			// The netsync id must be read before the delete at the end of the method, since the
			// row is gone afterwards.
			netsyncId = getBookmarkItem(context.getContentResolver(), id).getNetSyncId();
			whereClause = "_id = " +id;
		}else{
			whereClause = "bookmark = " + bookmark;
			ac = "delete_all";
		}
		switch (bookmark) {
		case -1:
			sync = "home";
			isauto = "auto_common";
			break;
		case 1:
			sync = "favorite";
			isauto = "auto_bookmark";
			break;
		default:
			break;
		}
		syncDelete(context, ac, sync, isauto, netsyncId);
		// Returns the number of rows the provider removed.
		return context.getContentResolver().delete(BOOKMARKS_URI, whereClause, null);
	}
	
	public static int deleteRecord(Context context,int netsyncId) {
		// Deletes by cloud id alone, across all bookmark types, and sends no sync request.
		String whereClause = "netsync = " + netsyncId ;
		return context.getContentResolver().delete(BOOKMARKS_URI, whereClause, null);
	}
	
	private static void syncDelete(Context context, String ac, String sync, String isauto, int netsyncId) {
		// check update settings
		SharedPreferences spf = context.getSharedPreferences("wukong_common_spf", Activity.MODE_PRIVATE);
		if (!spf.getBoolean(isauto, false)) {
			return ;
		}
		
		int uid = spf.getInt("uid", -1);
		String hash = spf.getString("hash", "");
		// Deletion requests carry only the netsync id, with no item data.
		new DataCloudSyncRunnable(context, ac, sync, uid, hash, netsyncId, null, null);
	}
	
	/**
	 * 书签操作
	 * @param context
	 * @param title
	 * @param uri
	 * @return true if insert;false if exist;
	 */
	public static boolean toggleBookmark(Context context,String title,String uri){
		boolean isAdd = false;
		// Looks only among bookmarks (type 1) and matches on URL, ignoring the title.
		long existingId = isRecordExist(context.getContentResolver(), 1, null, uri);
		if(existingId > -1){
			//delete
			deleteRecord(context,1,existingId);
		}else{
			// existingId is -1 on this branch, so syncAddOrUpdate takes the add path with a fresh
			// item instead of reloading the new row.
			addRecord(context, 1, title, uri,0,-1, null);
			//新增的时候不需要获取ID
			syncAddOrUpdate(context, existingId, 1, title, uri);
			
			isAdd = true;
		}
		
		return isAdd;
	}
	
	/**
	 * 
	 * @param resolver 
	 * @param bookmark 0：历史；1：书签
	 * @param title
	 * @param uri
	 * @return _id if exist;-1 if not exist
	 */
	public static long isRecordExist(ContentResolver resolver,int bookmark,String title,String uri){
		StringBuilder whereClause = new StringBuilder();
		// Without a title, a row matches on URL and type; with a title, title, URL and type must
		// all match.
		if(title == null){
			whereClause.append("url");
			whereClause.append(" = ");
			whereClause.append(quote(uri));
			whereClause.append(" ");
			whereClause.append("AND");
			whereClause.append(" bookmark");
			whereClause.append(" = ");
			whereClause.append(bookmark);
		}else{
			whereClause.append("(title = ");
			whereClause.append(quote(title));
			whereClause.append(" )");
			whereClause.append(" AND ");
			whereClause.append("(url = ");
			whereClause.append(quote(uri));
			whereClause.append(" )");
			whereClause.append(" AND ");
			whereClause.append("(bookmark = ");
			whereClause.append(bookmark);
			whereClause.append(")");
		}
		String[] columns = new String[] {"_id"};
		Cursor cursor = resolver.query(BOOKMARKS_URI, columns, whereClause.toString(), null, null);
		long id = -1;
		if(cursor != null){
			// If several rows match, only the first one's _id is returned.
			if(cursor.moveToFirst()){
				id = cursor.getLong(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}
		return id;
	}
	
	public static long updateHistory(Context context,String title,String url,String originalUrl){
		long id = -1;
		String[] selectColumn = new String[]{"_id","url","bookmark","visits"};
		int visits = 0;
		// Matching either the final or the original URL lets a redirected page update a history
		// entry stored under either address.
		String whereClause = "bookmark = 0 And ( url = " + quote(url) + " OR url = " + quote(originalUrl) + " )" ;
		Cursor cursor = context.getContentResolver().query(BOOKMARKS_URI, selectColumn, whereClause, null, null);
		if(cursor != null){
			if(cursor.moveToFirst()){
				id = cursor.getLong(cursor.getColumnIndex("_id"));
				visits = cursor.getInt(cursor.getColumnIndex("visits"));
				// A row with 3 visits becomes 4, and its date is set to now.
				visits += 1;
				ContentValues values = new ContentValues();
				values.put("title", title);
				Date date = new Date();
				values.put("date", date.getTime());
				values.put("visits", visits);
				context.getContentResolver().update(BOOKMARKS_URI, values,"_id = " + id,null);
			}else{
				// With no match, a new history row is stored under originalUrl, and the method
				// still returns -1 because addRecord's result is not kept.
				addRecord(context, 0, title, originalUrl,0,-1, null);
			}
			cursor.close();
		}
		
		return id;
	}
	
	public static void updateFavicon(Activity activity,String url,String origUrl,Bitmap favicon) {
		String whereClause;
		// After a redirect, rows under both addresses receive the icon.
		if(!url.equals(origUrl)){
			whereClause = "url = " + quote(url) + " OR url = " + quote(origUrl);
		}else{
			whereClause = "url = " + quote(url);
		}
		BitmapDrawable b  = new BitmapDrawable(favicon);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		// The icon is encoded as PNG bytes for the favicon blob column; PNG is lossless, so the
		// quality value has no effect.
		b.getBitmap().compress(Bitmap.CompressFormat.PNG,100,outStream);
		ContentValues values = new ContentValues();
		values.put("favicon", outStream.toByteArray());
		// On Honeycomb and later, the url column is also rewritten, so rows found by origUrl take
		// the final address.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			values.put("url", url);
		}
		try {
			activity.getContentResolver().update(BOOKMARKS_URI,values,whereClause,null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 添加清除历史书签的方法
	 * @param history 是否清空历史记录
	 * @param bookmarks 是否清空书签
	 */
	public static void clearHistoryAndOrBookmarks(ContentResolver resolver ,boolean history , boolean bookmarks){
		// With both flags false nothing is deleted; common rows (type -1) are never removed here.
		if(history || bookmarks){
			String whereClause = null;
			if(history && bookmarks ){
				whereClause = "bookmark = 0 OR bookmark = 1";
			}else{
				if(history){
					whereClause = "bookmark = 0";
				}else if(bookmarks){
					whereClause = "bookmark = 1";
				}
			}
			resolver.delete(BOOKMARKS_URI, whereClause, null);
		}
	}
	
	/**
	 * 获取Url Suggestion
	 * @param resolver 
	 * @param key
	 */
	public static List<UrlSuggestionItem> getUrlSuggestions(ContentResolver resolver ,String key){
		
		// The fragment begins with "and" because it is appended after the LIKE group; the subquery
		// keeps only the lowest _id per URL, so each address is suggested once whatever its type.
		String whereClause = "and _id In (Select Min(_id) From bookmarks Group By url)";
		List<UrlSuggestionItem> urls = new ArrayList<UrlSuggestionItem>();
		// A null or empty key returns an empty list without querying.
		if(key != null && key.length() > 0){
			// The key is wrapped in % before quoting, so "news" becomes '%news%'; any % or _ typed
			// by the user also acts as a wildcard.
			String sqlKey = quote("%"+ key +"%");
			whereClause = "(title LIKE " + sqlKey + " OR url  LIKE " + sqlKey + ") " + whereClause;
			Cursor cursor = resolver.query(BOOKMARKS_URI, mHistoryBookmarksProjection, whereClause, null, null);
			if(cursor != null){
				if(cursor.moveToFirst()){
					int titleIndex = cursor.getColumnIndex("title");
					int urlIndex = cursor.getColumnIndex("url");
					int bookMarkIndex = cursor.getColumnIndex("bookmark");
					do{
						urls.add(new UrlSuggestionItem(key, cursor.getString(titleIndex), cursor.getString(urlIndex),cursor.getInt(bookMarkIndex),-1));
					}while(cursor.moveToNext());
				}
				cursor.close();
			}
			// The query has no ORDER BY, so the comparator alone decides the order.
			Collections.sort(urls, new UrlSuggestionItemComparator());
		}
		return urls;
	}
		
	/**
	 * COMMON_HREF must have at least as many entries as COMMON_TITLE; entry i is stored with
	 * localfavicon i + 1.
	 */
	public static void initCommonTabsData(Context context) {
		String[] titles = Constant.COMMON_TITLE;
		String[] hrefs = Constant.COMMON_HREF;
		int len = titles.length;
		for (int i = 0; i < len; i++) {
			int id = i + 1;
			// addRecord matches on URL and type, so running this again refreshes the rows instead
			// of duplicating them.
			addRecord(context, -1, titles[i],hrefs[i], id,-1, null);
		}
	}
	
	/*
	 * return whether common title url is exist in data base
	 */
	public static boolean isCommonExist(ContentResolver resolver,int bookmark,String title,String uri) {
		String[] urls = Constant.COMMON_HREF;
		for (String item : urls) {
			// A URL from the built-in common list counts as existing without any query, whatever
			// the bookmark type or title; uri must not be null.
			if (uri.equals(item)) {
				return true;
			}
		}
		long id = isRecordExist(resolver, bookmark, title, uri);
		return id > -1;
	}
	
	/**
	 * Select Record By Bookmark Or history
	 * @param resolver
	 * @param bookmark 0：历史；1：书签
	 * @return
	 */
	public static List<BookmarkItem> selectRecord(ContentResolver resolver,int bookmark,int netsyncId){
		List<BookmarkItem> infoList=new ArrayList<BookmarkItem>();
		StringBuilder whereClause = new StringBuilder();
		// netsyncId -1 limits the result to rows marked unsynced; any other value returns all rows
		// of that type, whatever their netsync.
		if(netsyncId == -1)
			whereClause.append("bookmark = "+bookmark  + " And netsync = "+netsyncId);	
		else {
			whereClause.append("bookmark = "+bookmark);	
		}
		Cursor cursor=resolver.query(BOOKMARKS_URI, mHistoryBookmarksProjection, whereClause.toString(), null,null);
	    // Iterates with isAfterLast, so an empty cursor ends the loop at once and yields an empty
	    // list.
	    cursor.moveToFirst();
	    while(!cursor.isAfterLast()){
	    	long id = cursor.getLong(cursor.getColumnIndex("_id"));
	    	String title=cursor.getString(cursor.getColumnIndex("title"));
	    	String historyUrl=cursor.getString(cursor.getColumnIndex("url"));
	    	int favicon = cursor.getInt(cursor.getColumnIndex("localfavicon"));
	    	int sync = cursor.getInt(cursor.getColumnIndex("netsync"));
	    	BookmarkItem info=new BookmarkItem(id, title, historyUrl,favicon,sync);
	    	infoList.add(info);
	    	cursor.moveToNext();
	    }
	    cursor.close();
		return infoList;
	}
	
	/**
	 * 清除已经同步的备注，bookmark为2时，清除所有记录
	 * @param resolver
	 * @param bookmark
	 * @return number of affected rows
	 */
	public static int undoAutoCloudSync(ContentResolver resolver, int bookmark) {
		ContentValues values = new ContentValues();
		values.put("netsync", -1);
		// Resets netsync to -1, which marks rows as unsynced for selectRecord; 2 applies this to
		// every row, whatever its type.
		if (bookmark == 2) {
			return resolver.update(BOOKMARKS_URI, values, null, null);
		} else {
			return resolver.update(BOOKMARKS_URI, values, "bookmark = " + bookmark, null);
		}
	}
	
	/**
	 * request cloud deletion of synced browser history and bookmarks
	 * @param context
	 * @param history
	 * @param bookmarks
	 */
	public static void clearAutoCloudSync(Context context, boolean history, boolean bookmarks) {
		// check update settings
		SharedPreferences spf = context.getSharedPreferences("wukong_common_spf", Activity.MODE_PRIVATE);
		int uid = spf.getInt("uid", -1);
		String hash = spf.getString("hash", "");
		// Each category is checked against its own auto flag, and a delete_all request is built
		// only for those that are on; no local rows change here.
		if (history && spf.getBoolean("auto_history", false)) {
			new DataCloudSyncRunnable(context, "delete_all", "history", uid, hash, -1, null, null);
		}
		if (bookmarks && spf.getBoolean("auto_bookmark", false)) {
			new DataCloudSyncRunnable(context, "delete_all", "favorite", uid, hash, -1, null, null);
		}
	}
}
