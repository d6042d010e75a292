// Stand-in for ShareSDK's TencentWeibo platform (sharing/sign-in service, not available here): its name.
package cn.sharesdk.tencent.weibo;

public class TencentWeibo {

	public static final String NAME = "TencentWeibo";
}
