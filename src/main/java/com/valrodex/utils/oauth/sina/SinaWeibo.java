package com.valrodex.utils.oauth.sina;

/**
 * The app's Weibo client settings (app key, redirect url, scope) for sign-in.
 */
public class SinaWeibo {
	private static SinaWeibo mInstance;

	public static synchronized SinaWeibo getInstance(String appKey, String redirectUrl, String scope) {
		if (mInstance == null) {
			mInstance = new SinaWeibo();
		}
		return mInstance;
	}
}
