// Stand-in for ShareSDK's entry class (sharing/sign-in service, not available here): hands out Platform objects by name.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}

	public static void setConnTimeout(int millis) {
	}

	public static void setReadTimeout(int millis) {
	}

	public static Platform getPlatform(String name) {
		return new Platform(name, null);
	}

	public static Platform getPlatform(Context context, String name) {
		return new Platform(name, context);
	}
}
