/*
 * Restores the saved login when the service is created, then stops itself once the result has been
 * handled. initLoginState parses the stored JSON and calls goToDelay, which either schedules a
 * login or just stops the service. When offline, login waits 20 seconds and opens LoginActivity.
 * Otherwise it posts to the QQ-login or normal login endpoint and stores the returned city list,
 * volunteer list, token and user data in Appdata.
 */
package com.dornevel.service.jz;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.dornevel.app.jz.LoginActivity;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.unity.jz.Helper;
import com.dornevel.unity.jz.HttpUtilService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginService extends Service {
	private Map<String, String> m_data;
	private String m_strUser = null;
	private String m_token = null;
	private String m_openid =null;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		m_data = Appdata.getInstance().ReadSharedPreferences(false);
		initLoginState();
	}

	void initLoginState() {
		try {
			String data = m_data.get("data");
			if (data != null && data.length() > 0) {
				JSONObject obj = new JSONObject(data);
				// A missing key throws JSONException, which is caught below and still triggers a
				// login with an empty token.
				String token = obj.getString("token");
				m_strUser = obj.getJSONObject("userdata").getString("email");
				m_openid = obj.getJSONObject("userdata").getString("openid");
				// It logs in when the token is longer than 10 characters or an openid exists. For
				// example, token "abc" with an empty openid calls goToDelay("abc", false), which
				// stops the service after 1000 ms.
				if ((token != null && token.length() > 10)
						|| (m_openid!= null && m_openid.length() > 0)) {
					goToDelay(token, true);
				} else {
					goToDelay(token, false);
				}

			} else {
				// Even with no stored data, a login is attempted with an empty token.
				goToDelay("", true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			goToDelay("", true);
		}
	}

	public void goToDelay(final String token, final boolean login) {
		// The Handler is bound to the calling thread's looper, the main thread when called from
		// onCreate. A login runs after 10 ms; a stop happens after 1000 ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!login) {
					stopSelf();
				} else {
					login(token);
				}
			}
		}, login ? 10 : 1000);
	}

	public void login(String token) {
		if (!Helper.isNetworkAvailable(this)) {
			m_token = token;
			// After 20 seconds this opens LoginActivity whether or not the network has come back,
			// prefilling the stored email when there is one.
			new Handler().postDelayed(
					new Runnable() {
						@Override
						public void run() {
							Intent login = new Intent(LoginService.this,
									LoginActivity.class);
							if (m_strUser != null) {
								login.putExtra("emial", m_strUser);
							}
							Toast.makeText(LoginService.this, "您的网络连接已中断",
									Toast.LENGTH_LONG).show();
							login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(login);
							stopSelf();
						}
					}, 20000);
			Toast.makeText(LoginService.this, "您的网络正在连接中...",
					Toast.LENGTH_LONG).show();
		} else {
			String url;
			HttpUtilService httpService = new HttpUtilService(token);
			Map<String, String> params = new HashMap<String, String>();
			// Besides empty values, it rejects the literal text "null", which a JSON null can turn
			// into when read as a string.
			if(m_openid!= null && m_openid.length()>0 && (!m_openid.equals("null")) ){
				params.put("open_id", m_openid);
				url = "/api/login_by_qq/";
			}else {
				url = "/api/login/";
			}
			httpService.AsynPost(new HttpUtilService.CallbackListener() {
				@Override
				public void callback(String result) {
					try {
						JSONObject obj = new JSONObject(result);
						// The city and volunteer lists are stored whenever they are present, even
						// when the login itself fails.
						if (obj.has("citylist")) {
							Log.i("obj.has()", obj.getString("citylist"));
							Appdata.getInstance().StoreCityList(
									obj.getJSONArray("citylist"));
						}
						if (obj.has("volunteer")) {
							Log.i("obj.has()", obj.getString("volunteer"));
							Appdata.getInstance().storeVolunteerList(
									obj.getJSONArray("volunteer"));
						}
						// A code of 1 means success and saves the new token and user data; any
						// other code clears the stored data.
						if (obj.getInt("code") == 1) {
							Appdata.getInstance().setToken(
									obj.getString("token"));
							Appdata.getInstance().setUserData(
									obj.getJSONObject("userdata"));
						} else {
							Appdata.getInstance().clearData();
						}
					} catch (JSONException e) {
					} finally {
						// The service stops even when the response cannot be parsed.
						stopSelf();
					}
				}
			}, url, params);
		}

	}

	@Override
	public void onDestroy() {
		Log.i("loginservice", "ondestroy");
		super.onDestroy();
	}
}
