// Stand-in for the Weibo Android SDK's WeiboAuthListener (Weibo sign-in service, not available here): authorization callbacks.
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {

	void onComplete(Bundle values);

	void onError(WeiboDialogError e);

	void onCancel();

	void onWeiboException(WeiboException e);
}
