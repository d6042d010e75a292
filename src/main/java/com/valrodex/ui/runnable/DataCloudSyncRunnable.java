/*
 * Synchronizes one type of bookmark with a cloud server as a chain of objects. Each instance sends
 * one POST from a new thread, and mHandler parses the JSON reply and usually creates the next
 * instance. A full sync starts at page 0 and pulls remote records page by page into the local
 * provider. Once paging ends, local records are walked from last to first, each sent as an add
 * request. When the index passes the first record, a completion toast is shown and the sync time
 * is saved.
 */
package com.valrodex.ui.runnable;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.valrodex.model.item.BookmarkItem;
import com.valrodex.providers.BookmarksProviderWrapper;
import com.valrodex.utils.Common;
import com.valrodex.wukong.utils.NetAccessUtil;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.R;
import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.activity.preferences.CloudSyncInfoActivity;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataCloudSyncRunnable implements Runnable{
	
	/**
	 * 调试开关
	 */
    private static final boolean DEBUG = false;
	
    /**
     * Chooses which caller is updated at completion: 1 casts the context to CloudSyncInfoActivity,
     * 0 to MainActivity. The refresh broadcast is sent only when it is 0.
     */
    private int mActivityId = 0;
    private String mApp = "wukong";
    
    //mBookmark - 收藏夹,-1首页,1收藏
	private int mBookmark = 0;
	
	//result code
	private int resultCode = 0;
	
	//下一页页码
	private int mNextPage = 0;
	
	//处理本地书签的时候,用
	private int mNextRecord = 0;
	
	//同步过程中是否出错 (one flag for the whole chain of instances; cleared as a full sync starts)
	private static boolean isBug = false;
	
	//必填参数
	private Context mContext;
	
	//ac
	private String mAc;
	
	//type
	private String mType;
	
	//uid
	private int mUid;
	
	//hash
	private String mHash;
	
	//网络书签书签id
	private int mNetSyncId;
	
	//网络书签title
	private String mTitle;
	
	//网络书签url
	private String mLink;
	
	//处理本地书签的时候,用
	private List<BookmarkItem> mRecords;
	
	//是否显示同步完成提示
	private boolean mIsShowToast = true;
	
	/**
	 * 操作
	 */
	public static final String ACLIST = "list";
	public static final String ACMODIFY = "modify";
	public static final String ACADD = "add";
	public static final String ACDELETE = "delete";
	public static final String ACDELETEALL = "delete_all";
	public static final String ACDELETEBATCH = "batch_delete";
	
	/**
	 * 类型
	 */
	public static final String TYPEHOME = "home";
	public static final String TYPEFAVOR = "favorite";
	public static final String TYPEHISTORY = "history";
	
	/**
	 * 全部同步
	 * @param SyncAc
	 * @param SyncType
	 * @param SyncUid
	 * @param SyncHash
	 * @param SyncNextPage
	 * @param SyncActivityId（CloudSyncInfoActivity or MainActivity）
	 */
	public DataCloudSyncRunnable(Context SyncContext,
			String SyncAc,
			String SyncType,
			int SyncUid,
			String SyncHash,
			int SyncNextPage,
			int SyncActivityId,
			boolean IsShowToast){
		this.mContext = SyncContext;
		this.mAc = SyncAc;
		this.mType = SyncType;
		this.mUid = SyncUid;
		this.mHash = SyncHash;
		this.mNextPage = SyncNextPage;
		this.mActivityId = SyncActivityId;
		this.mIsShowToast = IsShowToast;
		// Page 0 marks the start of a full sync, so the error flag is cleared only then. Later
		// pages keep earlier errors so the final toast can report them.
		if(SyncNextPage == 0){
			isBug = false;
		}
		// Home maps to -1 and favorite to 1; any other type, such as history, keeps 0. This value
		// is the category passed to the provider when reading and writing records.
		if(SyncType.equals("home")){
			this.mBookmark = -1;
		}else if(SyncType.equals("favorite")){
			this.mBookmark = 1;
		}
		//如果下一个页面为负数表示没有更多的网页,开始同步本地书签
		if(this.mNextPage < 0){
			// A negative page means remote paging is over. This instance sends no request, and the
			// local phase starts through the constructor that loads local records, with ac set to
			// add.
			new DataCloudSyncRunnable(SyncContext,
					ACADD,
					SyncType,
					SyncUid,
					SyncHash,
					mActivityId,
					mIsShowToast);
		}else{
			// mHandler was built by its field initializer on the constructing thread, so that
			// thread needs a Looper and replies are handled there. Instances created inside
			// handleMessage therefore stay on the same thread.
			new Thread(this).start();
		}
	}
	
	/**
	 * 单个同步
	 * @param SyncAc
	 * @param SyncType
	 * @param SyncUid
	 * @param SyncHash
	 * @param SyncNetSyncId 
	 * @param SyncTitle
	 * @param SyncLink
	 */
	public DataCloudSyncRunnable(Context SyncContext,
			String SyncAc,
			String SyncType,
			int SyncUid,
			String SyncHash,
			int SyncNetSyncId,
			String SyncTitle,
			String SyncLink){
		this.mContext = SyncContext;
		this.mAc = SyncAc;
		this.mType = SyncType;
		this.mUid = SyncUid;
		this.mHash = SyncHash;
		this.mNetSyncId = SyncNetSyncId;
		this.mTitle = SyncTitle;
		this.mLink = SyncLink;
		if(SyncType.equals("home")){
			this.mBookmark = -1;
		}else if(SyncType.equals("favorite")){
			this.mBookmark = 1;
		}
		new Thread(this).start();
	}
	
	/**
	 * 
	 * 根据本地书签 实现增量更新
	 * 这是一个中转站,产生新的DataCloudSyncRunnable
	 * 
	 * @param SyncContext
	 * @param SyncAc
	 * @param SyncType
	 * @param SyncUid
	 * @param SyncHash
	 */
	public DataCloudSyncRunnable(Context SyncContext,
			String SyncAc,
			String SyncType,
			int SyncUid,
			String SyncHash,
			int SyncActivityId,
			boolean IsShowToast){
		this.mContext = SyncContext;
		this.mAc = SyncAc;
		this.mType = SyncType;
		this.mUid = SyncUid;
		this.mHash = SyncHash;
		this.mActivityId = SyncActivityId;
		this.mIsShowToast = IsShowToast;
		if(SyncType.equals("home")){
			this.mBookmark = -1;
		}else if(SyncType.equals("favorite")){
			this.mBookmark = 1;
		}
		// Reads the local records of this category and starts the walk at the last index. Three
		// records are sent as indexes 2, 1, 0; an empty list gives -1, which goes straight to
		// completion.
		this.mRecords = BookmarksProviderWrapper.selectRecord(SyncContext.getContentResolver(), mBookmark, -2);
		this.mNextRecord = mRecords.size() - 1;
		// This instance never starts a thread; it only passes the list and starting index to the
		// next constructor.
		new DataCloudSyncRunnable(SyncContext,
				SyncAc,
				SyncType,
				SyncUid,
				SyncHash,
				mRecords,
				mNextRecord,
				mActivityId,
				mIsShowToast);
	}
	
	/**
	 * 同步单条本地书签
	 *
	 * @param SyncContext
	 * @param SyncAc
	 * @param SyncType
	 * @param SyncUid
	 * @param SyncHash
	 */
	public DataCloudSyncRunnable(Context SyncContext,
			String SyncAc,
			String SyncType,
			int SyncUid,
			String SyncHash,
			BookmarkItem SyncItem,
			boolean IsShowToast){
		this.mContext = SyncContext;
		this.mAc = SyncAc;
		this.mType = SyncType;
		this.mUid = SyncUid;
		this.mHash = SyncHash;
		this.mIsShowToast = IsShowToast;
		if(SyncType.equals("home")){
			this.mBookmark = -1;
		}else if(SyncType.equals("favorite")){
			this.mBookmark = 1;
		}
		this.mTitle = SyncItem.getTitle();
		this.mLink = SyncItem.getUrl();
		this.mNetSyncId = SyncItem.getNetSyncId();
		new Thread(this).start();
	}
	
	/**
	 * 
	 * 根据本地书签 实现增量更新
	 * 这是一个中转站 产生新的 DataCloudSyncRunnable
	 * @param SyncContext
	 * @param SyncAc
	 * @param SyncType
	 * @param SyncUid
	 * @param SyncHash
	 * @param SyncRecords
	 * @param SyncNextRecord
	 */
	public DataCloudSyncRunnable(Context SyncContext,
			String SyncAc,
			String SyncType,
			int SyncUid,
			String SyncHash,
			List<BookmarkItem> SyncRecords,
			int SyncNextRecord,
			int SyncActivityId,
			boolean IsShowToast){
		this.mContext = SyncContext;
		this.mAc = SyncAc;
		this.mType = SyncType;
		this.mUid = SyncUid;
		this.mHash = SyncHash;
		this.mActivityId = SyncActivityId;
		this.mIsShowToast = IsShowToast;
		if(SyncType.equals("home")){
			this.mBookmark = -1;
		}else if(SyncType.equals("favorite")){
			this.mBookmark = 1;
		}
		this.mNextRecord = SyncNextRecord;
		//下一条记录不为负数时,创建线程同步该记录;为-1时表示同步完毕
		if(mNextRecord >= 0){
			this.mRecords = SyncRecords;
			// Copies the record at the current index into the request fields. The list is kept so
			// the reply handler can pass it on with the next index.
			this.mTitle = SyncRecords.get(this.mNextRecord).getTitle();
			this.mLink = SyncRecords.get(this.mNextRecord).getUrl();
			this.mNetSyncId = SyncRecords.get(this.mNextRecord).getNetSyncId();
			new Thread(this).start();
		}else{
			// Only -1 finishes the sync: the toast, the caller update and the sync time are
			// skipped for any lower index.
			if(mNextRecord == -1){
				//本地书签同步完毕,弹出同步完毕提示框
				if(mIsShowToast){
					//根据连接状态,判断提示
					String mToastText = "";
					// Inside this block the context is also cast to the activity that mActivityId
					// names, so with the toast on it must be that activity. With the toast off,
					// neither caller is updated.
					int mConnectState = NetAccessUtil.getInstance(mContext).checkNetworkState();
					// A state of 4 selects the network-trouble text, ahead of both the error flag
					// and the type-specific texts.
					if(mConnectState == 4){
						mToastText = mContext.getString(R.string.CloudSync_Toast_Sync_net_trouble);
					}else{
						if(isBug){
							mToastText = mContext.getString(R.string.CloudSync_Toast_Sync_AutoSynced_Notall);
						}else{
							mToastText = mContext.getString(R.string.CloudSync_Toast_Sync_AutoSynced_History);
							if(SyncType.equals("home")){
								mToastText = mContext.getString(R.string.CloudSync_Toast_Sync_AutoSynced_Common);
							}else if(SyncType.equals("favorite")){
								mToastText = mContext.getString(R.string.CloudSync_Toast_Sync_AutoSynced_Bookmark);
							}
						}
					}
					
					//根据调用的Activity,进行操作
					if(mActivityId == 1){
						((CloudSyncInfoActivity)SyncContext).finishSync = true;
					}else if(mActivityId == 0){
						((MainActivity)SyncContext).syncNum--;
					}
					CommonUtil.showToast(mContext, mToastText, 2500);
				}
				//本地书签同步完毕,开始更改同步时间
				SharedPreferences mSPreferences = mContext.getSharedPreferences("wukong_common_spf", Context.MODE_PRIVATE);
				// The sync time is saved whether or not the toast is shown.
				SharedPreferences.Editor mEditor = mSPreferences.edit();
				mEditor.putString("synctime", Common.formatTime());
				mEditor.commit();
			}
		}
	}
	
	/**
	 * 云同步线程
	 */
	@Override
	public void run() {
		String syncUrl = "https://api.cloudsync.example/plugin/browser/favorite.php";
		String params = "";
		// Form body for the POST; values go URL-encoded to NetAccessUtil, title and link once
		// more, as the server decodes them again.
		params += "app=" + mApp;
		params += "&uid=" + mUid;
		// Only the hash is encoded here; app, uid, ac and type are appended as they are.
		params += "&hash=" + URLEncoder.encode(mHash);
		params += "&ac=" + mAc;
		params += "&type=" + mType;
		
		//需要附加参数page进行pagination
		if(mAc.equals(ACLIST)){
			// List requests carry the page index, which starts at 0.
			params += "&page=" + mNextPage;
		}
		
		//增加网络同步书签
		if(mAc.equals(ACADD)){
			// String.valueOf turns a null title into the text null before encoding.
			params += "&title=" + URLEncoder.encode(URLEncoder.encode(String.valueOf(mTitle)));
			params += "&link=" + URLEncoder.encode(URLEncoder.encode(mLink));
			// An add sends the remote id as fav_id, while a modify sends it as id.
			params += "&fav_id=" + mNetSyncId;
		}
		
		//修改网络同步书签
		if(mAc.equals(ACMODIFY)){
			params += "&title=" + URLEncoder.encode(URLEncoder.encode(String.valueOf(mTitle)));
			params += "&link=" + URLEncoder.encode(URLEncoder.encode(mLink));
			params += "&id=" + mNetSyncId;
		}
		
		//删除网络同步书签
		if(mAc.equals(ACDELETE) || mAc.equals(ACDELETEALL)){
			params += "&type=" + mType;
			if(mAc.equals(ACDELETE)){
				params +="&id="+mNetSyncId;
			}
		}
		NetAccessUtil mNetAccessUtil = NetAccessUtil.getInstance(mContext);
		// The reply travels as msg.obj to mHandler. The post runs on this worker thread, and the
		// parsing runs on the handler's thread.
		String result = mNetAccessUtil.doHttpPost(syncUrl, params);
		Message mMessage = new Message();
		mMessage.obj = result;
		mHandler.sendMessage(mMessage);
		return;
	}

	/**
	 * 转换json text收到的信息
	 */
    private Handler mHandler = new Handler(){
    	
    	@Override
    	public void handleMessage(Message msg){
    		try{
    			// Any failure while parsing or reading fields, including a null reply, goes to the
    			// catch block below.
    			JSONObject NetResult = new JSONObject(msg.obj.toString());
    			// The error field chooses the branch: 0 for success, and -1, 1 and 2 each handled
    			// below. Any other value creates no next instance, so the chain stops there.
    			resultCode = NetResult.getInt("error");
    			if(resultCode == 0){
    				if(mAc.equals(ACLIST)){
    					JSONArray mSyncRecords = NetResult.getJSONArray("data");
    					if(mSyncRecords != null && mSyncRecords.length() > 0){
    						int SyncRecordsLength = mSyncRecords.length();
    						for(int c = 0; c < SyncRecordsLength; c++){
    							JSONObject mRecord = mSyncRecords.getJSONObject(c);
    							
    							int netSyncId = mRecord.getInt("id");
    							String title = mRecord.getString("title");
    							String url = mRecord.getString("link");
    							String updateTime = mRecord.getString("time");
    							// Each remote record is written with its remote id and time under
    							// this instance's category.
    							BookmarksProviderWrapper.addRecord(mContext, mBookmark, title, url, 0,
    									netSyncId, updateTime);
    						}
    					}
    					// Y asks for the following page, so a reply to page 0 leads to page 1. N
    					// passes -1 so the constructor switches to the local phase. Any other
    					// value ends the chain.
    					if(NetResult.getString("next_page").equals("Y")){
    						//请求下一页
    						mNextPage++;
    						new DataCloudSyncRunnable(mContext,
    								ACLIST,
    								mType,
    								mUid,
    								mHash,
    								mNextPage,
    								mActivityId,
    								mIsShowToast);
    					}else if(NetResult.getString("next_page").equals("N")){
    						mNextPage = -1;
    						//next page = -1
    						//列表更新完毕之后,同步本地书签到网络
    						new DataCloudSyncRunnable(mContext,
    								ACLIST,
    								mType,
    								mUid,
    								mHash,
    								mNextPage,
    								mActivityId,
    								mIsShowToast);
    					}
    				}
    				// Both store the record the server returns, but only an add moves on to the
    				// next local record.
    				if(mAc.equals(ACMODIFY) || mAc.equals(ACADD)){
    					JSONObject mSyncRecord = NetResult.getJSONObject("data");
						
						int netSyncId = mSyncRecord.getInt("id");
						String title = mSyncRecord.getString("title");
						String url = mSyncRecord.getString("link");
						String updateTime = mSyncRecord.getString("time");
						
						BookmarksProviderWrapper.addRecord(mContext, mBookmark, title, url, 0,
								netSyncId, updateTime);
						//同步下一条记录
						if(mAc.equals(ACADD)){
							// Moving from index 2 gives 1; moving from 0 gives -1, which the next
							// constructor treats as completion.
							mNextRecord --;
							new DataCloudSyncRunnable(mContext,
									ACADD,
									mType,
									mUid,
									mHash,
									mRecords,
									mNextRecord,
									mActivityId,
									mIsShowToast);
    					}
    				}
    				// Any successful reply for the home type with mActivityId 0 sends the refresh
    				// broadcast.
    				if(mType.equals(TYPEHOME) && mActivityId == 0){
    					//发送广播通知刷新标签页
    					Intent intent = new Intent();
    					intent.setAction("com.valrodex.receiver.tabsmanager.listener");
    					intent.putExtra("mothed", "refreshtab");
    					mContext.sendBroadcast(intent);
    				}
    			}else if(resultCode == -1){
    				// For a list, the remote phase ends and the local phase starts. For an add,
    				// this record is skipped and the walk goes on.
    				if(mAc.equals(ACLIST)){
    					//列表更新完毕之后,同步本地书签到网络
    					mNextPage = -1;
    					new DataCloudSyncRunnable(mContext,
    							ACLIST,
    							mType,
    							mUid,
    							mHash,
    							mNextPage,
    							mActivityId,
    							mIsShowToast);
    				}
    				if(mAc.equals(ACADD)){
    					mNextRecord --;
    					new DataCloudSyncRunnable(mContext,
    							ACADD,
    							mType,
    							mUid,
    							mHash,
    							mRecords,
    							mNextRecord,
    							mActivityId,
    							mIsShowToast);
    				}
    			}else if(resultCode == 1){
    				// The record with the returned id is deleted locally, and the walk moves to
    				// the next local record.
    				JSONObject mSyncRecord = NetResult.getJSONObject("data");
    				int netSyncId = mSyncRecord.getInt("id");
    				BookmarksProviderWrapper.deleteRecord(mContext, netSyncId);
    				//同步下一条记录
    				mNextRecord --;
					// Codes 1 and 2 continue the add walk whatever mAc is.
					new DataCloudSyncRunnable(mContext,
							ACADD,
							mType,
							mUid,
							mHash,
							mRecords,
							mNextRecord,
							mActivityId,
							mIsShowToast);
					
					if(mType.equals(TYPEHOME) && mActivityId == 0){
    					//发送广播通知刷新标签页
    					Intent intent = new Intent();
    					intent.setAction("com.valrodex.receiver.tabsmanager.listener");
    					intent.putExtra("mothed", "refreshtab");
    					mContext.sendBroadcast(intent);
    				}
    			}else if(resultCode == 2){
    				// The local title and link are stored again under the id the server returns,
    				// with no time.
    				JSONObject mSyncRecord = NetResult.getJSONObject("data");
    				int netSyncId = mSyncRecord.getInt("id");
					BookmarksProviderWrapper.addRecord(mContext, mBookmark, mTitle, mLink, 0,
							netSyncId, null);
					//同步下一条记录
    				mNextRecord --;
					new DataCloudSyncRunnable(mContext,
							ACADD,
							mType,
							mUid,
							mHash,
							mRecords,
							mNextRecord,
							mActivityId,
							mIsShowToast);
    				
    				if(mType.equals(TYPEHOME) && mActivityId == 0){
    					//发送广播通知刷新标签页
    					Intent intent = new Intent();
    					intent.setAction("com.valrodex.receiver.tabsmanager.listener");
    					intent.putExtra("mothed", "refreshtab");
    					mContext.sendBroadcast(intent);
    				}
    			}
    		}catch(Exception e){
    			// Marks the whole chain, so the completion toast reports that not everything was
    			// synced.
    			isBug = true;
    			//在同步exception的时候,同步本地书签,防止死循环
    			if(mAc.equals(ACLIST)){
					//列表更新完毕之后,同步本地书签到网络
					mNextPage = -1;
					new DataCloudSyncRunnable(mContext,
							ACLIST,
							mType,
							mUid,
							mHash,
							mNextPage,
							mActivityId,
							mIsShowToast);
				}
    			if(mAc.equals(ACADD)){
					mNextRecord --;
					new DataCloudSyncRunnable(mContext,
							ACADD,
							mType,
							mUid,
							mHash,
							mRecords,
							mNextRecord,
							mActivityId,
							mIsShowToast);
				}
    		}
    	}
    };
}
