/*
 * Bookmark list that returns a chosen URL to whoever started it. fillData loads bookmarks through
 * BookmarksProviderWrapper into a BookmarksCursorAdapter, which is also given
 * mBookmarkDeleteListener for per-row deletion. A tap sets the result URL on the parent activity
 * when one exists, otherwise on this one, and then finishes. A long press offers open in new tab,
 * copy, edit and delete, and the options menu adds a bookmark. A broadcast receiver, registered in
 * onResume and unregistered in onDestroy, switches the adapter's delete state. While that state is
 * on, taps and the context menu add nothing.
 */
package com.valrodex.wukong.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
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

import com.valrodex.model.adapters.BookmarksCursorAdapter;
import com.valrodex.model.item.BookmarkItem;
import com.valrodex.providers.BookmarksProviderWrapper;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.utils.DialogUtils;
import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;

/**
 * 收藏夹界面
 */
public class BookmarksActivity extends Activity {

	private static final String TAG = "BookmarksActivity";
	private static final boolean DEBUG = false;

	/**
	 * Options menu id; the context menu ids 11 to 14 follow it.
	 */
	private final static int MENU_ADD_BOOKMARK = 1;
	private final static int MENU_OPEN_IN_TAB = 11;
	private final static int MENU_COPY_URL = 12;
	private final static int MENU_EDIT_BOOKMARK = 13;
	private final static int MENU_DELETE_BOOKMARK = 14;
	
	private DialogUtils mDialogUtils;
	private ListView mBookmarksLV;
	private Cursor mCursor;
	private BookmarksCursorAdapter mBookmarksAdapter;

	private View.OnClickListener mBookmarkDeleteListener;// 删除收藏夹某标签监听
	
	/**
	 * The flag keeps the receiver registered at most once, since onResume runs on every return to
	 * the screen.
	 */
	private mBookmarksListener listener = null;
	private boolean mListenerIsRegistered = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarkslist_activity_layout);
		listener = new mBookmarksListener();
		buildComponents();
	}

	private void buildComponents() {
		mDialogUtils = new DialogUtils(this, R.style.Common_Dialog_Theme);
		mBookmarksLV = (ListView) findViewById(R.id.Bookmarks_ListView);
		View emptyView = findViewById(R.id.BookmarksListActivity_EmptyTextView);
		mBookmarksLV.setEmptyView(emptyView);

		// Built before fillData runs so the adapter receives a non-null listener.
		mBookmarkDeleteListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Expects the clicked view's tag to hold the row id as a Long.
				long id = (Long) v.getTag();
				// Toasts only when exactly one row was deleted; the list is refreshed either way.
				if (BookmarksProviderWrapper.deleteRecord(
						BookmarksActivity.this, 1, id) == 1) {
					CommonUtil.showToast(BookmarksActivity.this, R.string.toast_bookmark_delete, 2500);
				}
				refreshList();
			}
		};
		
		fillData();
		setAnimation();

		registerForContextMenu(mBookmarksLV);

		mBookmarksLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps are ignored while the adapter is in delete state.
				if (!mBookmarksAdapter.getDelState()) {
					Intent result = new Intent();
					// false here marks a plain tap, unlike the true sent by the open-in-tab menu
					// item.
					result.putExtra("EXTRA_ID_NEW_TAB", false);

					BookmarkItem item = BookmarksProviderWrapper.getBookmarkItem(getContentResolver(), id);
					if (item != null) {
						result.putExtra("EXTRA_ID_URL", item.getUrl());
					} else {
						// If the row no longer resolves, falls back to the GeneralHomePage
						// preference, default about:start.
						result.putExtra("EXTRA_ID_URL", PreferenceManager.getDefaultSharedPreferences(BookmarksActivity.this).getString(
										"GeneralHomePage", "about:start"));
					}
					// When embedded in a parent activity, the result is set on the parent, since
					// that is the activity whose result the caller receives.
					if (getParent() != null) {
						getParent().setResult(RESULT_OK, result);
					} else {
						setResult(RESULT_OK, result);
					}
					finish();
				}
			}
		});
	}
	
	private void setAnimation() {
		// LayoutAnimation
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(150);
		set.addAnimation(animation);
		// Each row slides in from one full width to its right while fading in, both over 150 ms.
		animation = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
		);
		animation.setDuration(150);
		set.addAnimation(animation);
		// A delay of 0.5 of the 150 ms duration starts each row 75 ms after the previous one.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		
		mBookmarksLV.setLayoutAnimation(controller);
	}

	/**
	 * Closes whichever cursor mCursor holds last, from fillData or refreshList, and unregisters
	 * the receiver only if onResume registered it.
	 */
	@Override
	protected void onDestroy() {
		// 释放Cursor对象
		mCursor.close();
		super.onDestroy();
		if(mListenerIsRegistered) {
			unregisterReceiver(listener);
			mListenerIsRegistered = false;
		}
	}

	/** 显示内容 */
	private void fillData() {
		// With no saved BookmarksSortMode this load sorts by mode 2, while refreshList falls back
		// to 0.
		mCursor = BookmarksProviderWrapper.selectBookmarks(getContentResolver(), PreferenceManager.getDefaultSharedPreferences(this)
				.getInt("BookmarksSortMode", 2));
		// Ties the cursor to the activity lifecycle.
		startManagingCursor(mCursor);

		String[] from = new String[] { "title",
				"url" };
		int[] to = new int[] { R.id.BookmarkRow_Title, R.id.BookmarkRow_Url };
		// Maps the title and url columns to the two row text views; the delete listener is passed
		// in here.
		mBookmarksAdapter = new BookmarksCursorAdapter(this,
				mBookmarkDeleteListener, R.layout.history_bookmarks_listview_item, mCursor,
				from, to, CommonUtil.getFaviconSize(this), -1);
		mBookmarksLV.setAdapter(mBookmarksAdapter);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// In delete state no items are added.
		if (!mBookmarksAdapter.getDelState()) {
			long id = ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
			if (id != -1) {
				BookmarkItem item = BookmarksProviderWrapper.getBookmarkItem(getContentResolver(), id);
				if (item != null) {
					menu.setHeaderTitle(item.getTitle());
				}
			}
			menu.add(0, MENU_OPEN_IN_TAB, 0, R.string.BookmarksList_MenuOpenInTab);
			menu.add(0, MENU_COPY_URL, 0, R.string.BookmarksList_MenuCopyLinkUrl);
			menu.add(0, MENU_EDIT_BOOKMARK, 0, R.string.BookmarksList_MenuEditBookmark);
			menu.add(0, MENU_DELETE_BOOKMARK, 0, R.string.BookmarksList_MenuDeleteBookmark);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Looked up once for every action; it is null if the row is gone, so the cases that use it
		// check first.
		BookmarkItem bookmarkItem = BookmarksProviderWrapper.getBookmarkItem(getContentResolver(), info.id);

		switch (item.getItemId()) {
		case MENU_OPEN_IN_TAB:
			Intent i = new Intent();
			i.putExtra("EXTRA_ID_NEW_TAB", true);
			if (bookmarkItem != null)
				i.putExtra("EXTRA_ID_URL", bookmarkItem.getUrl());
			else
				i.putExtra("EXTRA_ID_URL", PreferenceManager.getDefaultSharedPreferences(this)
								.getString("GeneralHomePage", "about:start"));
			if (getParent() != null) {
				getParent().setResult(RESULT_OK, i);
			} else {
				setResult(RESULT_OK, i);
			}
			finish();
			break;
		case MENU_COPY_URL:
			if (bookmarkItem != null) {
				CommonUtil.copyTextToClipboard(this, bookmarkItem.getUrl(),
								this.getString(R.string.Commons_UrlCopyToastMessage));
			}
			break;
		case MENU_EDIT_BOOKMARK:
			if(bookmarkItem != null) {
				// Passes the row id so the dialog edits this bookmark; the add action passes -1L
				// instead.
				mDialogUtils.initEditBookmarkDialog(bookmarkItem.getTitle(),
					bookmarkItem.getUrl(), info.id, 1);
			}
			break;
		case MENU_DELETE_BOOKMARK:
			if (BookmarksProviderWrapper.deleteRecord(this, 1, info.id) == 1) {
				CommonUtil.showToast(this, R.string.toast_bookmark_delete, 2500);
			}
			// Unlike the row button, which calls refreshList, this rebuilds the adapter with a
			// fresh cursor.
			fillData();
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_ADD_BOOKMARK, 0, R.string.BookmarksList_MenuAddBookmark);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_ADD_BOOKMARK:  
			mDialogUtils.initEditBookmarkDialog(
					null, null, -1L, 1);
			break;
		default:
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}

	/** 刷新列表 */
	public void refreshList() {
		mCursor = BookmarksProviderWrapper.selectBookmarks(getContentResolver(), PreferenceManager.getDefaultSharedPreferences(this)
				.getInt("BookmarksSortMode", 0));
		// mCursor now points at the new cursor, which is the one onDestroy closes.
		mBookmarksAdapter.swapCursor(mCursor);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(!mListenerIsRegistered) {
			// Only broadcasts from senders holding MainActivity.RECEIVER_PERMISSION are delivered.
			registerReceiver(listener, new IntentFilter("com.valrodex.receiver.bookmarks_option"),
					MainActivity.RECEIVER_PERMISSION, null);
			mListenerIsRegistered = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 收藏历史记录广播接收器内部类
	 */
	protected class mBookmarksListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.valrodex.receiver.bookmarks_option")) {
				// edit_bookmarks turns delete state on and finished_edit_bookmarks turns it off;
				// any other option leaves it as it is.
				if ("edit_bookmarks".equals(intent.getStringExtra("option"))) {
					mBookmarksAdapter.setDelState(true);
				} else if ("finished_edit_bookmarks".equals(intent.getStringExtra("option"))) {
					mBookmarksAdapter.setDelState(false);
				}
			}
		}
	}
}
