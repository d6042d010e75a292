/*
 * Drives the bookmark popup on the main screen for the page being viewed. prepareData must run
 * before each showing. It builds a BookmarkInfo for the title and link, asks the DAO whether that
 * URL is already a bookmark, swaps in the stored record if so, and sets the toggle label and the
 * edit icon. onClick then toggles the bookmark, opens the edit dialog, adds the page to the home
 * tabs, or opens the bookmark and history screen. Every click ends by dismissing the popup.
 */
package com.valrodex.wukong.uihelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valrodex.wukong.BookmarkHistoryActivity;
import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.provider.BookmarksDao;
import com.valrodex.wukong.provider.WuKongBrowserContentProvider;
import com.valrodex.wukong.utils.CommonUtil;

/**
 * @Title 书签框
 * 
 */
public class DialogFavorite extends PopupWindow implements
		View.OnClickListener {

	private View mView;
	private Context mContext;
	private LinearLayout collectBookmark;
	private ImageView collectEdit;
	private LinearLayout collectHomeTab;
	private LinearLayout collectInterList;
	// 编辑书签Dialog
	private DialogEditBookmark mEditBookmarkDialog;
	// 是否已存在书签
	private long mRecordId = -1;

	// 书签标识
	private TextView collectBookmarkMark;

	// 书签数据库访问&操作类
	private BookmarksDao mBookmarksDao;

	private MainActivity mActivity;

	// 待显示信息
	private BookmarkInfo mInfo;

	/**
	 * 
	 * @param context
	 */
	public DialogFavorite(Context context) {
		// Only calls the PopupWindow constructor. No content view, DAO or listeners are set and
		// init is not run, so this instance has none of the click handling below.
		super(context);
	}

	/**
	 * 
	 * @param context
	 * @param contentView
	 * @param width
	 * @param height
	 * @param bookmarksDao
	 */
	public DialogFavorite(Context context, View contentView, int width,
			int height, BookmarksDao bookmarksDao) {
		super(contentView, width, height);
		this.mContext = context;
		this.mView = contentView;
		mBookmarksDao = bookmarksDao;
		if (mActivity == null) {
			mActivity = (MainActivity) mContext;
		}
		// The background drawable, together with outside touch and focus, lets a tap outside the
		// popup or the back key close it.
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setOutsideTouchable(true);
		this.setFocusable(true);
		init();
	}

	private void init() {
		collectBookmark = (LinearLayout) this.mView
				.findViewById(R.id.collect_choice_bookmark);
		collectEdit = (ImageView) this.mView
				.findViewById(R.id.collect_choice_edit);
		collectHomeTab = (LinearLayout) this.mView
				.findViewById(R.id.collect_choice_hometab);
		collectInterList = (LinearLayout) this.mView
				.findViewById(R.id.collect_choice_interlist);
		collectBookmark.setOnClickListener(this);
		collectEdit.setOnClickListener(this);
		collectHomeTab.setOnClickListener(this);
		collectInterList.setOnClickListener(this);

		collectBookmarkMark = (TextView) this.mView
				.findViewById(R.id.collect_choice_bookmark_mark);
		// One edit dialog is created up front and reused for every edit click.
		mEditBookmarkDialog = new DialogEditBookmark(mContext,
				R.style.StyleCommonDialogTheme, mBookmarksDao, DialogEditBookmark.MARK_MAINEDIT);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.collect_choice_bookmark: // 加入书签
			// mRecordId is not reset after toggling; prepareData recomputes it before the next
			// showing.
			if (mRecordId > -1) {
				// 已存在
				mBookmarksDao.deleteBookmark(mInfo, true);
				mActivity.responseByAddBookmark(false);
			} else {
				createBookmarkMethod();
				mActivity.responseByAddBookmark(true);
			}
			break;
		case R.id.collect_choice_edit: // 编辑书签
			// Passes the current mInfo, which is the stored record when one exists.
			mEditBookmarkDialog.fillDataAndShow(mInfo, false);
			break;
		case R.id.collect_choice_hometab: // 加入常用
			// These setters change mInfo in place, so it carries the home-tab type until
			// prepareData builds a new one.
			mInfo.setExtratitle(mInfo.getTitle());
			mInfo.setBookmark(WuKongBrowserContentProvider.TYPE_HOMETAB);
			// A result above -1 means the URL is already a home tab: only the failure toast is
			// shown and nothing is inserted. responseByAddHomeTab runs in both cases.
			long homeTabId = mBookmarksDao.isExistByUrl(mInfo, false);
			if (homeTabId > -1) {
				CommonUtil.showToast(mContext, R.string.add_navtabs_wran_fail,
						2000);
			} else {
				mBookmarksDao.insertRecord(mInfo, true, WuKongBrowserContentProvider.TYPE_HOMETAB);
				CommonUtil.showToast(mContext,
						R.string.add_navtabs_wran_success, 2000);
			}
			mActivity.responseByAddHomeTab();
			break;
		case R.id.collect_choice_interlist: // 收藏夹
			Intent intent = new Intent(mContext, BookmarkHistoryActivity.class);
			mActivity.startActivityForResult(intent, MainActivity.REQUEST_BOOKMARKHISTORY);
			break;
		default:
			break;
		}
		dismiss();
	}

	/**
	 * 准备待显示的书签数据，并根据是否已存在更新界面
	 * 
	 * @param title
	 * @param link
	 */
	public void prepareData(String title, String link) {
		mInfo = new BookmarkInfo(title, link, WuKongBrowserContentProvider.TYPE_BOOKMARK);
		// The bookmark lookup passes true, while the home-tab lookup in onClick passes false.
		mRecordId = mBookmarksDao.isExistByUrl(mInfo, true);
		if (mRecordId > -1) {
			mInfo = mBookmarksDao.selectByRecordId(mRecordId);
			collectBookmarkMark.setText(mContext.getResources().getString(
					R.string.collect_choice_title0_0));
			// The edit icon is hidden when the page is already bookmarked and shown when it is
			// not.
			collectEdit.setVisibility(View.GONE);
		} else {
			collectBookmarkMark.setText(mContext.getResources().getString(
					R.string.collect_choice_title0));
			collectEdit.setVisibility(View.VISIBLE);
		}

		// Fills create and visit times that are zero or negative with the current timestamp,
		// whether mInfo came from the DAO or was just built.
		if (mInfo.getCreate() <= 0) {
			mInfo.setCreate(CommonUtil.getTimestampNow(0));
		}
		if (mInfo.getDate() <= 0) {
			mInfo.setDate(CommonUtil.getTimestampNow(0));
		}

	}

	// 创建书签--方法
	private void createBookmarkMethod() {
		if (mInfo.getCreate() <= 0) {
			mInfo.setCreate(CommonUtil.getTimestampNow(0));
		}
		if (mInfo.getDate() <= 0) {
			mInfo.setDate(CommonUtil.getTimestampNow(0));
		}
		mInfo.setBookmark(WuKongBrowserContentProvider.TYPE_BOOKMARK);
		// The title falls back to the URL when it is null or only whitespace. A title of three
		// spaces is replaced by the link, while a non-blank title is kept untrimmed.
		mInfo.setTitle((mInfo.getTitle() != null ? (mInfo.getTitle().trim()
				.length() > 0 ? mInfo.getTitle() : mInfo.getUrl()) : mInfo
				.getUrl()));
		mBookmarksDao.insertBookmark(mInfo, true);
	}

}
