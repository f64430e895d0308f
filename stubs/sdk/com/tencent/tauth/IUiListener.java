package com.tencent.tauth;

import org.json.JSONObject;

/** Stand-in for the Tencent QQ SDK's sign-in listener (see Tencent). */
public interface IUiListener {
	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
