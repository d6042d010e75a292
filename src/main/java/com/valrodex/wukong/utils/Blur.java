/*
 * Works on a mutable ARGB_8888 copy's pixel array. It blurs rows from pix into tmp, then columns
 * from tmp back into pix, three times over, and finally writes pix back. Alpha and each colour
 * channel are averaged separately.
 */
package com.valrodex.wukong.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 模糊处理：三次横竖方向的盒式模糊，近似高斯模糊。返回新位图，原图不变。
 */
public class Blur {

	public static Bitmap fastblur(Context context, Bitmap src, int radius) {
		Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
		// The window half-width is half the radius, rounded down: radius 10 gives r = 5, an
		// 11-pixel window, while radius 0 or 1 returns the unblurred copy.
		int r = radius / 2;
		if (r < 1) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		int[] tmp = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < 3; pass++) {
			boxBlur(pix, tmp, w, h, r, true);
			boxBlur(tmp, pix, w, h, r, false);
		}
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * 每行(horizontal)或每列的滑动平均，边缘像素重复
	 */
	private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
		int lines = horizontal ? h : w;
		int len = horizontal ? w : h;
		int step = horizontal ? 1 : w;
		int div = r + r + 1;
		for (int l = 0; l < lines; l++) {
			int start = horizontal ? l * w : l;
			int sa = 0, sr = 0, sg = 0, sb = 0;
			for (int i = -r; i <= r; i++) {
				int p = in[start + Math.max(0, Math.min(i, len - 1)) * step];
				sa += p >>> 24;
				sr += (p >> 16) & 0xff;
				sg += (p >> 8) & 0xff;
				sb += p & 0xff;
			}
			for (int i = 0; i < len; i++) {
				out[start + i * step] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
				// Slides the window one pixel by adding the one entering at i + r + 1 and dropping
				// the one leaving at i - r, both clamped to the line, so each output costs the
				// same for any r.
				int pin = in[start + Math.min(i + r + 1, len - 1) * step];
				int pout = in[start + Math.max(i - r, 0) * step];
				sa += (pin >>> 24) - (pout >>> 24);
				sr += ((pin >> 16) & 0xff) - ((pout >> 16) & 0xff);
				sg += ((pin >> 8) & 0xff) - ((pout >> 8) & 0xff);
				sb += (pin & 0xff) - (pout & 0xff);
			}
		}
	}
}
