// Stand-in for ShareSDK's QQ platform (sharing/sign-in service, not available here): its name and share parameters.
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ {

	public static final String NAME = "QQ";

	public static class ShareParams extends Platform.ShareParams {
	}
}
