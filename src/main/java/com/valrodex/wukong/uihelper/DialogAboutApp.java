/*
 * A top-anchored about dialog that shows the app version and offers two actions: sending a
 * feedback mail and sharing the app along with an image. The view is built once in the
 * constructor, and prepareUIAndShow only shows it. Each action starts an external activity through
 * the stored context and then closes the dialog.
 */
package com.valrodex.wukong.uihelper;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrodex.wukong.R;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.FileUtils;

import java.io.IOException;

/**
 * 设置里关于
 * 
 */
public class DialogAboutApp extends Dialog implements View.OnClickListener {
	private Context mContext;
	private View mView;

	public DialogAboutApp(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
		buildComponents();
	}

	private void buildComponents() {
		mView = LayoutInflater.from(mContext).inflate(
				R.layout.activity_setting_about, null);

		((TextView) mView.findViewById(R.id.preference_aboutapp_feedback))
				.setOnClickListener(this);
		((TextView) mView.findViewById(R.id.preference_aboutapp_shareto))
				.setOnClickListener(this);
		// The version line is the localized label, then four spaces, then the installed version
		// name.
		String versionName = mContext
				.getString(R.string.preference_about_versionname)
				+ "    " + CommonUtil.getApplicationVersionName(mContext);
		((TextView) mView.findViewById(R.id.preference_aboutapp_version))
				.setText(versionName);

		int displayW = Controller.getInstance().getWindowW();
		int displayH = Controller.getInstance().getWindowH();
		// The width is the shorter window side, so a 1080x1920 window gives a 1080-wide dialog in
		// either orientation.
		int menuWidth = displayW > displayH ? displayH : displayW;
		setContentView(mView, new LinearLayout.LayoutParams(menuWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

		Window window = getWindow();
		window.setWindowAnimations(R.style.StyleTopMenu); // 添加动画
		window.setGravity(Gravity.TOP);

		mView.setFocusableInTouchMode(true);
		setCanceledOnTouchOutside(true);
	}

	public void prepareUIAndShow() {
		show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.preference_aboutapp_feedback: {
			// ACTION_SENDTO with a mailto URI targets mail apps; the subject ends with the current
			// date formatted as yyyy.MM.dd.
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:feedback@mail.example"));
			intent.putExtra(Intent.EXTRA_SUBJECT, "中华浏览器Android   "
					+ CommonUtil.getDateByFormat(System.currentTimeMillis(),
							"yyyy.MM.dd"));
			intent.putExtra(Intent.EXTRA_TEXT, "");
			mContext.startActivity(intent);
		}
			break;
		case R.id.preference_aboutapp_shareto:
			shareBrowser();
			break;
		default:
			break;
		}
		// This runs after every click, including the default case, so the dialog closes once an
		// action has been started.
		dismiss();
	}

	/** 发送给朋友 */
	private void shareBrowser() {
		// The bundled PNG asset is turned into a file through FileUtils.inputStream2File so that a
		// file URI can go out as EXTRA_STREAM, next to the subject and the share text.
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		Uri outputFileUri = null;
		try {
			outputFileUri = Uri.fromFile(FileUtils.inputStream2File(mContext.getAssets().open("shareto_someone.png"), "shareto"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.app_name));
		shareIntent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.preference_sharecontent));
		shareIntent.putExtra(Intent.EXTRA_STREAM, outputFileUri);
		mContext.startActivity(shareIntent);
	}
}
