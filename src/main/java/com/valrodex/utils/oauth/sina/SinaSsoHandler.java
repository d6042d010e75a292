package com.valrodex.utils.oauth.sina;

import android.app.Activity;
import android.content.Intent;

import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;

/**
 * Weibo single sign-on. The Weibo sign-in service can't be had here, so authorizing reports an
 * error to the listener.
 */
public class SinaSsoHandler {

	public SinaSsoHandler(Activity activity, SinaWeibo weibo) {
	}

	public void authorize(WeiboAuthListener listener) {
		listener.onError(new WeiboDialogError());
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
