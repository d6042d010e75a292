/*
 * Shows a top-anchored update prompt with the new version name and, on confirm, starts the
 * download of the update package. It reuses the shortcut dialog's layout and replaces the button
 * and message texts in prepareUIAndShow, which must run first so that mVersionName and mUpdateLink
 * are set. Confirm either opens MainActivity's download-name dialog directly or, when shown from
 * another activity, sends a broadcast carrying the link and the file name. Both buttons dismiss
 * the dialog.
 */
package com.valrodex.wukong.uihelper;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.controllers.Controller;

public class DialogUpdateConfirm extends Dialog implements View.OnClickListener {
	private Button		mBtnCancel, mBtnConfirm;
	private TextView	mTvMsg;
	private View		mView;

	private Context		mContext;
	private boolean		mIsMainActivity;
	private String		mVersionName = "", mUpdateLink = "";

	public DialogUpdateConfirm(Context context, int theme) {
		super(context, theme);
		mContext = context;
		buildComponents();
	}

	private void buildComponents() {
		// 获取menu布局
		mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_add_shortcuts, null);
		mBtnCancel = (Button) mView.findViewById(R.id.add_shortcuts_bt_cancel);
		mBtnConfirm = (Button) mView.findViewById(R.id.add_shortcuts_bt_confirm);
		mBtnCancel.setOnClickListener(this);
		mBtnConfirm.setOnClickListener(this);
		mTvMsg = (TextView) mView.findViewById(R.id.add_shortcuts_tv_msg);

		// 设置弹出窗口
		int displayW = Controller.getInstance().getWindowW();
		int displayH = Controller.getInstance().getWindowH();
		int menuWidth = displayW;
		if (displayW > displayH)
			menuWidth = displayH;
		setContentView(mView, new LinearLayout.LayoutParams(menuWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

		// 设置window属性
		Window window = getWindow();
		window.setWindowAnimations(R.style.StyleTopMenu);
		window.setGravity(Gravity.TOP);

		mView.setFocusableInTouchMode(true);
	}

	public void prepareUIAndShow(String versionName, String updateLink, boolean isMainActivity) {
		mIsMainActivity = isMainActivity;
		mVersionName = versionName;
		mUpdateLink = updateLink;
		// The message is the version description string followed directly by the version name,
		// with no separator added.
		mTvMsg.setText(new StringBuilder(mContext.getString(R.string.appupdate_versiondes)).append(versionName).toString());
		mBtnCancel.setText(mContext.getString(R.string.appupdate_bttext_cancel));
		mBtnConfirm.setText(mContext.getString(R.string.appupdate_bttext_confirm));
		show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_shortcuts_bt_confirm:
			confirm();
			break;
		}
		// Runs for every click, so cancel only dismisses, while confirm acts first and then
		// dismisses.
		dismiss();
	}

	/**
	 * 确认按钮的响应事件
	 */
	private void confirm() {
		// The file name is a fixed prefix, then the version name, then ".apk", so version "2.1"
		// gives a name ending in "2.1.apk".
		String localFileName = "chinabrowser" + mVersionName + ".apk";
		// isMainActivity must be true only when mContext really is a MainActivity, since the cast
		// below depends on it.
		if (mIsMainActivity)
			((MainActivity) mContext).dialogDownloadName.prepareUIAndShow(mUpdateLink, localFileName);
		else {
			Intent intent = new Intent();
			// Receivers of this action get "receive_extra" to select the update case, plus the
			// download link and local file name under the two key extras.
			intent.setAction("com.chinabrowser.otheractivity");
			intent.putExtra("receive_extra", "receive_extra_update_app");
			intent.putExtra("receive_key_downloadlink", mUpdateLink);
			intent.putExtra("receive_key_downloadname", localFileName);
			mContext.sendBroadcast(intent);
		}
	}
}
