/*
 * Stores a five-part token array in private shared preferences, with each element saved under the
 * fixed key at its position, and reads the values back in the same order.
 */
package com.valrodex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the signed-in third-party token: access_token, expires_in, refresh_token, openid,
 * display name (empty strings when none).
 */
public class AccessTokenKeeper {
	private static final String PREFERENCES_NAME = "wukong_oauth_token";
	private static final String[] KEYS = { "access_token", "expires_in", "refresh_token", "openid", "name" };

	public static void keepAccessToken(Context context, String[] token) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		for (int i = 0; i < KEYS.length; i++) {
			// Short arrays and null entries are stored as empty strings, e.g. a three-element
			// array leaves openid and name empty; extra entries are ignored.
			editor.putString(KEYS[i], i < token.length && token[i] != null ? token[i] : "");
		}
		// commit writes to storage before returning.
		editor.commit();
	}

	public static String[] readAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String[] token = new String[KEYS.length];
		for (int i = 0; i < KEYS.length; i++) {
			// Missing keys read as empty strings, so the result always has five non-null entries.
			token[i] = pref.getString(KEYS[i], "");
		}
		return token;
	}

	public static void clearToken(Context context) {
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
