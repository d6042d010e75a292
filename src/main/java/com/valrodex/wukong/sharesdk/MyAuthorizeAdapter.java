/*
 * On creation of the authorization page, hides the ShareSDK logo and disables the pop-up
 * animation.
 */
package com.valrodex.wukong.sharesdk;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

/**
 * 授权页面监听类。可在此监听关注等回调
 * 
 */
public class MyAuthorizeAdapter extends AuthorizeAdapter {

	@Override
	public void onCreate() {
		hideShareSDKLogo();
		disablePopUpAnimation();
	}

}
