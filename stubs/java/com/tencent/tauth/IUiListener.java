// Stand-in for the Tencent Open SDK's IUiListener (QQ sign-in service, not available here): login callbacks.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {

	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
