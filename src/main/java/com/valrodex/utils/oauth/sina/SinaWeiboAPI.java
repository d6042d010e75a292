package com.valrodex.utils.oauth.sina;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

/**
 * Weibo status upload with a picture. The Weibo service can't be had here, so an upload reports
 * an error to the listener.
 */
public class SinaWeiboAPI {

	public SinaWeiboAPI(Oauth2AccessToken token) {
	}

	public void upload(String content, String picPath, String lat, String lon, RequestListener listener) {
		listener.onError(new WeiboException("Weibo not available", 0));
	}
}
