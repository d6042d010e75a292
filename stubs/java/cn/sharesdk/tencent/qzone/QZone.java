// Stand-in for ShareSDK's QZone platform (sharing/sign-in service, not available here): its name and share parameters.
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

public class QZone {

	public static final String NAME = "QZone";

	public static class ShareParams extends Platform.ShareParams {
	}
}
