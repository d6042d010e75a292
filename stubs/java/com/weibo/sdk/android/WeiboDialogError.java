// Stand-in for the Weibo Android SDK's WeiboDialogError (Weibo sign-in service, not available here): a failed authorization page.
package com.weibo.sdk.android;

public class WeiboDialogError {
}
