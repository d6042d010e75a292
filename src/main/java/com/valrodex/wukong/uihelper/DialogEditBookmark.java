package com.valrodex.wukong.uihelper;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrodex.wukong.BookmarkHistoryActivity;
import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.provider.BookmarksDao;
import com.valrodex.wukong.provider.WuKongBrowserContentProvider;
import com.valrodex.wukong.utils.CommonUtil;

/**
 * 	书签编辑对话框操作类，主页新建书签且书签列表的增删改查书签，都使用此类控件
 */
public class DialogEditBookmark extends Dialog implements View.OnClickListener {
	private EditText mEdtTitle;
	private EditText mEdtLink;
	private Button mBtnCancel;
	private Button mBtnConfirm;

	/**
	 * For MARK_MAINEDIT the context must be a MainActivity, and for MARK_BOOKMARKLIST a
	 * BookmarkHistoryActivity, because the save callbacks cast it to those types.
	 */
	public static final int MARK_MAINEDIT = 0;///< 主页添加书签入口标记
	public static final int MARK_BOOKMARKLIST = 1;///< 书签列表的增加书签的入口标记

	private Context mContext;

	private int mMark = 0;///< 执行操作标记，主要用于辨识是哪个页面调用了此对话框
	/**
	 * True only when fillDataAndShow received a non-null info; it changes the save path only for
	 * MARK_BOOKMARKLIST.
	 */
	private boolean isEdit = false;///< 占位标记，辨别是否为点击书签条目打开的编辑
	/**
	 * This is the record being saved; the confirm methods overwrite its fields in place before
	 * each DAO call.
	 */
	private BookmarkInfo mInfo;
	private BookmarksDao mBookmarksDao;

	/**  窗体主页面 */
	private View mView;
	/**  当前窗体宽度 */
	private int menuWidth;

	/**  警告书签存在的控件 */
	private Dialog warnDialog;
	/**
	 * warnDialog and warnView are created on the first link clash and reused afterwards.
	 */
	private View warnView;

	/**
	 * 构造函数
	 * @param context	上下文对象，通常为活动所在的窗体
	 * @param theme		主题风格
	 * @param dao		书签数据库的操作对象
	 * @param mark		此对话框被哪个页面唤起的标记，此标记要做 对应 switch 的条件块
	 */
	public DialogEditBookmark(Context context, int theme, BookmarksDao dao,  int mark) {
		super(context, theme);
		this.mMark = mark;
		this.mBookmarksDao = dao;
		this.mContext = context;
		buildComponents();
	}

	private void buildComponents() {
		mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_editbookmark, null);
		mEdtTitle = (EditText) mView.findViewById(R.id.editbookmark_edt_title);
		mEdtLink = (EditText) mView.findViewById(R.id.editbookmark_edt_link);
		mBtnCancel = (Button) mView.findViewById(R.id.editbookmark_bt_cancel);
		mBtnConfirm = (Button) mView.findViewById(R.id.editbookmark_bt_confirm);

		mBtnCancel.setOnClickListener(this);
		mBtnConfirm.setOnClickListener(this);

		int displayW = Controller.getInstance().getWindowW();
		int displayH = Controller.getInstance().getWindowH();
		menuWidth = displayW;
		if(displayW > displayH) { menuWidth = displayH; }

		setContentView(mView, new LinearLayout.LayoutParams(menuWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		Window window = getWindow();
		window.setWindowAnimations(R.style.StyleTopMenu);
		window.setGravity(Gravity.TOP);
		mView.setFocusableInTouchMode(true);
	}

	/**
	 * 根据标记，填充不同的数据，并且显示窗口，弹窗自动获取输入焦点并且弹出系统键盘
	 * @param info		要填充的数据，为null时新建书签
	 * @param isCreate	是否主页中的添加书签动作，此处未使用
	 */
	public void fillDataAndShow(BookmarkInfo info, boolean isCreate) {
		this.mInfo = info;
		if(mInfo != null) {
			// The title field prefers the extra title when it is non-blank and falls back to the
			// plain title.
			mEdtTitle.setText((info.getExtratitle() != null && info.getExtratitle().trim().length() > 0) ? info.getExtratitle() : info.getTitle());
			mEdtLink.setText(info.getUrl());
			isEdit = true;
		}else {
			mInfo = new BookmarkInfo();
			mEdtTitle.setText("");
			mEdtLink.setText("");
			isEdit = false;
		}
		this.show();
		mEdtTitle.requestFocus();
		CommonUtil.showSystemKeyBoardByDialog(mContext, mEdtTitle);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.editbookmark_bt_cancel:
				CommonUtil.hideSystemKeyBoard(mContext, mEdtTitle);
				this.dismiss();
				break;
			case R.id.editbookmark_bt_confirm:
				confirm();
				break;
		}
	}

	private void confirm() {
		String title = mEdtTitle.getText().toString();
		String link = mEdtLink.getText().toString();
		if(!link.trim().equals("") && !(link.startsWith("http://") ||link.startsWith("https://"))){
			link = "http://"+link;
		}

		// The checks run in order: title, then link, then URL validity. The first failure shows a
		// toast, focuses that field and keeps the dialog open.
		if (title.trim().equals("")) {
			CommonUtil.showToast(mContext, R.string.addbookmark_dialog_none_title, 2000);
			mEdtTitle.requestFocus();
		} else if (link.trim().equals("")) {
			CommonUtil.showToast(mContext, R.string.addbookmark_dialog_none_link, 2000);
			mEdtLink.requestFocus();
		} else if (!CommonUtil.urlIsValid(link)) {
			CommonUtil.showToast(mContext, R.string.addbookmark_dialog_bad_website, 2000);
			mEdtLink.requestFocus();
		} else {
			// MARK_MAINEDIT always takes the create path, even for an existing record. Every
			// branch ends with the dismiss below, including the ones that open the clash warning.
			switch(mMark) {
				case MARK_MAINEDIT:
					confirmCreateBookmarkMethod(title, link);
					break;
				case MARK_BOOKMARKLIST:
					if(isEdit){
						confirmEditBookmarkMethod(title, link);
					} else {
						confirmCreateBookmarkMethod(title, link);
					}
					break;
				default: break;
			}
			this.dismiss();
		}
	}

	/**
	 * Creation and visit timestamps are filled only when unset (zero or negative); existing values
	 * are kept.
	 */
	private void confirmEditBookmarkMethod(String title, String link) {
		if(mInfo.getCreate() <= 0) {
			mInfo.setCreate(CommonUtil.getTimestampNow(0));
		}
		if(mInfo.getDate() <= 0) {
			mInfo.setDate(CommonUtil.getTimestampNow(0));
		}
		// For a plain bookmark, a link changed beyond letter case is checked against the other
		// records. On a match (id > -1) the warning is shown and nothing is saved. The in-memory
		// info keeps the new link and title, though.
		if(mInfo.getBookmark() == WuKongBrowserContentProvider.TYPE_BOOKMARK) {
			mInfo.setTitle(title);
			mInfo.setExtratitle(title);
			if(!link.equalsIgnoreCase(mInfo.getUrl())) {
				mInfo.setUrl(link);
				if(mBookmarksDao.isExistByUrl(mInfo, false) > -1) {
					theSameLinkRecordExist();
					CommonUtil.hideSystemKeyBoard(mContext, mEdtTitle);
					return;
				}
			}
			mInfo.setUrl(link);
			mBookmarksDao.updateBookmark(mInfo, mInfo.getId(), true);
			CommonUtil.hideSystemKeyBoard(mContext, mEdtTitle);

			switch(mMark) {
				case MARK_BOOKMARKLIST:
					((BookmarkHistoryActivity)mContext).onResponseReloadListView();
					break;
				default: break;
			}
        } else if(mInfo.getBookmark() == WuKongBrowserContentProvider.TYPE_COMMON) {
        	    String originUrl = mInfo.getUrl();
				if(mInfo.getUrl().equalsIgnoreCase(link)) {
					mInfo.setExtratitle(title);
					mInfo.setUrl(link);
					mBookmarksDao.updateRecord(mInfo, true, WuKongBrowserContentProvider.TYPE_BOOKMARK);
				} else {
					mInfo.setExtratitle(mInfo.getTitle());
					mInfo.setTitle(title);
					if(!link.equalsIgnoreCase(mInfo.getUrl())) {
						mInfo.setBookmark(WuKongBrowserContentProvider.TYPE_BOOKMARK);
						mInfo.setUrl(link);
						if(mBookmarksDao.isExistByUrl(mInfo, false) > -1) {
							theSameLinkRecordExist();
							CommonUtil.hideSystemKeyBoard(mContext, mEdtTitle);
							return;
						}
					}
					// The original link is put back so the existing row is rewritten from common
					// to history type. The new link is then set and inserted as a separate
					// bookmark row.
					mInfo.setUrl(originUrl);
					mInfo.setBookmark(WuKongBrowserContentProvider.TYPE_HISTORY);
					mBookmarksDao.updateBookmarkType(mInfo, WuKongBrowserContentProvider.TYPE_COMMON, true);
					mInfo.setUrl(link);
					mInfo.setBookmark(WuKongBrowserContentProvider.TYPE_BOOKMARK);
					mBookmarksDao.insertBookmark(mInfo, true);
				}
				CommonUtil.hideSystemKeyBoard(mContext, mEdtTitle);

				switch(mMark) {
					case MARK_BOOKMARKLIST:
						((BookmarkHistoryActivity)mContext).onResponseReloadListView();
						break;
					default: break;
				}
        }
	}

	/**
	 * Creating sets the type, link and title first, so isExistByUrl checks the new link. With
	 * MARK_MAINEDIT a match is overwritten by updateBookmark; with MARK_BOOKMARKLIST a match only
	 * shows the warning and nothing is written.
	 */
	private void confirmCreateBookmarkMethod(String title, String link) {
		if(mInfo.getCreate() <= 0) {
			mInfo.setCreate(CommonUtil.getTimestampNow(0));
		}
		if(mInfo.getDate() <= 0) {
			mInfo.setDate(CommonUtil.getTimestampNow(0));
		}
		mInfo.setBookmark(WuKongBrowserContentProvider.TYPE_BOOKMARK);
		mInfo.setUrl(link);
		mInfo.setTitle(title);
		long existId = mBookmarksDao.isExistByUrl(mInfo, true);
		switch(mMark) {
			case MARK_MAINEDIT:
				if(existId > -1) {
					mBookmarksDao.updateBookmark(mInfo, existId, true);
				} else {
					mInfo.setExtratitle(title);
					mBookmarksDao.insertBookmark(mInfo, true);
				}
				break;
			case MARK_BOOKMARKLIST:
				if(existId > -1) {
					theSameLinkRecordExist();
				} else {
					mInfo.setExtratitle(title);
					mBookmarksDao.insertBookmark(mInfo, true);
				}
				break;
			default: break;
		}

		// The caller is notified even when the warning was shown and nothing was saved.
		switch(mMark) {
			case MARK_MAINEDIT:
				((MainActivity)mContext).responseByAddBookmark(true);
				break;
			case MARK_BOOKMARKLIST:
				((BookmarkHistoryActivity)mContext).onResponseReloadListView();
				break;
			default: break;
		}
		CommonUtil.hideSystemKeyBoard(mContext, mEdtTitle);
	}

	/**
	 * 数据库已经存在相同的网页地址
	 */
	private void theSameLinkRecordExist() {
		// The warning reuses the confirm layout with the cancel button hidden; its confirm button
		// closes only the warning, not the edit dialog.
		if(warnDialog == null){
			warnDialog = new Dialog(mContext, R.style.StyleCommonDialogTheme);
			warnView = LayoutInflater.from(mContext).inflate(R.layout.dialog_addbookmark, null);

			int displayW = Controller.getInstance().getWindowW();
			int displayH = Controller.getInstance().getWindowH();
			int menuWidth = displayW;
			if(displayW > displayH) { menuWidth = displayH; }

			warnDialog.setContentView(warnView, new LinearLayout.LayoutParams(menuWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			Window window = warnDialog.getWindow();
			window.setWindowAnimations(R.style.StyleTopMenu);
			window.setGravity(Gravity.TOP);
			warnView.setFocusableInTouchMode(true);

			TextView warnMsg = (TextView) warnView.findViewById(R.id.confirm_dialog_message);
			Button warnCancel = (Button) warnView.findViewById(R.id.confirm_dialog_bt_cancel);
			Button warnSubmit = (Button) warnView.findViewById(R.id.confirm_dialog_bt_confirm);
			warnCancel.setVisibility(View.GONE);
			warnMsg.setText(mContext.getResources().getString(R.string.addbookmark_dialog_exist));
			warnSubmit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					warnDialog.dismiss();
				}
			});
		}
		warnDialog.show();
	}

}
