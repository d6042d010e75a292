// Stand-in for JPush's JPushInterface (push service, not available here): no messages arrive; tags are reported as set.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {

	public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
		callback.gotResult(0, alias, tags);
	}

	public static void resumePush(Context context) {
	}

	public static void stopPush(Context context) {
	}
}
