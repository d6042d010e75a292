/*
 * Thin helpers over CommonUtil: isEmpty counts whitespace-only strings as empty, and copyString's
 * 2000 ms request yields the short toast.
 */
package com.valrodex.wukong.utils;

import android.content.Context;

import com.valrodex.wukong.R;

/**
 * 字符串工具
 */
public class StringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() <= 0;
	}

	/**
	 * 复制到剪贴板并提示
	 */
	public static void copyString(Context context, String str) {
		CommonUtil.clipboardCopy(context, str);
		CommonUtil.showToast(context, R.string.toast_msg_content_copy_already, 2000);
	}

	public static String getMD5Str(String str) {
		return CommonUtil.getMD5Str(str);
	}
}
