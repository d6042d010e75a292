/*
 * Lets the user pick the web-page font size from four radio buttons in a bottom dialog. The
 * constructor checks the button matching the size saved under "browserFontSize", then sizes and
 * places the window. onClick saves the chosen size under the same key and asks MainActivity to
 * apply it. It closes the dialog only when the last prepareUIAndShow call asked for that.
 */
package com.valrodex.wukong.uihelper;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.utils.ShareReferencesUtil;

/**
 * @Title 网页字体大小设置框
 * 
 */
public class DialogFontSize extends Dialog implements View.OnClickListener {

	private View mView;
	private RadioButton mSmaller;
	private RadioButton mNormal;
	private RadioButton mLarger;
	private RadioButton mLargest;
	// 调用者
	private MainActivity mActivity;
	/**
	 * Whether a pick closes the dialog. It is false until prepareUIAndShow sets it, and it keeps
	 * its value between showings.
	 */
	private boolean mCancel;

	/**
	 * 
	 * @param context
	 * @param theme
	 */
	public DialogFontSize(Context context, int theme) {
		super(context, theme);
		if (mActivity == null) {
			// The cast requires a MainActivity context, which supplies windowW, windowH and
			// responseFontSizeSetting.
			mActivity = (MainActivity) context;
		}
		setCanceledOnTouchOutside(true);
		mView = LayoutInflater.from(context).inflate(
				R.layout.dialog_fontsize_setting, null);
		mSmaller = (RadioButton) mView.findViewById(R.id.dialog_fontsize_smaller);
		mNormal = (RadioButton) mView.findViewById(R.id.dialog_fontsize_normal);
		mLarger = (RadioButton) mView.findViewById(R.id.dialog_fontsize_larger);
		mLargest = (RadioButton) mView.findViewById(R.id.dialog_fontsize_largest);
		mSmaller.setOnClickListener(this);
		mNormal.setOnClickListener(this);
		mLarger.setOnClickListener(this);
		mLargest.setOnClickListener(this);
		// The saved size is read only here, at construction, so the checked button shows the value
		// from when this instance was built. An unknown value checks no button.
		int check = Controller.getInstance().getBrowerSPF().getFontSize("browserFontSize");
		switch (check) {
		case ShareReferencesUtil.FONTSIZE_SMALLER:
			mSmaller.setChecked(true);
			break;
		case ShareReferencesUtil.FONTSIZE_NORMAL:
			mNormal.setChecked(true);
			break;
		case ShareReferencesUtil.FONTSIZE_LARGER:
			mLarger.setChecked(true);
			break;
		case ShareReferencesUtil.FONTSIZE_LARGEST:
			mLargest.setChecked(true);
			break;
		default:
			break;
		}
		// 设置菜单对话框的宽度
		int dialogWidth = 0;
		int displayW = mActivity.windowW;
		int displayH = mActivity.windowH;
		// The dialog width is the shorter window side, for example 800 for an 800x1280 or a
		// 1280x800 window.
		if (displayW > displayH) {
			dialogWidth = displayH;
		} else {
			dialogWidth = displayW;
		}
		setContentView(mView, new LinearLayout.LayoutParams(dialogWidth,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		Window dialogWindow = getWindow();
		dialogWindow.setWindowAnimations(R.style.StyleBottomMenu);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		lp.x = 0; // 新位置X坐标
		lp.y = displayH; // 新位置Y坐标
		onWindowAttributesChanged(lp);
		setCanceledOnTouchOutside(true);
		mView.setFocusableInTouchMode(true); // 如果没有 监听不到back事件
	}

	// 显示对话框，cancel 表示选择后是否关闭
	public void prepareUIAndShow(boolean cancel) {
		mCancel = cancel;
		show();
	}

	@Override
	public void onClick(View v) {
		// Starts at normal, so the normal button, which has no case, and any other id save
		// FONTSIZE_NORMAL.
		int value = ShareReferencesUtil.FONTSIZE_NORMAL;
		switch (v.getId()) {
		case R.id.dialog_fontsize_smaller:
			value = ShareReferencesUtil.FONTSIZE_SMALLER;
			break;
		case R.id.dialog_fontsize_larger:
			value = ShareReferencesUtil.FONTSIZE_LARGER;
			break;
		case R.id.dialog_fontsize_largest:
			value = ShareReferencesUtil.FONTSIZE_LARGEST;
			break;
		default:
			break;
		}
		Controller.getInstance().getBrowerSPF().saveShareRefInt("browserFontSize", value);
		mActivity.responseFontSizeSetting();
		// With cancel false the dialog stays open, so several sizes can be tried in a row.
		if (mCancel) {
			dismiss();
		}
	}

}
