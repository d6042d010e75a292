package com.valrodex.utils.oauth.tencentqq;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * QQ sign-in through the browser page, whose result comes back as broadcast
 * com.tencent.auth.BROWSER. The QQ service can't be had here, so the result is an error.
 */
public class TencentOpenAPI2 {

	public static void logIn(Context context, String openId, String scope, String clientId, String target,
			String callback, Bundle params, String fromCmd) {
		context.sendBroadcast(new Intent("com.tencent.auth.BROWSER").putExtra("error", "unavailable"));
	}
}
