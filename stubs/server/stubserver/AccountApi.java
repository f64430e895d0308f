package stubserver;

import static stubserver.StubServer.*;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Accounts and sessions of the server replacement: see StubServer. */
class AccountApi {
	static final String[] PROFILE = { "school", "major", "email", "phone", "signature", "real_name", "uid", "sex" };
	static final Map<String, byte[]> avatars = new HashMap<String, byte[]>();

	static void register() {
		route("/api/login", AccountApi::login);
		route("/api/login_by_qq", AccountApi::loginByQQ);
		route("/api/sign_up", AccountApi::signUp);
		route("/api/bind_mail", AccountApi::bindMail);
		route("/api/set_user_password", AccountApi::setPassword);
		route("/api/set_user_private_info", AccountApi::setPrivateInfo);
		route("/api/bind_invite_id", AccountApi::bindInviteId);
		route("/api/feedback", AccountApi::feedback);
		route("/api/set_user_avatar", AccountApi::setAvatar);
		route("/userdata/avatar/*", r -> {
			byte[] b = avatars.get(r.path.replaceAll(".*/|\\.jpg$", ""));
			return b == null ? null : new Raw(b, "image/jpeg");
		});
		route("/api/doMakeJob/*", AccountApi::makeJob);
	}

	/** Signs in by user_name and user_pwd (9 when they don't match), or, with no credentials, by the token sent (6 without one). */
	static Object login(Req r) throws Exception {
		if (!r.params.containsKey("user_name"))
			return session(user(r), 6);
		JSONObject u = find("user", "email", r.get("user_name"));
		if (u != null && !u.optString("password").equals(r.get("user_pwd")))
			u = null;
		return session(u, 9);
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

	/** A new email account (8 when the email exists); the volunteer picked, if a user, is its inviter. */
	static Object signUp(Req r) throws Exception {
		String email = r.get("email").trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || r.get("password").isEmpty())
			return session(null, 3);
		if (find("user", "email", email) != null)
			return session(null, 8);
		JSONObject u = newUser(email).put("password", r.get("password"));
		String inviter = find("user", "id", r.get("volunteer")) != null ? r.get("volunteer") : r.get("invite_id");
		if (find("user", "id", inviter) != null)
			u.put("invite_id", inviter);
		return session(u, 1);
	}

	/** Gives the signed-in (QQ) account an email (8 when another account has it) and the inviter picked. */
	static Object bindMail(Req r) throws Exception {
		JSONObject u = user(r);
		String email = r.get("email").trim();
		if (u == null)
			return session(null, 6);
		JSONObject owner = find("user", "email", email);
		if (owner != null && owner != u)
			return session(null, 8);
		if (!email.contains("@"))
			return session(null, 3);
		u.put("email", email);
		if (u.optString("invite_id").equals("-1") && find("user", "id", r.get("invite_id")) != null && !r.get("invite_id").equals(u.optString("id")))
			u.put("invite_id", r.get("invite_id"));
		return session(u, 1);
	}

	static Object setPassword(Req r) throws Exception {
		JSONObject u = user(r);
		if (u == null || r.get("password").isEmpty())
			return session(null, u == null ? 6 : 3);
		u.put("password", r.get("password"));
		return session(u, 1);
	}

	/** Sets only the profile fields sent. */
	static Object setPrivateInfo(Req r) throws Exception {
		JSONObject u = user(r);
		if (u == null)
			return reply(6);
		for (String k : PROFILE)
			if (r.params.containsKey(k))
				u.put(k, r.get(k));
		return reply(1);
	}

	/** 17 when no user has the id; the own id is refused (3) and an inviter is bound once (7). */
	static Object bindInviteId(Req r) throws Exception {
		JSONObject u = user(r);
		if (u == null)
			return reply(6);
		if (r.get("id").equals(u.optString("id")))
			return reply(3);
		if (!u.optString("invite_id", "-1").equals("-1"))
			return reply(7);
		if (find("user", "id", r.get("id")) == null)
			return reply(17);
		u.put("invite_id", r.get("id"));
		return reply(1);
	}

	static Object feedback(Req r) throws Exception {
		if (r.get("content").trim().isEmpty())
			return reply(3);
		JSONObject u = user(r);
		table("feedback").add(new JSONObject().put("id", nextId("feedback")).put("user_id", u == null ? "" : u.optString("id"))
				.put("email", r.get("email")).put("content", r.get("content")).put("time", date(System.currentTimeMillis())));
		return reply(1);
	}

	/** Multipart token and avatar (JPEG); the image is then served at the user's image_big. */
	static Object setAvatar(Req r) throws Exception {
		JSONObject u = user(r);
		if (u == null)
			return reply(6);
		byte[] img = r.files.get("avatar");
		if (img == null || img.length == 0)
			return reply(3);
		avatars.put(u.optString("id"), img);
		u.put("image_big", "/userdata/avatar/" + u.optString("id") + ".jpg");
		return reply(1);
	}

	/** The "release a job" web form of the user of the token in the path; posting it adds the job. */
	static Object makeJob(Req r) throws Exception {
		JSONObject u = find("user", "token", r.path.substring(r.path.lastIndexOf('/') + 1));
		if (u == null)
			return page("请先登录后再发布兼职。");
		if (r.method.equals("POST")) {
			if (r.get("title").trim().isEmpty() || r.get("content").trim().isEmpty())
				return page("标题和内容不能为空。<a href=\"" + r.path + "\">返回</a>");
			long now = System.currentTimeMillis();
			JSONObject job = new JSONObject().put("id", nextId("job")).put("user_id", u.optString("id")).put("modify_time", date(now))
					.put("end", date(now + Math.max(1, r.getInt("days", 7)) * 86400000L)).put("look_count", "0").put("is_com_co", "0")
					.put("email", u.optString("email"));
			for (String k : new String[] { "title", "category", "city", "tag", "content", "place", "contactor", "qq", "images" })
				job.put(k, r.get(k).trim());
			table("job").add(job);
			return page("发布成功！");
		}
		StringBuilder city = new StringBuilder();
		for (JSONObject c : table("city"))
			city.append("<option value=\"").append(c.optString("code")).append("\">").append(c.optString("name")).append("</option>");
		return page("<form method=\"post\" action=\"" + r.path + "\">标题<input name=\"title\"><br>类别<input name=\"category\"><br>城市<select name=\"city\">" + city
				+ "</select><br>薪酬<input name=\"tag\"><br>地点<input name=\"place\"><br>联系人<input name=\"contactor\"><br>电话<input name=\"images\"><br>QQ<input name=\"qq\"><br>"
				+ "有效天数<input name=\"days\" value=\"7\"><br>内容<textarea name=\"content\"></textarea><br><input type=\"submit\" value=\"发布\"></form>");
	}

	static String page(String body) {
		return "<html><head><meta charset=\"utf-8\"><title>发布兼职</title></head><body>" + body + "</body></html>";
	}

	static synchronized JSONObject newUser(String email) throws Exception {
		JSONObject u = new JSONObject().put("id", nextId("user")).put("email", email).put("password", "")
				.put("name", "").put("sex", "0").put("invite_id", "-1").put("openid", "").put("verify", "0")
				.put("duty_open", "1").put("money_count", "0").put("image_big", "");
		table("user").add(u);
		return u;
	}

	/**
	 * A session reply: code 1 with the user's data and token (a user keeps the token it has, so a
	 * saved session stays valid), else the code given; and the city and volunteer lists, whatever
	 * the code.
	 */
	static JSONObject session(JSONObject u, int code) throws Exception {
		JSONObject out = reply(u == null ? code : 1).put("citylist", new JSONArray(table("city"))).put("volunteer", new JSONArray(table("volunteer")));
		if (u != null) {
			if (u.optString("token").isEmpty())
				u.put("token", UUID.randomUUID().toString().replace("-", ""));
			JSONObject data = new JSONObject(u.toString());
			data.remove("password");
			data.remove("token");
			out.put("token", u.getString("token")).put("userdata", data).put("data", "false");
		}
		return out;
	}
}
