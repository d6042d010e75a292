/*
 * Shows the browsing history as a list backed by a provider cursor and hands the chosen URL back
 * to whoever started it. A tap or the open-in-tab context item builds a result intent with the URL
 * and a new-tab flag, sets it on the hosting parent activity when there is one, then finishes.
 * Clearing starts from outside: a broadcast received after onResume opens a warning dialog, and
 * doClearHistory shows a progress dialog and starts HistoryClearer, whose handler dismisses that
 * dialog and reloads the list. The cursor, adapter and progress dialog are shared fields that
 * fillData and the clearer's handler overwrite.
 */
package com.valrodex.wukong.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valrodex.wukong.controllers.Controller;
import com.valrodex.model.adapters.BookmarksCursorAdapter;
import com.valrodex.model.item.BookmarkItem;
import com.valrodex.providers.BookmarksProviderWrapper;
import com.valrodex.wukong.components.CustomWebView;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.utils.DialogUtils;
import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;

/**
 * 类名：HistoryActivity
 * 简介：显示历史列表（历史记录）
 * 
 */
public class HistoryActivity extends Activity {
	
	private static final String TAG = "HistoryActivity";
	private static final boolean DEBUG = false;
	
	/**
	 * Item ids for the long-press menu; onContextItemSelected switches on them, and any other id
	 * goes to the superclass.
	 */
	private static final int MENU_OPEN_IN_TAB = 11;
	private static final int MENU_COPY_URL = 12;
	private static final int MENU_DELETE_FROM_HISTORY = 13;
	
	private ListView mHistoryLV;
	private Cursor mCursor;
	private BookmarksCursorAdapter mHistoryAdapter;
	
	/**
	 * Receives the clear-history request; mListenerIsRegistered tracks whether it is registered,
	 * so onResume registers it once and onDestroy only unregisters a registered receiver.
	 */
	private mHistoryListener listener = null;
	private boolean mListenerIsRegistered = false;
	
	private ProgressDialog mProgressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.historylist_activity_layout);
		
		listener = new mHistoryListener();
		
		buildComponents();
	}
	
	private void buildComponents() {
		mHistoryLV = (ListView) findViewById(R.id.History_ListView);
		
		View emptyView = findViewById(R.id.HistoryListActivity_EmptyTextView);
		// When the cursor has no rows the list is hidden and this view is shown instead.
		mHistoryLV.setEmptyView(emptyView);
		
		//设置数据通过适配器
		fillData();
		
		//设置过程动画
		setAnimation();
		
		//上下文菜单
		registerForContextMenu(mHistoryLV);
		
		//点击历史列表中的记录，返回其网址
		mHistoryLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent result = new Intent();
				// A plain tap opens the URL in the current tab; the context menu's open item sends
				// true instead.
				result.putExtra("EXTRA_ID_NEW_TAB", false);
				
				BookmarkItem item = BookmarksProviderWrapper.getBookmarkItem(getContentResolver(), id);
				
				if (item != null) {
					result.putExtra("EXTRA_ID_URL", item.getUrl());
				} else {
					// If the row no longer resolves to an item, the home page preference is
					// returned, or about:start when it is unset.
					result.putExtra("EXTRA_ID_URL", PreferenceManager.getDefaultSharedPreferences(HistoryActivity.this).getString("GeneralHomePage", "about:start"));
				}
				
				// When embedded as a tab in HistoryBookmarksActivity the result goes on the
				// parent, since the parent is the activity its caller gets a result from; when
				// standalone, it goes on this activity.
				if (HistoryActivity.this.getParent() != null) {
					HistoryActivity.this.getParent().setResult(Activity.RESULT_OK, result);
				} else {
					HistoryActivity.this.setResult(Activity.RESULT_OK, result);
				}
				//杀死activity，目的是只有选择记录后才返回到调用处【包括前一个activity】
				HistoryActivity.this.finish();
			}
		});

	}
	
	/**
	 * 使用cursor_adapter适配器进行与listview的连接
	 */
	private void fillData() {
		// Called again after a delete and after clearing: each call queries a fresh cursor, hands
		// it to the activity to manage and binds a new adapter, so the list shows the provider's
		// current rows.
		mCursor = BookmarksProviderWrapper.selectHistory(getContentResolver());
		startManagingCursor(mCursor);
		
		String[] from = new String[] {
				"title",
				"url" };
		int[] to = new int[] { R.id.BookmarkRow_Title, R.id.BookmarkRow_Url };
		
		// The title and url columns fill the row's two text views.
		mHistoryAdapter = new BookmarksCursorAdapter(this, null, R.layout.history_bookmarks_listview_item, mCursor, from, to, CommonUtil.getFaviconSize(this), -1);
		
		mHistoryLV.setAdapter(mHistoryAdapter);
	}
	
	/**
	 * listview加载过程的动画
	 */
	private void setAnimation() {
		
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(150);
		set.addAnimation(animation);
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(150);
		set.addAnimation(animation);
		// Each row fades in from transparent while sliding left from one full width of itself into
		// place over 150 ms; a delay of 0.5 starts each next row half a duration (75 ms) later, so
		// the third row begins 150 ms after the first.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		mHistoryLV.setLayoutAnimation(controller);
		
	}
	
	@Override
	protected void onDestroy() {
		mCursor.close();
		super.onDestroy();
		
		// The receiver is registered only from the first onResume until here, so the flag prevents
		// unregistering one that was never registered.
		if (mListenerIsRegistered) {
			unregisterReceiver(listener);
			mListenerIsRegistered = false;
		}
	}
	
	public void doClearHistory() {
		// Shows a progress dialog, then starts the background clear; only HistoryClearer's handler
		// dismisses the dialog.
		mProgressDialog = ProgressDialog.show(
				HistoryActivity.this,
				getResources().getString(R.string.Commons_PleaseWait),
				getResources().getString(R.string.Commons_ClearingHistory));
		new HistoryClearer();
	}
	
	/**
	 * 长按每项，弹出的快捷键
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		//只有点击有项的内容时才设置菜单标题
		if (((AdapterView.AdapterContextMenuInfo) menuInfo).id != -1) {
			
			// The header shows the item's title only when the pressed row has a real id and it
			// still resolves to an item; the three menu entries are added either way.
			BookmarkItem item = BookmarksProviderWrapper.getBookmarkItem(getContentResolver(), ((AdapterView.AdapterContextMenuInfo) menuInfo).id);
			
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			}
		}

		menu.add(Menu.NONE, MENU_OPEN_IN_TAB, Menu.NONE, R.string.HistoryList_MenuOpenInTab);
		menu.add(Menu.NONE, MENU_COPY_URL, Menu.NONE, R.string.BookmarksList_MenuCopyLinkUrl);
		menu.add(Menu.NONE, MENU_DELETE_FROM_HISTORY, Menu.NONE, R.string.HistoryList_MenuDelete);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean returnValue = true;
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Looked up once before the switch and may be null; the open case falls back to the home
		// page and the copy case then does nothing.
		BookmarkItem bookmarkItem = BookmarksProviderWrapper.getBookmarkItem(getContentResolver(), info.id);
		
		switch (item.getItemId()) {
			case MENU_OPEN_IN_TAB:
				Intent result = new Intent();
				result.putExtra("EXTRA_ID_NEW_TAB", true);
				
				if (bookmarkItem != null) {
					result.putExtra("EXTRA_ID_URL", bookmarkItem.getUrl());
				} else {
					result.putExtra("EXTRA_ID_URL", PreferenceManager.getDefaultSharedPreferences(this).getString("GeneralHomePage", "about:start"));
				}
				
				if (getParent() != null) {
					getParent().setResult(Activity.RESULT_OK, result);
				} else {
					setResult(Activity.RESULT_OK, result);
				}
				finish();
				break;
			case MENU_COPY_URL:
				if (bookmarkItem != null) {
					CommonUtil.copyTextToClipboard(this, bookmarkItem.getUrl(), getString(R.string.Commons_UrlCopyToastMessage));
				}
				break;
			case MENU_DELETE_FROM_HISTORY:
				// A toast appears only when exactly one row was deleted; the list is reloaded
				// either way.
				if (BookmarksProviderWrapper.deleteRecord(this, 0, info.id) == 1) {
					CommonUtil.showToast(this, R.string.toast_history_delete, 2500);
				}
				fillData();
				break;
			default:
				returnValue = super.onContextItemSelected(item);
				break;
		}
		
		return returnValue;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onResume runs on every return to the foreground, and the flag keeps the same receiver
		// from being registered twice; only senders holding the given permission reach it.
		if (!mListenerIsRegistered) {
			registerReceiver(listener, new IntentFilter("com.valrodex.receiver.history_option"),
					MainActivity.RECEIVER_PERMISSION, null);
			mListenerIsRegistered = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	protected class mHistoryListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the clear_history option is acted on, and it opens a confirmation dialog rather
			// than clearing directly.
			if (intent.getAction().equals("com.valrodex.receiver.history_option")) {
				if ("clear_history".equals(intent.getStringExtra("option"))) {
					DialogUtils dialogUtils = new DialogUtils(HistoryActivity.this, R.style.Common_Dialog_Theme);
					dialogUtils.initDeleteWarnDialog(DialogUtils.OPTION_CLEAR_HISTORY);//历史记录删除提示对话框
				}
			}
			
		}
	}

	/**
	 * The provider is cleared off the UI thread, the web views on it. The dialog and the list are
	 * then updated through the handler.
	 */
	private class HistoryClearer implements Runnable {
		
		/**
		 * Constructing the object starts the work at once; the handler field is initialised before
		 * this body, on the constructing thread, so the handler's messages are handled on that
		 * thread.
		 */
		public HistoryClearer() {
			new Thread(this).start();
		}
		
		@Override
		public void run() {
			// history and/or bookmarks clear
			BookmarksProviderWrapper.clearHistoryAndOrBookmarks(getContentResolver(), true, false);
            
            // clear the history of every web view, on the UI thread that owns them
            runOnUiThread(new Runnable() {
                public void run() {
                    for (CustomWebView webView : Controller.getInstance().getWebViews()) {
                        webView.clearHistory();
                    }
                }
            });
            
			// Tells the handler the provider clear has returned.
			handler.sendEmptyMessage(0);
		}
		
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Closes the progress dialog, reloads the now emptied list, then calls
				// clearAutoCloudSync with the same true, false flags as the clear.
				mProgressDialog.dismiss();
				fillData();
				
				BookmarksProviderWrapper.clearAutoCloudSync(HistoryActivity.this, true, false);
			}
		};
	}
}
