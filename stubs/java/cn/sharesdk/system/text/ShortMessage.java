// Stand-in for ShareSDK's ShortMessage platform (sharing/sign-in service, not available here): its name and share parameters.
package cn.sharesdk.system.text;

import cn.sharesdk.framework.Platform;

public class ShortMessage {

	public static final String NAME = "ShortMessage";

	public static class ShareParams extends Platform.ShareParams {
	}
}
