package com.dornevel.host;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dornevel.appData.jz.Appdata;

import stubserver.StubServer;

/** Base of the app's tests: the server replacement is up, and replies are awaited on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void startServer() throws Exception {
		StubServer.start();
	}

	/** Signs a seeded user in and keeps the session as LoginActivity does with the reply of /api/login/. */
	public static JSONObject signIn(String email, String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.app.example/api/login/").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("user_name=" + URLEncoder.encode(email, "UTF-8") + "&user_pwd=" + password).getBytes("UTF-8"));
		InputStream in = c.getInputStream();
		String result = new String(in.readAllBytes(), "UTF-8");
		JSONObject obj = new JSONObject(result);
		Appdata.getInstance().WriteSharedPreferences(email, result);
		Appdata.getInstance().setToken(obj.getString("token"));
		Appdata.getInstance().setUserData(obj.getJSONObject("userdata"));
		return obj;
	}

	/** Runs the main looper until the condition holds: the HTTP replies come from other threads. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
