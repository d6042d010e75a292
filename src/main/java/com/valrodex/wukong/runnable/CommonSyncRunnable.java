/*
 * Sends one add, modify or delete of a single home-tab, bookmark or history record to the sync
 * server on a background thread, then applies the server's reply to the local database on the
 * handler's thread. addRecordBy, modifyRecordBy or deleteRecord fills the inherited request fields
 * and starts a thread on this object. run() builds the form body, posts it and hands the raw reply
 * to mResultHandler. The handler reads the error code and updates mLocalInfo and the DAO according
 * to mAc and mTypeLocal. It sends a list-refresh broadcast when all three batch-index fields are 0
 * or less.
 */
package com.valrodex.wukong.runnable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.provider.BookmarksDao;
import com.valrodex.wukong.provider.WuKongBrowserContentProvider;
import com.valrodex.wukong.utils.NetAccessUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

// 普通的同步请求线程
@SuppressLint("HandlerLeak")
public class CommonSyncRunnable extends SyncRunnable {
    protected final static boolean DEBUG = true;
    protected static final String TAG = "HomeTabsSyncRunnable"; // 标签，调试用
    
    // 请求结果处理
    private Handler mResultHandler = new Handler(){
        // Runs on the Looper of the thread that built this object, because the Handler is created
        // without a Looper argument. That thread must have a Looper, and every DAO write below
        // happens on it rather than on the network thread.
        public void handleMessage(android.os.Message msg) {
            // A null reply makes msg.obj.toString() throw, and non-JSON text makes the JSONObject
            // constructor throw. Both land in the catch, and the refresh check after it still
            // runs.
            try {
                // 获取请求中传递的数据封装结果
                JSONObject jsonObject = new JSONObject(msg.obj.toString());
                
                // Kept in the inherited mResultCode; any value other than 0 skips every local
                // change below and only logs the reply.
                mResultCode = jsonObject.getInt("error"); // 请求错误代码
                if (mResultCode == 0) {
                    // 上传及其他操作 - 本地更新
                    if (mAc.equals(AC_ADD)) {
                        // The data object of the add reply carries the server copy: title, link,
                        // time as a numeric string, and the new server id.
                        JSONObject object = jsonObject.getJSONObject("data");
                        // 更新本地相关记录
                        mLocalInfo.setTitle(object.getString("title"));
                        // The server title fills both title and extratitle, so a favorite whose
                        // extratitle was sent as its title in run() gets it back in both fields.
                        mLocalInfo.setExtratitle(object.getString("title"));
                        // Reverses the swap made in run(): the placeholder token in the link
                        // becomes '#' again.
                        mLocalInfo.setUrl(object.getString("link").replaceAll("2_chinabrowser_replace_jing_2", "#"));
                        // Long.valueOf throws NumberFormatException on a non-numeric time; the
                        // catch below logs it, and the fields after this line stay unset.
                        mLocalInfo.setDate(Long.valueOf(object.getString("time")));
                        mLocalInfo.setBookmark(mTypeLocal);
                        
                        // The new server id goes into the syncid field that matches the queued
                        // type. Home tabs update their existing row, while bookmarks and history
                        // go through the insert methods.
                        switch (mTypeLocal) {
                            // 主页 
                            case 0:
                                mLocalInfo.setSyncid_hometab(object.getInt("id"));
                                mBookmarksDao.updateRecord(mLocalInfo, false, mLocalInfo.getBookmark());
                                break;
                                
                            // 添加书签项
                            case 1:
                                mLocalInfo.setSyncid_bookmark(object.getInt("id"));
                                mBookmarksDao.insertBookmark(mLocalInfo, false);
                                break;
                                
                                // 添加历史记录项
                            case 2:
                                mLocalInfo.setSyncid_history(object.getInt("id"));
                                mBookmarksDao.insertHistory(mLocalInfo, false);
                                
                                if (DEBUG) {
                                    Log.e(TAG, "添加历史记录项 标题 & Syncid: " + mLocalInfo.getTitle() + "  " + mLocalInfo.getSyncid_history());
                                }
                                break;
                                
                            default:
                                break;
                        }
                    }
                    
                    // 修改记录项
                    if (mAc.equals(AC_MODIFY)) {
                        // Uses the same field mapping as the add branch, including the '#' restore
                        // and the syncid choice by mTypeLocal, applied to mLocalInfo.
                        JSONObject object = jsonObject.getJSONObject("data");
                        // 更新本地相关记录
                        mLocalInfo.setTitle(object.getString("title"));
                        mLocalInfo.setExtratitle(object.getString("title"));
                        mLocalInfo.setUrl(object.getString("link").replaceAll("2_chinabrowser_replace_jing_2", "#"));
                        mLocalInfo.setDate(Long.valueOf(object.getString("time")));
                        mLocalInfo.setBookmark(mTypeLocal);
                        
                        switch (mTypeLocal) {
                            // 主页 
                            case 0:
                                mLocalInfo.setSyncid_hometab(object.getInt("id"));
                                break;
                                
                            // 书签项
                            case 1:
                                mLocalInfo.setSyncid_bookmark(object.getInt("id"));
                                break;
                                
                                // 历史记录项
                            case 2:
                                mLocalInfo.setSyncid_history(object.getInt("id"));
                                break;
                                
                            default:
                                break;
                        }
                    }
                    
                    // Example: a history record with syncid_history 7 gets syncid -1 and type
                    // TYPE_BOOKMARK, and its row is rewritten. Because the test is > -1, syncid 0
                    // counts as synced. A record of any other type, such as a home tab, is left
                    // untouched.
                    if (mAc.equals(AC_DELETE)) {
                        // 如果该记录为历史记录且从历史记录中删除, 则标记为普通书签记录(去除同步ID)
                        if (mLocalInfo.getBookmark() == WuKongBrowserContentProvider.TYPE_HISTORY && mLocalInfo.getSyncid_history() > -1) {
                            mLocalInfo.setSyncid_history(-1);
                            mLocalInfo.setBookmark(WuKongBrowserContentProvider.TYPE_BOOKMARK);
                            mBookmarksDao.updateRecord(mLocalInfo, false, WuKongBrowserContentProvider.TYPE_BOOKMARK);
                        } else if (mLocalInfo.getBookmark() == WuKongBrowserContentProvider.TYPE_BOOKMARK && mLocalInfo.getSyncid_bookmark() > -1) {
                            // 如果该记录为普通书签记录且从书签中删除, 则标记为历史记录书签记录(去除同步ID)
                            mLocalInfo.setSyncid_bookmark(-1);
                            mLocalInfo.setBookmark(WuKongBrowserContentProvider.TYPE_HISTORY);
                            mBookmarksDao.updateRecord(mLocalInfo, false, WuKongBrowserContentProvider.TYPE_HISTORY);
                        }
                    }
                    
                    if (mAc.equals(AC_DELETE_ALL)) {
                        
                    }
                } else {
                    if (DEBUG) {
                        Log.e(TAG, "请求非0结果：" + jsonObject.toString());
                    }
                }
            } catch (Exception e) {
                if (DEBUG) {
                    // mLocalInfo is null on the delete-all path, hence the guard.
                    Log.e(TAG, "请求异常: type & title: " + mType + "  " + (mLocalInfo != null ? mLocalInfo.getTitle() : ""), e);
                }
            }
            
            // 刷新适配器列表
            if (mLastAdd <= 0 && mLastAlter <= 0 && mLastDel <= 0) {
                // Reached after success, a nonzero code or an exception alike. The three index
                // fields start at 0, and each request method sets only its own. With
                // ControllerSyncRunnable passing loop indexes, only the instance queued with index
                // 0 of its batch broadcasts, whenever its own reply arrives.
                if (DEBUG) {
                    Log.e(TAG, "同步完成之后刷新列表显示: 类型 & 操作方式为：" + mType + "  " + mAc);
                }
                
                // 发送广播 调用刷新列表
                final Intent intent = new Intent();
                intent.setAction("com.chinabrowser.refreshlist.bookmark");
                mContext.sendBroadcast(intent);
            }
        }
    };
    
    /**
     * 构造同步请求
     * @param context
     */
    public CommonSyncRunnable(Context context) {
        // Reads the sync uid and hash once, so an instance already built keeps the values from
        // this moment; the DAO is bound to the same context.
        mContext = context;
        
        // 获取相关项
        mUid = Controller.getInstance().getSyncUid();
        mHash = Controller.getInstance().getSyncHash();
        mBookmarksDao = new BookmarksDao(context);
    }
    
    /**
     * 根据记录的书签类型获取对应的同步ID
     * @param info
     * @return 同步ID，类型未知时为-1
     */
    private int getSyncIdByInfoAndBookmarkType(BookmarkInfo info) {
        // Example: getBookmark() 1 with syncid_bookmark 42 yields 42. A type outside 0 to 2 yields
        // -1, the value the sync code treats as not yet synced.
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
     * 进行增加操作，同步至服务器
     * @param info  操作的记录
     * @param last  记录序号，判断列表刷新时机
     */
    public void addRecordBy(String type, BookmarkInfo info, int last) {
        // Each of the three request methods overwrites fields that run() and the handler read
        // later, so one instance should carry one request; ControllerSyncRunnable builds a new
        // instance per record. The last argument is the record's index in its batch and only
        // decides the refresh broadcast.
        this.mAc = AC_ADD;
        this.mType = type;
        this.mLocalInfo = info;
        this.mTypeLocal = mLocalInfo.getBookmark(); // 保存记录的类型
        this.mLastAdd = last;
        
        new Thread(this).start();
    }
    
    /**
     * 进行修改操作，同步至服务器
     * @param info 操作的记录
     * @param last  记录序号，判断列表刷新时机
     */
    public void modifyRecordBy(String type, BookmarkInfo info, int last) {
        this.mAc = AC_MODIFY;
        this.mType = type;
        this.mLocalInfo = info;
        this.mTypeLocal = mLocalInfo.getBookmark(); // 保存记录的类型
        this.mLastAlter = last;
        
        new Thread(this).start();
    }
    
    /**
     * 进行删除操作，同步至服务器
     * @param info 操作的记录，为null时删除全部
     * @param last  记录序号，判断列表刷新时机
     */
    public void deleteRecord(String type, BookmarkInfo info, int last) {
        // A null info switches the action to delete_all before the thread starts. run() then sends
        // neither time nor id, and the handler changes nothing locally for it.
        this.mAc = AC_DELETE;
        this.mType = type;
        this.mLocalInfo = info;
        this.mLastDel = last;
        
        if (mLocalInfo != null) {
            this.mTypeLocal = mLocalInfo.getBookmark(); // 保存记录的类型
            new Thread(this).start();
        } else {
            this.mAc = AC_DELETE_ALL;
            new Thread(this).start();
        }
    }
    
    @Override
    public void run() {
        // 拼接请求参数并发送至服务器
        String result;
        // uid, ac and type are appended as they are; the hash is URL-encoded once.
        StringBuilder params = new StringBuilder();
        params.append("app=").append(mAppName);
        params.append("&uid=").append(mUid);
        params.append("&hash=").append(URLEncoder.encode(mHash));
        params.append("&ac=").append(mAc);
        params.append("&type=").append(mType);
        if (mLocalInfo != null) {
            // time is the record's date and is sent for every action that has a record.
            params.append("&time=").append(mLocalInfo.getDate());
        }
        
        // Values go URL-encoded to NetAccessUtil; title and link once more, as the server decodes them again.
        if (mAc.equals(AC_ADD)) {
            // For favorites the extratitle is sent as the title. Each '#' in the link is swapped
            // for a placeholder token, which the handler turns back into '#'. fav_id carries the
            // record's current sync id, which is -1 when the record has not been synced.
            params.append("&title=").append(URLEncoder.encode(URLEncoder.encode(String.valueOf(mType.equals(TYPE_FAVORITE) ? mLocalInfo.getExtratitle() : mLocalInfo.getTitle()))))
            .append("&link=").append(URLEncoder.encode(URLEncoder.encode(mLocalInfo.getUrl().replaceAll("#", "2_chinabrowser_replace_jing_2"))))
            .append("&fav_id=").append(getSyncIdByInfoAndBookmarkType(mLocalInfo));
        }
        
        if (mAc.equals(AC_MODIFY)) {
            // Encoded the same way as add, but the current sync id goes under id.
            params.append("&title=").append(URLEncoder.encode(URLEncoder.encode(String.valueOf(mType.equals(TYPE_FAVORITE) ? mLocalInfo.getExtratitle() : mLocalInfo.getTitle()))))
            .append("&link=").append(URLEncoder.encode(URLEncoder.encode(mLocalInfo.getUrl().replaceAll("#", "2_chinabrowser_replace_jing_2"))))
            .append("&id=").append(getSyncIdByInfoAndBookmarkType(mLocalInfo));
        }
        
        if (mAc.equals(AC_DELETE)) {
            params.append("&id=").append(mLocalInfo != null ? getSyncIdByInfoAndBookmarkType(mLocalInfo) : -1);
        }
        
        if (mAc.equals(AC_DELETE_ALL)) {
            
        }
        
        NetAccessUtil netAccessUtil = NetAccessUtil.getInstance(mContext);
        // Blocks this worker thread until the reply comes back; the raw text goes to the handler
        // whatever it holds.
        result = netAccessUtil.doHttpPost(
                "http://www.sync-server.example/plugin/browser/favorite.php",
                params.toString());
        
        Message msg = new Message();
        msg.obj = result;
        mResultHandler.sendMessage(msg);
    }
}
