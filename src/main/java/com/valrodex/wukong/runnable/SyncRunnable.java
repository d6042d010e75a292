/*
 * Holds the action and type names sent to the sync server, the request state shared by subclasses,
 * and an empty run(). CommonSyncRunnable overrides run() to send one request, and
 * ControllerSyncRunnable reads mAppName and AC_LIST from here.
 */
package com.valrodex.wukong.runnable;

import android.content.Context;

import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.provider.BookmarksDao;

import java.util.List;

// 同步主页 / 书签 / 历史记录 的网络请求工具类
public class SyncRunnable implements Runnable {
	
	/**
	 * Sent as the type parameter; TYPE_FAVORITE also makes add and modify send the extratitle as
	 * the title.
	 */
	public final static String TYPE_HOMETABS = "home";      // 同步的相关类型
	public final static String TYPE_FAVORITE = "favorite";  // 同步的相关类型
	public final static String TYPE_HISTORYS = "history";   // 同步的相关类型
	
	/**
	 * Sent as the ac parameter; delete_all is chosen when a delete has no record.
	 */
	protected final static String AC_LIST = "list";         // 同步的相关方法
	protected final static String AC_ADD = "add";		    // 同步的相关方法
	protected final static String AC_MODIFY = "modify";	    // 同步的相关方法
	protected final static String AC_DELETE = "delete";	    // 同步的相关方法
	protected final static String AC_DELETE_BATCH = "batch_delete"; // 同步的相关方法
	protected final static String AC_DELETE_ALL = "delete_all";     // 同步的相关方法，删除全部

	/**
	 * Sent as app in every request. It is static and not final, so any change reaches all
	 * instances.
	 */
	protected static String mAppName = "wukong";
	
	protected String mAc;            // 同步方法 
	protected String mType;          // 同步类型
	protected int mUid;              // 同步用户 uid
	protected String mHash;          // 同步用户 hash
	
	protected Context mContext;		
	/**
	 * A request sets one of these to its batch index, and the refresh broadcast goes out only when
	 * all three are 0 or less.
	 */
	protected int mLastAdd = 0;      // 新增记录的序号，用于判断刷新时机
	protected int mLastAlter = 0;    // 修改记录的序号，用于判断刷新时机
	protected int mLastDel = 0;      // 删除记录的序号，用于判断刷新时机
	protected int mResultCode = 0;   // 请求错误代码
	protected BookmarkInfo mLocalInfo;// 在本地的数据
	/**
	 * Saved when a request is queued: 0 home tab, 1 bookmark, 2 history, matching the sync id
	 * lookup.
	 */
	protected int mTypeLocal;        // 记录的本地类型
	
	protected List<BookmarkInfo> mSyncRecords = null;  // 服务器端同步过来的记录列表
	protected List<BookmarkInfo> mLocalRecords = null; // 本地的记录列表
	protected List<BookmarkInfo> mAddRecords = null;   // 需新增至服务器的记录列表
	protected List<BookmarkInfo> mModifyRecords = null;// 需修改至服务器的记录列表
	protected List<BookmarkInfo> mDeleteRecords = null;// 删除的记录列表
	protected BookmarksDao mBookmarksDao;           
	protected boolean mIsBug = false;
	
	@Override
	public void run() {
		
	}

}
