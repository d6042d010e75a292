package com.valrodex.utils.oauth.tencentqq.http;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a QQ API error message.
 */
public class TDebug {

	public static void msg(String msg, Context context) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
}
