package com.valrodex.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;

import com.valrodex.wukong.utils.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Helpers of the older screens that the current CommonUtil has in another shape or not at all.
 */
public class Common {

	/**
	 * Weibo-style length: two Latin characters count as one word, any other character as one.
	 */
	public static int wordCount(String text) {
		int half = 0;
		int full = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) < 128) {
				half++;
			} else {
				full++;
			}
		}
		return full + (half + 1) / 2;
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static String sharePicName() {
		return CommonUtil.createSavePicName(".jpg");
	}

	public static String formatTime() {
		return CommonUtil.getDateByFormat(System.currentTimeMillis(), "yyyy-MM-dd HH:mm");
	}

	/**
	 * The view at its own size; null when it has none yet.
	 */
	public static Bitmap takeScreenShot(View view) {
		return CommonUtil.takeScreenShot(view, false, -1, -1);
	}

	/**
	 * Writes the bitmap as JPEG to the file; null when it can't be written.
	 */
	public static File bitmap2Byte2File(File file, Bitmap bitmap) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			return file;
		} catch (Exception e) {
			return null;
		}
	}
}
