// Stand-in for ShareSDK's WechatMoments platform (sharing/sign-in service, not available here): its name.
package cn.sharesdk.wechat.moments;

public class WechatMoments {

	public static final String NAME = "WechatMoments";
}
