package stubserver;

import static stubserver.StubServer.*;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Paths of the server replacement: see StubServer. Comments on an activity (table "comment", to_id =
 * the activity's id; a new one also counts in the activity's comment_count), shares, cash requests
 * (table "cash": account where the money goes; verify_type "0" pending, "1" paid, "2" refused; the
 * amount in yuan is taken off user.money_count, 10000 = 1 yuan), invited users (user.invite_id)
 * and reports (table "report").
 */
class CommentCashApi {
	static void register() {
		route("/api/article_get_comment", CommentCashApi::comments);
		route("/api/article_comment", CommentCashApi::comment);
		route("/api/share", CommentCashApi::share);
		route("/api/get_own_cash_list", CommentCashApi::cashList);
		route("/api/own_cash", CommentCashApi::ownCash);
		route("/api/get_user_invite_list", CommentCashApi::inviteList);
		route("/api/do_report", CommentCashApi::report);
	}

	/** The rows of a table whose key holds the value, newest (highest id) first. */
	static List<JSONObject> rows(String table, String key, String value) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject o : table(table))
			if (o.optString(key).equals(value))
				list.add(o);
		list.sort((a, b) -> b.optInt("id") - a.optInt("id"));
		return list;
	}

	static Object comments(Req r) throws Exception {
		return page(r, rows("comment", "to_id", r.get("to_id")));
	}

	static synchronized Object comment(Req r) throws Exception {
		JSONObject u = user(r);
		if (u == null)
			return reply(6);
		if (r.get("content").trim().isEmpty())
			return reply(0);
		JSONObject c = new JSONObject().put("id", nextId("comment")).put("to_id", r.get("id")).put("content", r.get("content"))
				.put("time", date(System.currentTimeMillis())).put("from_nick", u.optString("name")).put("from_id", u.optString("id"))
				.put("reply", r.get("reply"));
		table("comment").add(c);
		JSONObject act = find("activity", "id", r.get("id"));
		if (act != null)
			act.put("comment_count", String.valueOf(act.optInt("comment_count") + 1));
		return reply(1).put("data", new JSONObject().put("id", c.get("id")).put("content", c.get("content"))
				.put("time", c.get("time")).put("user_name", c.get("from_nick")));
	}

	static Object share(Req r) throws Exception {
		JSONObject u = user(r);
		table("share").add(new JSONObject().put("id", r.get("id")).put("title", r.get("title")).put("uid", u == null ? "" : u.optString("id")));
		return reply(1);
	}

	static Object cashList(Req r) throws Exception {
		JSONObject u = user(r);
		if (u == null)
			return reply(6);
		return page(r, rows("cash", "uid", u.optString("id"))).put("money_count", u.optString("money_count"));
	}

	static synchronized Object ownCash(Req r) throws Exception {
		JSONObject u = user(r);
		if (u == null)
			return reply(6);
		for (JSONObject c : rows("cash", "uid", u.optString("id")))
			if (c.optString("verify_type").equals("0"))
				return reply(14);
		int count = r.getInt("count_apply", 0);
		long money = Long.parseLong(u.optString("money_count", "0"));
		if (count <= 0 || money < count * 10000L)
			return reply(13);
		u.put("money_count", String.valueOf(money - count * 10000L));
		table("cash").add(new JSONObject().put("id", nextId("cash")).put("uid", u.optString("id")).put("from_nick", r.get("content"))
				.put("account", r.get("account")).put("verify_count", String.valueOf(count)).put("verify_type", "0").put("time", date(System.currentTimeMillis())));
		return reply(1);
	}

	static Object inviteList(Req r) throws Exception {
		JSONObject u = user(r);
		if (u == null)
			return reply(6);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject o : rows("user", "invite_id", u.optString("id")))
			list.add(new JSONObject().put("name", o.optString("name"))
					.put("total_money_count", o.optString("total_money_count", o.optString("money_count"))));
		return page(r, list).put("totalcount", String.valueOf(list.size()));
	}

	static synchronized Object report(Req r) throws Exception {
		JSONObject u = user(r);
		if (u == null)
			return reply(6);
		for (JSONObject o : rows("report", "uid", u.optString("id")))
			if (o.optString("to_id").equals(r.get("to_id")))
				return reply(11);
		table("report").add(new JSONObject().put("id", nextId("report")).put("uid", u.optString("id")).put("to_id", r.get("to_id"))
				.put("to_nick", r.get("to_nick")).put("action_type", r.get("action_type")).put("content", r.get("content")));
		return reply(1);
	}
}
