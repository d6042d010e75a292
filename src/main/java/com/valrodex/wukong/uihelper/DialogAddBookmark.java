/*
 * A confirmation dialog for AddBookmarkActivity. Its message is one of two strings, chosen by
 * whether the record is a home tab. showAddBookmarkDialog stores the record and shows the dialog.
 * Pressing confirm saves the record through the shared BookmarksDao, shows a toast and calls the
 * activity's responseConfirm. Either button dismisses the dialog. The context must be an
 * AddBookmarkActivity, because it is cast to one on the first show.
 */
package com.valrodex.wukong.uihelper;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrodex.wukong.AddBookmarkActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.provider.BookmarksDao;
import com.valrodex.wukong.provider.WuKongBrowserContentProvider;
import com.valrodex.wukong.utils.CommonUtil;

/**
 * 添加书签
 * 
 */
public class DialogAddBookmark extends Dialog implements View.OnClickListener {
	private Context mContext;
	private View mView;
	private AddBookmarkActivity addBookmarkActivity;
	private Button mBtnSubmit, mBtnCancel;
	private TextView mTvMsg;
	private BookmarkInfo mInfo;
	private BookmarksDao mBookmarksDao;

	public DialogAddBookmark(Context context, int theme, BookmarksDao bookmarkDao) {
		super(context, theme);
		this.mBookmarksDao = bookmarkDao;
		this.mContext = context;
		buildComponents();
	}

	private void buildComponents() {
		mView = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_addbookmark, null);
		mBtnCancel = (Button) mView.findViewById(R.id.confirm_dialog_bt_cancel);
		mBtnSubmit = (Button) mView.findViewById(R.id.confirm_dialog_bt_confirm);
		mBtnCancel.setOnClickListener(this);
		mBtnSubmit.setOnClickListener(this);
		mTvMsg = (TextView) mView.findViewById(R.id.confirm_dialog_message);

		int displayW = Controller.getInstance().getWindowW();
		int displayH = Controller.getInstance().getWindowH();
		int menuWidth = displayW > displayH ? displayH : displayW;
		setContentView(mView, new LinearLayout.LayoutParams(menuWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

		Window window = getWindow();
		window.setWindowAnimations(R.style.StyleTopMenu); // 添加动画
		window.setGravity(Gravity.TOP);
		mView.setFocusableInTouchMode(true);
	}

	/**
	 * This must run before any button click, because it sets mInfo and the activity that submit
	 * relies on.
	 */
	public void showAddBookmarkDialog(String msg, BookmarkInfo curRecord) {
		if (addBookmarkActivity == null) {
			this.addBookmarkActivity = (AddBookmarkActivity) mContext;
		}
		// Any bookmark value other than TYPE_HOMETAB gets the bookmark message.
		mTvMsg.setText(curRecord.getBookmark() == WuKongBrowserContentProvider.TYPE_HOMETAB ? mContext
				.getString(R.string.addbookmark_dialog_exist_hometab) : mContext
				.getString(R.string.addbookmark_dialog_exist_bookmark));
		mInfo = curRecord;
		show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm_dialog_bt_confirm:
			submit();
			break;
		default:
			break;
		}
		// Both buttons end here, so cancel only dismisses and saves nothing.
		dismiss();
	}

	private void submit() {
		// A zero or negative timestamp is treated as unset, and only then is it filled with the
		// current time, so an existing creation time is kept on update.
		if (mInfo.getCreate() <= 0) {
			mInfo.setCreate(CommonUtil.getTimestampNow(0));
		}
		if (mInfo.getDate() <= 0) {
			mInfo.setDate(CommonUtil.getTimestampNow(0));
		}
		// The type collapses to two values: TYPE_HOMETAB stays as it is, and anything else is
		// saved as TYPE_BOOKMARK.
		mBookmarksDao.updateRecord(mInfo, true, mInfo.getBookmark() == WuKongBrowserContentProvider.TYPE_HOMETAB
				? WuKongBrowserContentProvider.TYPE_HOMETAB : WuKongBrowserContentProvider.TYPE_BOOKMARK);
		CommonUtil.showToast(
				mContext,
				mInfo.getBookmark() == WuKongBrowserContentProvider.TYPE_HOMETAB ? R.string.addbookmark_dialog_success_hometab
						: R.string.addbookmark_dialog_success_bookmark, 2000);
		// This is called after updateRecord returns and the toast is shown.
		addBookmarkActivity.responseConfirm(); // 回调
	}
}
