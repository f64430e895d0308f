package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Tencent QQ SDK (QQ sign-in), a sign-in service that no registry serves.
 * login() signs in one fixed test identity, openid "QQTESTOPENID0000000000000000001" with
 * access token "QQTESTACCESSTOKEN00000000000001", and hands the listener, on the main thread,
 * {"openid":..,"access_token":..}. requestAsync() calls no API and reports {"ret":0}.
 */
public class Tencent {
	static final String TEST_OPEN_ID = "QQTESTOPENID0000000000000000001";
	static final String TEST_ACCESS_TOKEN = "QQTESTACCESSTOKEN00000000000001";

	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private String m_openId;
	private String m_accessToken;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void login(Activity activity, String scope, final IUiListener listener) {
		m_openId = TEST_OPEN_ID;
		m_accessToken = TEST_ACCESS_TOKEN;
		final JSONObject response = new JSONObject();
		try {
			response.put("openid", m_openId);
			response.put("access_token", m_accessToken);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(response);
			}
		});
	}

	/** The stand-in starts no sign-in activity, so there is no result to take. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		return m_accessToken != null;
	}

	public String getOpenId() {
		return m_openId;
	}

	public String getAccessToken() {
		return m_accessToken;
	}

	public void requestAsync(String graphPath, Bundle params, String httpMethod, final IRequestListener listener, final Object state) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onComplete(new JSONObject().put("ret", 0), state);
				} catch (JSONException e) {
					listener.onJSONException(e, state);
				}
			}
		});
	}
}
