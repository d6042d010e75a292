/*
 * Pulls the server's record list for one type, page by page, reconciles it with the local
 * database, and then pushes local changes back through one CommonSyncRunnable per record.
 * syncRecordByType starts a background request for page mNextPage. mResultHandler parses each
 * reply into mSyncRecords, advances or ends paging, and calls syncRecordByType again, alternating
 * between network thread and handler thread until next_page is 'N'. filterNeedSyncRecords then
 * runs on the handler thread. Local rows without a sync id are queued for upload, synced rows
 * absent on the server are deleted locally, and server rows are merged in by sync id or by URL.
 */
package com.valrodex.wukong.runnable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.provider.BookmarksDao;
import com.valrodex.wukong.provider.WuKongBrowserContentProvider;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.NetAccessUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 控制同步方式的类
@SuppressLint("HandlerLeak")
public class ControllerSyncRunnable {
    private String mType;
    private String mAc;
    private int mUid;
    private String mHash;
    
    private int mTypeLocal;
    /**
     * Starts at 0 for the first page; -1 marks that the last page was read and switches
     * syncRecordByType to merging.
     */
    private int mNextPage; // 获取下一页记录
    private Context mContext;
    
    private int mAddCount;    // 新增的记录数总数
    private int mModifyCount; // 修改的记录数总数
    private int mDeleteCount; // 删除的记录数总数
    private BookmarksDao mBookmarksDao;
    
    /**
     * Accumulates server rows across pages. Neither this list nor mNextPage is reset after a
     * merge, so one instance serves one sync.
     */
    private List<BookmarkInfo> mSyncRecords = null;
    private List<BookmarkInfo> mLocalRecords = null;
    private List<BookmarkInfo> mAddRecords = null;
    private List<BookmarkInfo> mModifyRecords = null;
    private List<BookmarkInfo> mDeleteRecords = null;
    
    // 请求结果处理
    private Handler mResultHandler = new Handler(){
        // Bound to the Looper of the thread that built this object, like the handler in
        // CommonSyncRunnable, so every merge and DAO write runs there.
        public void handleMessage(android.os.Message msg) {
            try {
                // 获取请求中传递的数据封装结果
                JSONObject jsonObject = new JSONObject(msg.obj.toString());
                
                // A nonzero code ends the sync quietly: no further page is requested and nothing
                // is merged.
                int resultCode = jsonObject.getInt("error"); // 请求错误代码
                if (resultCode == 0) {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    // An empty data array adds nothing, but paging still advances below.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        // 保存服务器端记录列表
                        int len = jsonArray.length();
                        for (int i = 0; i < len; ++i) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            
                            BookmarkInfo info = new BookmarkInfo();
                            info.setTitle(object.getString("title"));
                            info.setExtratitle(object.getString("title"));
                            info.setUrl(object.getString("link").replaceAll("2_chinabrowser_replace_jing_2", "#"));
                            info.setDate(Long.valueOf(object.getString("time")));
                            // Each server row is tagged with the type being synced, so the sync id
                            // lookup reads the id field set just below.
                            info.setBookmark(mTypeLocal);
                            
                            // 记录同步ID
                            switch (mTypeLocal) {
                                // 主页 
                                case 0:
                                    info.setSyncid_hometab(object.getInt("id"));
                                    break;
                                    
                                    // 书签项
                                case 1:
                                    info.setSyncid_bookmark(object.getInt("id"));
                                    break;
                                    
                                    // 历史记录项
                                case 2:
                                    info.setSyncid_history(object.getInt("id"));
                                    break;
                                    
                                default:
                                    break;
                            }
                            
                            mSyncRecords.add(info);
                        }
                    }
                    
                    // Example: after page 0 with 'Y', page 1 is requested; with 'N' the merge runs
                    // instead. Any other value leaves mNextPage unchanged, so the same page is
                    // fetched again.
                    if (jsonObject.getString("next_page").equals("Y")) {
                        // 获取下一页
                        mNextPage++;
                    } else if (jsonObject.getString("next_page").equals("N")) {
                        // 当前页已为最后一页
                        mNextPage = -1;
                    }
                    
                    // This is not stack recursion: each call either starts a new request thread
                    // and returns, or, once paging has ended, merges right here.
                    syncRecordByType(mType, mTypeLocal);  // 递归
                }
                
            } catch (Exception e) {
                // no reply or a reply that can't be read: this sync stops here
                Log.e("ControllerSyncRunnable", "同步列表请求异常: " + mType + " page " + mNextPage, e);
            }
        }
    };

    /**
     * @param context
     */
    public ControllerSyncRunnable(Context context) {
        // Only the server list is created here; each merge builds the other lists fresh.
        mContext = context;
        mSyncRecords = new ArrayList<BookmarkInfo>();
    }
    
    /**
     * 同步指定类型的记录
     * @param type 类型字符串，如SyncRunnable中的TYPE_HOMETABS；
     * @param typeLocal 本地书签类型 (0 主页, 1 书签, 2 历史记录)
     */
    public void syncRecordByType(String type, int typeLocal) {
        // 初始化相关
        mAc = SyncRunnable.AC_LIST;
        mType = type;
        mTypeLocal = typeLocal;
        mUid = Controller.getInstance().getSyncUid();
        mHash = Controller.getInstance().getSyncHash();
        mBookmarksDao = new BookmarksDao(mContext);
        
        // 获取网页记录列表
        if (mNextPage != -1) {
            // The first call, with mNextPage 0, always fetches.
            getSyncDataList();
        } else {
            // 过滤出需要同步的记录
            filterNeedSyncRecords();
        }
    }
    
    /**
     * 具体筛选需要同步记录的过程
     */
    private void filterNeedSyncRecords() {
        mLocalRecords = new ArrayList<BookmarkInfo>();
        mAddRecords = new ArrayList<BookmarkInfo>();
        mModifyRecords = new ArrayList<BookmarkInfo>();
        mDeleteRecords = new ArrayList<BookmarkInfo>();
        
        mLocalRecords.addAll(mBookmarksDao.selectRecordListByBookmark(mTypeLocal, true));
        
        boolean isExistModify = false;
        
        final Iterator<BookmarkInfo> iterLocal = mLocalRecords.iterator();
        while(iterLocal.hasNext()) {
            final BookmarkInfo localInfo = iterLocal.next();
            
            // Forces the synced type onto each local row, so that the lookup reads the matching
            // syncid field whatever the row stored.
            localInfo.setBookmark(mTypeLocal);
            // Example: a bookmark row with syncid_bookmark -1 has never reached the server, so it
            // is queued for add.
            if (getSyncIdByInfoAndBookmarkType(localInfo) < 0) {
                // 如果同步id小于0，则添加至新增记录列表中
                mAddRecords.add(localInfo);
            } else {
                // 如果同步id不小于0，判断是否存在于列表中
                isExistModify = false;
                
                // Matches only by sync id, with one linear scan of the server list per local row.
                final Iterator<BookmarkInfo> iterSync = mSyncRecords.iterator();
                while(iterSync.hasNext()) {
                    final BookmarkInfo syncInfo = iterSync.next();
                    
                    // 存在于列表中的情况下
                    if (getSyncIdByInfoAndBookmarkType(syncInfo) == getSyncIdByInfoAndBookmarkType(localInfo)) {
                        isExistModify = true;
                        break;
                    }
                }
                
                if (isExistModify) {
                    // 需要更新的记录添加至更新列表
                    mModifyRecords.add(localInfo);
                } else {
                    // 否则直接删除 对 历史归档(bookmark改为3) 有特殊处理
                    final BookmarkInfo deleteInfo = mBookmarksDao.selectByRecordId(localInfo.getId());
                    
                    // Rereads the row to get its stored type, because localInfo's type was
                    // overwritten above. A row stored as TYPE_COMMON goes through deleteBookmark
                    // or deleteHistory according to the synced type, and nothing happens for home
                    // tabs. Any other row goes through deleteRecord with mTypeLocal.
                    if (deleteInfo.getBookmark() == WuKongBrowserContentProvider.TYPE_COMMON) {
                        if (mTypeLocal == 1) {
                            // 普通书签类型：删除书签
                            mBookmarksDao.deleteBookmark(deleteInfo, false);
                        } else if (mTypeLocal == 2) {
                            // 历史记录类型：删除历史记录
                            mBookmarksDao.deleteHistory(deleteInfo, false);
                        }
                    } else {
                        mBookmarksDao.deleteRecord(localInfo.getBookmark(), localInfo.getId(), false, localInfo.getBookmark());
                    }
                }
            }
        }
        
        // 重新获取本地列表
        mLocalRecords.clear();
        // Reloaded after the deletions above, so server rows are matched only against rows that
        // still exist.
        mLocalRecords.addAll(mBookmarksDao.selectRecordListByBookmark(mTypeLocal, true));
        
        // 将服务器端记录合并至本地
        final Iterator<BookmarkInfo> iterSync = mSyncRecords.iterator();
        while(iterSync.hasNext()) {
            final BookmarkInfo syncInfo = iterSync.next();
            
            isExistModify = false;
            final Iterator<BookmarkInfo> iterReloaded = mLocalRecords.iterator();
            while(iterReloaded.hasNext()) {
                final BookmarkInfo localInfo = iterReloaded.next();
                
                // Both sides carry mTypeLocal, so the same syncid field is compared.
                if (getSyncIdByInfoAndBookmarkType(syncInfo) == getSyncIdByInfoAndBookmarkType(localInfo)) {
                    isExistModify = true;
                    
                    // 已存在：设置ID、创建时间及修改时间后更新
                    syncInfo.setId(localInfo.getId());
                    // The local row keeps its database id and create time, and a missing create
                    // time is set to now. The local date wins when it is positive; the server date
                    // is kept only when the local one is 0 or less.
                    if (localInfo.getCreate() > 0) {
                        syncInfo.setCreate(localInfo.getCreate());
                    } else {
                        syncInfo.setCreate(CommonUtil.getTimestampNow(0L));
                    }
                    if (localInfo.getDate() > 0) {
                        syncInfo.setDate(localInfo.getDate());
                    }
                    
                    // 更新同步过来的项
                    mBookmarksDao.updateRecord(syncInfo, false, localInfo.getBookmark());
                    break;
                }
            }
            
            syncInfo.setBookmark(mTypeLocal);
            // No row has this sync id, so a row with the same URL is looked for. A result above -1
            // updates that row and fills a missing create time or date with now; otherwise the
            // server row is inserted by type. Only the bookmark branch passes the found value on.
            if (!isExistModify) {
                // 是否存在一条相同url
                final long isExistId = mBookmarksDao.isExistByUrl(syncInfo, true);
                
                // 存在，则更新相关记录
                if (isExistId > -1) {
                    if (syncInfo.getCreate() <= 0) {
                        syncInfo.setCreate(CommonUtil.getTimestampNow(0L));
                    }
                    if (syncInfo.getDate() <= 0) {
                        syncInfo.setDate(CommonUtil.getTimestampNow(0L));
                    }
                    
                    if (syncInfo.getBookmark() == WuKongBrowserContentProvider.TYPE_BOOKMARK) {
                        // 更新普通书签项
                        mBookmarksDao.updateBookmark(syncInfo, isExistId, false);
                    } else if (syncInfo.getBookmark() == WuKongBrowserContentProvider.TYPE_HISTORY) {
                        // 更新历史记录项
                        mBookmarksDao.updateHistory(syncInfo, false);
                    } else if (syncInfo.getBookmark() == WuKongBrowserContentProvider.TYPE_HOMETAB) {
                        // 更新主页记录项
                        mBookmarksDao.updateRecord(syncInfo, false, syncInfo.getBookmark());
                    }
                } else {
                    // 不存在这样一条记录项，插入至本地数据库中
                    if (syncInfo.getBookmark() == WuKongBrowserContentProvider.TYPE_BOOKMARK) {
                        // 插入普通书签项
                        mBookmarksDao.insertBookmark(syncInfo, false);
                    } else if (syncInfo.getBookmark() == WuKongBrowserContentProvider.TYPE_HISTORY) {
                        // 插入历史记录项
                        mBookmarksDao.insertHistory(syncInfo, false);
                    }
                    // 直接插入至数据库
                    else if (syncInfo.getBookmark() == WuKongBrowserContentProvider.TYPE_HOMETAB) {
                        // 插入主页记录项
                        mBookmarksDao.insertRecord(syncInfo, false, syncInfo.getBookmark());
                    }
                }
            }
        }
        
        // 获得了相关处理值
        mAddCount = mAddRecords.size();
        mModifyCount = mModifyRecords.size();
        mDeleteCount = mDeleteRecords.size();
        
        // 同步至服务器
        // 需要新增至服务器的记录
        for (int i = 0, len = mAddCount; i < len; ++i) {
            // One CommonSyncRunnable per record, each on its own thread; i is its batch index, and
            // index 0 triggers the list refresh.
            CommonSyncRunnable commonSyncRunnable = new CommonSyncRunnable(mContext);
            commonSyncRunnable.addRecordBy(mType, mAddRecords.get(i), i);
        }
        
        // 需要修改至服务器的记录
        for (int i = 0, len = mModifyCount; i < len; ++i) {
            CommonSyncRunnable commonSyncRunnable = new CommonSyncRunnable(mContext);
            // the row as merged above, not the values read before the server records came in
            final BookmarkInfo merged = mBookmarksDao.selectByRecordId(mModifyRecords.get(i).getId());
            // The reloaded row gets the synced type, so CommonSyncRunnable picks the right syncid
            // field.
            merged.setBookmark(mTypeLocal);
            commonSyncRunnable.modifyRecordBy(mType, merged, i);
        }
        
        // 需要删除至服务器的记录
        for (int i = 0, len = mDeleteCount; i < len; ++i) {
            CommonSyncRunnable commonSyncRunnable = new CommonSyncRunnable(mContext);
            commonSyncRunnable.deleteRecord(mType, mDeleteRecords.get(i), i);
        }
    }
    
    /**
     * 根据记录的书签类型获取对应的同步ID
     * @param info
     * @return 同步ID，类型未知时为-1
     */
    private int getSyncIdByInfoAndBookmarkType(BookmarkInfo info) {
        // Same mapping as in CommonSyncRunnable; types outside 0 to 2 give -1.
        int syncid = -1;
        switch (info.getBookmark()) {
            case 0:
                syncid = info.getSyncid_hometab();
                break;
            case 1:
                syncid = info.getSyncid_bookmark();
                break;
            case 2:
                syncid = info.getSyncid_history();
                break;
            default:
                break;
        }
        
        return syncid;
    }
    
    /**
     * 获取服务器端第 mNextPage 页的记录列表
     */
    private void getSyncDataList() {
        // 获取及保留数据结果
        new Thread(new Runnable(){
            @Override
            public void run() {
                // Runs off the handler thread so the blocking POST does not hold it. It reads
                // mUid, mHash, mAc, mType and mNextPage as they were set just before the thread
                // started.
                final StringBuilder params = new StringBuilder();
                params.append("app=").append(SyncRunnable.mAppName);
                params.append("&uid=").append(mUid);
                params.append("&hash=").append(URLEncoder.encode(mHash));
                params.append("&ac=").append(mAc);
                params.append("&type=").append(mType);
                params.append("&page=").append(mNextPage); // 分页查询
                
                // 发送请求至服务器
                final NetAccessUtil netAccessUtil = NetAccessUtil.getInstance(mContext);
                // Same endpoint as the single-record requests. The raw reply goes to the handler,
                // whose catch ends the sync if the reply cannot be parsed.
                final String result = netAccessUtil.doHttpPost("http://www.sync-server.example/plugin/browser/favorite.php", params.toString());
                
                final Message msg = new Message();
                msg.obj = result;
                mResultHandler.sendMessage(msg);
            }
        }).start();
        
    }
}
