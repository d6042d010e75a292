package com.valrodex.utils.oauth.tencentqq;

import android.os.Bundle;

import com.valrodex.utils.oauth.tencentqq.http.Callback;

/**
 * QQ open API calls (open id, user info, picture upload). The QQ service can't be had here, so
 * each call reports a failure to its callback.
 */
public class TencentOpenAPI {

	public static void openid(String accessToken, Callback callback) {
		callback.onFail(-1, "QQ not available");
	}

	public static void userInfo(String accessToken, String appId, String openId, Callback callback) {
		callback.onFail(-1, "QQ not available");
	}

	public static void uploadPic(String accessToken, String appId, String openId, Bundle params, Callback callback) {
		callback.onFail(-1, "QQ not available");
	}
}
