// Stand-in for the Weibo Android SDK's Oauth2AccessToken (Weibo sign-in service, not available here): a token and its expiry.
package com.weibo.sdk.android;

public class Oauth2AccessToken {

	private final String token;
	private long expiresTime;

	public Oauth2AccessToken(String accessToken, String expiresIn) {
		token = accessToken;
		if (expiresIn != null && !expiresIn.equals("0")) {
			expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		}
	}

	public boolean isSessionValid() {
		return token != null && token.length() > 0
				&& (expiresTime == 0 || System.currentTimeMillis() < expiresTime);
	}

	public String getRefreshToken() {
		return "";
	}

	public long getExpiresTime() {
		return expiresTime;
	}
}
