// Stand-in for ShareSDK's AuthorizeAdapter (sharing/sign-in service, not available here): the base of the app's
// authorize-page adapter, created as a sign-in starts. The stand-in shows no authorize page, so its look calls change nothing.
package cn.sharesdk.framework.authorize;

public class AuthorizeAdapter {

	public void onCreate() {
	}

	public void hideShareSDKLogo() {
	}

	public void disablePopUpAnimation() {
	}
}
