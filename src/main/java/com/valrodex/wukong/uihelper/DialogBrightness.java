/*
 * A bottom dialog with a seek bar that previews and stores screen brightness separately for night
 * mode and day mode. prepareUIAndShow loads the stored value for the current mode into the bar.
 * Dragging previews each new position through ScreenBrightnessUtil, and releasing a drag saves the
 * final position under brightness_night or brightness_day. The context must be a MainActivity,
 * because its window size sets the dialog width.
 */
package com.valrodex.wukong.uihelper;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.utils.ScreenBrightnessUtil;

/**
 * 弹出的窗口调整屏幕亮度
 * 
 */
public class DialogBrightness extends Dialog implements
		SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

	private View mView;
	private MainActivity mActivity;
	private SeekBar mSeekBar;
	private int nightValue, dayValue; // 保存的夜间、日间亮度值

	public DialogBrightness(Context context, int theme) {
		super(context, theme);
		this.mActivity = (MainActivity) context;
		buildComponents();
	}

	private void buildComponents() {
		mView = LayoutInflater.from(mActivity).inflate(R.layout.brightness_layout, null);
		mSeekBar = (SeekBar) mView.findViewById(R.id.brightness_seekbar);
		// Progress runs from 0 to 90, and that raw value is what gets previewed and saved.
		mSeekBar.setMax(90); // 最大
		mSeekBar.setOnSeekBarChangeListener(this);

		// 设定宽度
		int displayW = mActivity.windowW;
		int displayH = mActivity.windowH;
		int menuWidth = displayW > displayH ? displayH : displayW;
		setContentView(mView, new LinearLayout.LayoutParams(menuWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

		// 加载Dialog弹出动画，并显示在底部
		Window window = getWindow();
		window.setWindowAnimations(R.style.StyleBottomMenu);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		// With x at 0 and y at the window height, the dialog is placed toward the bottom;
		// onWindowAttributesChanged applies the change.
		wl.y = displayH;
		onWindowAttributesChanged(wl);

		setCanceledOnTouchOutside(true); // 外面可点击取消
		mView.setFocusableInTouchMode(true);
	}

	/**
	 * While this is false, onProgressChanged skips previews. It is false for 800 ms after each
	 * prepareUIAndShow, which covers the setProgress call made there.
	 */
	private boolean enableChange = true;
	public void prepareUIAndShow() {
		// 不允许短时间连续更改
		enableChange = false;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				enableChange = true;
			}
		}, 800);

		// 先读出保存的当前值
		nightValue = Controller.getInstance().getSystemSPF().getShareRefInt("brightness_night");
		dayValue = Controller.getInstance().getSystemSPF().getShareRefInt("brightness_day");
		// The bar starts at the value saved for whichever mode is active.
		int currentValue = Controller.getInstance().getModeNight() ? nightValue : dayValue;
		mSeekBar.setProgress(currentValue);
		show(); // 显示
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean checked) {
	}

	/* 亮度更改进度条 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Progress changes made by code and by the user both arrive here; only enableChange
		// filters them, and fromUser is not checked.
		if (enableChange) {
			previewBrightness(progress);
		}
	}

	/** 预览并更改亮度 */
	private void previewBrightness(int value) {
		// 修改亮度
		ScreenBrightnessUtil.brightnessPreview(mActivity, Controller
				.getInstance().getModeNight(), value);
	}

	/** 保存亮度值到配置文件 */
	private void saveBrightnessPreference() {
		// This saves the bar's current position and mirrors it in nightValue or dayValue for the
		// active mode.
		int value = mSeekBar.getProgress();
		if (Controller.getInstance().getModeNight()) {
			nightValue = value; // 更新现在的值
			Controller.getInstance().getSystemSPF().saveShareRefInt("brightness_night", value);
		} else {
			dayValue = value;
			Controller.getInstance().getSystemSPF().saveShareRefInt("brightness_day", value);
		}
	}

	/* 监听是否手动改变了亮度 */
	private boolean isSeekTouch = false;

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		isSeekTouch = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// A save needs an earlier onStartTrackingTouch, so setProgress calls made by code never
		// write preferences.
		if (isSeekTouch) {
			saveBrightnessPreference();
			isSeekTouch = false;
		}
	}
}
