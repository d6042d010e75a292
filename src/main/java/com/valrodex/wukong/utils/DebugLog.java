/*
 * Release builds, where BuildConfig.DEBUG is false, drop every message silently.
 */
package com.valrodex.wukong.utils;

import android.util.Log;

import com.valrodex.wukong.BuildConfig;

/**
 * 只在调试版输出的日志
 */
public class DebugLog {

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, msg);
		}
	}
}
