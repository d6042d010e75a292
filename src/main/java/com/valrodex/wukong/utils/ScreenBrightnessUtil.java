/*
 * Sets only this activity window's brightness, not the system setting. Negatives clamp to 0, so 45
 * gives 0.55 and -5 gives 0.1.
 */
package com.valrodex.wukong.utils;

import android.app.Activity;
import android.view.WindowManager;

/**
 * 当前窗口亮度。保存的亮度值为 0~90(亮度对话框的刻度)，对应窗口亮度 0.1~1.0；
 * 更大的值按 90 处理。
 */
public class ScreenBrightnessUtil {

	public static void brightnessPreview(Activity activity, boolean night, int value) {
		int v = Math.max(0, Math.min(value, 90));
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = (v + 10) / 100f;
		activity.getWindow().setAttributes(lp);
	}
}
