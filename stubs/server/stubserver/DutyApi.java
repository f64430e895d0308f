package stubserver;

import static stubserver.StubServer.*;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Duties of the server replacement (see StubServer): the duty store ("duty"), the users' joins
 * ("duty_join") with their three trials, the leaderboard, and the files a duty's url points at.
 */
class DutyApi {
	/** The leaderboard is paged by hand on the screen: its top three and seven rows a page. */
	static final int RANK_PAGE_SIZE = 10;

	static void register() {
		route("/api/get_user_no_join_duty", DutyApi::noJoin);
		route("/api/get_user_join_duty", DutyApi::joined);
		route("/api/get_duty_detail", DutyApi::detail);
		route("/api/join_duty", DutyApi::join);
		route("/api/update_join_duty", DutyApi::updateJoin);
		route("/api/update_duty_taste", DutyApi::taste);
		route("/api/get_user_top_cash_list", DutyApi::topCash);
		route("/duty/*", DutyApi::file);
	}

	/** Running duties (between start_time and end_time) that the signed-in user has not joined. */
	static Object noJoin(Req r) throws Exception {
		JSONObject u = user(r);
		String now = date(System.currentTimeMillis());
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject d : table("duty"))
			if (d.getString("start_time").compareTo(now) <= 0 && d.getString("end_time").compareTo(now) > 0
					&& (u == null || joinOf(u, d.getString("id")) == null))
				list.add(d);
		return page(r, list);
	}

	/** The user's joins, newest first, each with its duty's title, reward, picture and commit type. */
	static Object joined(Req r) throws Exception {
		JSONObject u = user(r);
		if (u == null)
			return reply(6);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject j : table("duty_join"))
			if (j.getString("uid").equals(u.getString("id")))
				list.add(0, joinRow(j));
		return page(r, list);
	}

	static Object detail(Req r) throws Exception {
		JSONObject d = find("duty", "id", r.get("id"));
		return d == null ? reply(2) : reply(1).put("data", d);
	}

	/** Joins a duty with the proof text: the join is the first trial. 12 when already joined. */
	static synchronized Object join(Req r) throws Exception {
		JSONObject u = user(r);
		if (u == null)
			return reply(6);
		JSONObject d = find("duty", "id", r.get("to_id"));
		if (d == null || r.get("content").trim().isEmpty())
			return reply(2);
		if (joinOf(u, d.getString("id")) != null)
			return reply(12);
		JSONObject j = new JSONObject().put("id", nextId("duty_join")).put("uid", u.getString("id"))
				.put("to_id", d.getString("id")).put("content", r.get("content")).put("verify_type", "0")
				.put("create_time", date(System.currentTimeMillis())).put("second_do_time", "").put("three_do_time", "");
		table("duty_join").add(j);
		JSONObject data = joinRow(j);
		String first = d.getString("first_cash_count");
		return reply(1).put("data", data.put("own_cash_count", first.equals("0") ? d.getString("cash_count") : first));
	}

	/** Replaces the proof text of one of the user's joins (id = join id). */
	static Object updateJoin(Req r) throws Exception {
		JSONObject u = user(r);
		if (u == null)
			return reply(6);
		JSONObject j = find("duty_join", "id", r.get("id"));
		if (j == null || !j.getString("uid").equals(u.getString("id")) || r.get("content").trim().isEmpty())
			return reply(2);
		j.put("content", r.get("content"));
		return reply(1);
	}

	/**
	 * Records the next trial of a join (jid): the second from day 1 to day 4 after joining, the
	 * third from day 5 to day 7 once the second is done. Any other time is refused with 7.
	 */
	static synchronized Object taste(Req r) throws Exception {
		JSONObject u = user(r);
		if (u == null)
			return reply(6);
		JSONObject j = find("duty_join", "id", r.get("jid"));
		if (j == null || !j.getString("uid").equals(u.getString("id")))
			return reply(2);
		long days = (java.time.LocalDate.now().toEpochDay()
				- java.time.LocalDate.parse(j.getString("create_time").substring(0, 10)).toEpochDay());
		String now = date(System.currentTimeMillis());
		int type;
		if (j.getString("second_do_time").isEmpty() && days >= 1 && days <= 4) {
			j.put("second_do_time", now);
			type = 2;
		} else if (!j.getString("second_do_time").isEmpty() && j.getString("three_do_time").isEmpty() && days >= 5 && days <= 7) {
			j.put("three_do_time", now);
			type = 3;
		} else {
			return reply(7);
		}
		return reply(1).put("data", new JSONObject().put("type", type).put("time", now));
	}

	/** Users by their earnings (total_money_count, else the balance money_count), highest first. */
	static Object topCash(Req r) throws Exception {
		List<JSONObject> users = new ArrayList<JSONObject>();
		for (JSONObject u : table("user"))
			users.add(new JSONObject().put("name", u.optString("name"))
					.put("total_money_count", u.optString("total_money_count", u.optString("money_count", "0"))));
		users.sort((a, b) -> Long.compare(Long.parseLong(b.optString("total_money_count")), Long.parseLong(a.optString("total_money_count"))));
		int p = Math.max(1, r.getInt("page", 1));
		return reply(1).put("data", new org.json.JSONArray(users.subList(Math.min(users.size(), (p - 1) * RANK_PAGE_SIZE),
				Math.min(users.size(), p * RANK_PAGE_SIZE))));
	}

	/** /duty/file/ID.apk: the duty's installer; /duty/page/ID: a link duty's page; /duty/pic/ID.png: its picture. */
	static Object file(Req r) throws Exception {
		String[] parts = r.path.split("/");
		if (parts.length != 4)
			return null;
		JSONObject d = find("duty", "id", parts[3].replaceAll("\\..*", ""));
		if (d == null)
			return null;
		if (parts[2].equals("file")) {
			byte[] apk = new byte[3000];
			byte[] sig = ("PK\3\4" + d.getString("brief")).getBytes(StandardCharsets.UTF_8);
			for (int i = 0; i < apk.length; i++)
				apk[i] = sig[i % sig.length];
			return new Raw(apk, "application/vnd.android.package-archive");
		} else if (parts[2].equals("page")) {
			return "<html><head><title>" + d.getString("title") + "</title></head><body><h1>" + d.getString("title")
					+ "</h1><p>" + d.getString("content") + "</p></body></html>";
		} else if (parts[2].equals("pic")) {
			return new Raw(Files.readAllBytes(Paths.get("src/main/res/drawable/duty.png")), "image/png");
		}
		return null;
	}

	static JSONObject joinOf(JSONObject u, String dutyId) throws Exception {
		for (JSONObject j : table("duty_join"))
			if (j.getString("uid").equals(u.getString("id")) && j.getString("to_id").equals(dutyId))
				return j;
		return null;
	}

	/** A join as the lists show it: the join with its duty's title, reward, picture and commit type. */
	static JSONObject joinRow(JSONObject j) throws Exception {
		JSONObject d = find("duty", "id", j.getString("to_id"));
		return new JSONObject(j.toString()).put("title", d.getString("title")).put("cash_count", d.getString("cash_count"))
				.put("d_pic_url", d.getString("pic_url")).put("commit_type", d.getString("commit_type"));
	}
}
