/*
 * A bottom-anchored, full-width dialog that closes on an outside tap. Every button in BUTTON_IDS
 * goes to onClick, which passes the view on to the caller's listener, so the caller tells buttons
 * apart by id or tag. A share picture path set by the caller wins over a fresh screenshot file.
 */
package com.valrodex.wukong.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.valrodex.wukong.R;
import com.valrodex.wukong.controllers.Controller;

import java.io.File;

/**
 * 分享方式对话框：分享按钮(标签 "0"~"7" 为分享方式)和取消按钮的点击都交给监听器，然后关闭。
 * 未设置图片路径时，分享图片取当前截图(Controller 的 graffitiBg)。
 */
public class DialogShare extends Dialog implements View.OnClickListener {

	public interface OnEventTouchListener {
		void onClick(View view);
	}

	/**
	 * Each id must exist in the dialog_share layout, because the constructor attaches this dialog
	 * as listener to every one.
	 */
	private static final int[] BUTTON_IDS = { R.id.btn_share_0, R.id.btn_share_1, R.id.btn_share_2,
			R.id.btn_share_3, R.id.btn_share_4, R.id.btn_share_5, R.id.btn_share_6, R.id.btn_share_7,
			R.id.btn_share_cancel };

	private OnEventTouchListener mListener;
	private String mSharePicPath;

	public DialogShare(Context context, int theme, OnEventTouchListener listener) {
		super(context, theme);
		mListener = listener;
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_share, null);
		for (int id : BUTTON_IDS) {
			view.findViewById(id).setOnClickListener(this);
		}
		setContentView(view);
		Window window = getWindow();
		window.setWindowAnimations(R.style.StyleBottomMenu);
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setCanceledOnTouchOutside(true);
	}

	@Override
	public void onClick(View v) {
		// The listener runs before dismiss, so the dialog is still showing while it acts; cancel
		// takes the same path.
		mListener.onClick(v);
		dismiss();
	}

	public void setSharePicPath(String path) {
		mSharePicPath = path;
	}

	public String getSharePicPath() {
		if (mSharePicPath != null) {
			return mSharePicPath;
		}
		// Each call without a set path rewrites share_screenshot.jpg in the picture directory.
		// Null comes back when there is no screenshot or the write fails.
		Bitmap screen = Controller.getInstance().getGraffitiBg();
		File file = screen == null ? null : FileUtils.bitmap2Byte2File("share_screenshot.jpg", screen);
		return file == null ? null : file.getAbsolutePath();
	}
}
