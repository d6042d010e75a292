// Stand-in for the Weibo Android SDK's WeiboException (Weibo service, not available here): a failed call with its HTTP status.
package com.weibo.sdk.android;

public class WeiboException extends Exception {

	private final int statusCode;

	public WeiboException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
