/*
 * Decodes an image resource directly into a compact bitmap and wraps it in a BitmapDrawable,
 * falling back to the normal drawable loader.
 */
package com.valrodex.wukong.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * 资源读取
 */
public class ResUtils {

	/**
	 * 省内存地(RGB_565，不按密度放大)读取大图资源；不是位图的资源按普通 Drawable 读取
	 */
	@SuppressWarnings("deprecation")
	public static Drawable getBitmapFromRes(Context context, int resId) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888 but drops alpha. Reading the raw
		// stream skips density scaling, so a 1080-pixel image stays 1080 on any screen.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = null;
		try {
			InputStream in = context.getResources().openRawResource(resId);
			bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (bitmap == null) {
			return context.getResources().getDrawable(resId);
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}
}
