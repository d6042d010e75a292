/*
 * Shows a bottom-anchored dialog offering two ways to add a skin and reports the choice back to
 * the hosting ThemeActivity. The constructor inflates the layout, sizes the content to the shorter
 * screen side and positions the window, and prepareUIAndShow only shows it. onClick calls
 * choiceMethod(true) for the photo button, but only while external storage is mounted, and
 * choiceMethod(false) for the other button, dismissing after either call.
 */
package com.valrodex.wukong.uihelper;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valrodex.wukong.R;
import com.valrodex.wukong.ThemeActivity;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.FileUtils;

public class DialogSkinChoiceMethod extends Dialog implements View.OnClickListener {
	private View			mView;
	private Button			mMethodPhoto, mMethodChoice;

	private ThemeActivity	mActivity;

	public DialogSkinChoiceMethod(Context context, int theme) {
		super(context, theme);
		// The context must be a ThemeActivity, or this cast throws a ClassCastException.
		if (mActivity == null)
			mActivity = (ThemeActivity) context;
		buildComponents();
	}

	private void buildComponents() {
		mView = LayoutInflater.from(mActivity).inflate(R.layout.theme_addskin_choice_method, null);
		mMethodPhoto = (Button) mView.findViewById(R.id.addskin_bt_photo);
		mMethodChoice = (Button) mView.findViewById(R.id.addskin_bt_choice);
		mMethodPhoto.setOnClickListener(this);
		mMethodChoice.setOnClickListener(this);
		int displayW = Controller.getInstance().getWindowW();
		int displayH = Controller.getInstance().getWindowH();
		// The width is the shorter screen side, so in landscape at 1920x1080 the dialog is 1080
		// wide, the same as in portrait.
		int menuWidth = displayW;
		if (displayW > displayH)
			menuWidth = displayH;
		setContentView(mView, new LinearLayout.LayoutParams(menuWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

		// 设置window属性
		Window window = getWindow();
		window.setWindowAnimations(R.style.StyleBottomMenu);
		WindowManager.LayoutParams wl = window.getAttributes();

		wl.x = 0; // x小于0左移，大于0右移
		wl.y = displayH; // y小于0上移，大于0下移
		onWindowAttributesChanged(wl);
		setCanceledOnTouchOutside(true);
		mView.setFocusableInTouchMode(true);
	}

	public void prepareUIAndShow() {
		show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addskin_bt_photo:
			// When storage is not mounted, the dialog stays open and a toast shows for 2500 ms.
			if (FileUtils.isSDCardMounting()) {
				mActivity.choiceMethod(true);
				dismiss();
			} else
				CommonUtil.showToast(mActivity, R.string.toast_sdcark_not_mounting, 2500);
			break;
		case R.id.addskin_bt_choice:
			mActivity.choiceMethod(false);
			dismiss();
			break;
		default:
			break;
		}
	}
}
