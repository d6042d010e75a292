// Stand-in for ShareSDK's PlatformDb (sharing/sign-in service, not available here): the authorization a sign-in left.
package cn.sharesdk.framework;

public class PlatformDb {

	String token;
	String userId;
	long expiresIn;
	long expiresTime;

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	public long getExpiresTime() {
		return expiresTime;
	}
}
