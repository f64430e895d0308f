package stubserver;

import static stubserver.StubServer.*;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

/** Accounts and sessions of the server replacement: see StubServer. */
class AccountApi {
	static void register() {
		route("/api/login", AccountApi::login);
		route("/api/login_by_qq", AccountApi::loginByQQ);
	}

	/** Signs in by user_name and user_pwd, or, with no credentials, by the token sent. */
	static Object login(Req r) throws Exception {
		JSONObject u;
		if (r.params.containsKey("user_name")) {
			u = find("user", "email", r.get("user_name").trim());
			if (u != null && !u.optString("password").equals(r.get("user_pwd").trim()))
				u = null;
		} else {
			u = user(r);
		}
		return session(u, u == null ? 6 : 1);
	}

	/** Signs in by the QQ openid, creating the account on first sign-in. */
	static Object loginByQQ(Req r) throws Exception {
		if (r.get("open_id").isEmpty())
			return session(null, 3);
		JSONObject u = find("user", "openid", r.get("open_id"));
		if (u == null) {
			u = newUser("");
			u.put("openid", r.get("open_id"));
		}
		return session(u, 1);
	}

	static synchronized JSONObject newUser(String email) throws Exception {
		JSONObject u = new JSONObject().put("id", nextId("user")).put("email", email).put("password", "")
				.put("name", "").put("sex", "0").put("invite_id", "-1").put("openid", "").put("verify", "0")
				.put("duty_open", "1").put("money_count", "0").put("image_big", "");
		table("user").add(u);
		return u;
	}

	/** A session reply: the user's data with a new token, and the city and volunteer lists, whatever the code. */
	static JSONObject session(JSONObject u, int code) throws Exception {
		JSONObject out = reply(code).put("citylist", new JSONArray(table("city"))).put("volunteer", new JSONArray(table("volunteer")));
		if (u != null && code == 1) {
			u.put("token", UUID.randomUUID().toString().replace("-", ""));
			JSONObject data = new JSONObject(u.toString());
			data.remove("password");
			data.remove("token");
			out.put("token", u.getString("token")).put("userdata", data).put("data", "false");
		}
		return out;
	}
}
