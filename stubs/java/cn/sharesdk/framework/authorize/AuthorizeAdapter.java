// Stand-in for ShareSDK's AuthorizeAdapter (sharing/sign-in service, not available here): the authorize page has no look to change.
package cn.sharesdk.framework.authorize;

public class AuthorizeAdapter {

	public void onCreate() {
	}

	public void hideShareSDKLogo() {
	}

	public void disablePopUpAnimation() {
	}
}
