package stubserver;

import static stubserver.StubServer.*;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs, the current activity, applications, ads and their logs (tables job, activity, apply, ad,
 * ad_log, job_log; shares are CommentCashApi's), and the outside search page search.yunyun.com/Search.php: see StubServer.
 */
class JobApi {
	static int s_adTurn = 0;

	static void register() {
		route("/api/get_cur_jobs", r -> withActivity(r, jobs(r, "", false)));
		route("/api/get_co_jobs", r -> withActivity(r, jobs(r, "", true)));
		route("/api/search", r -> page(r, jobs(r, r.get("tag").trim(), false)));
		route("/api/get_job_detail", JobApi::detail);
		route("/api/user_apply_job", JobApi::apply);
		route("/api/user_get_apply_job_list", JobApi::applyList);
		route("/api/get_ad_out", r -> nextAd());
		route("/api/ad_log", r -> log("ad_log", r, r.get("type")));
		route("/api/call", r -> log("job_log", r, "call"));
		route("/api/collection", r -> log("job_log", r, "collection"));
		route("/api/sendmessage", r -> log("job_log", r, "sendmessage"));
		route("/jobimg/*", r -> new Raw(Files.readAllBytes(Paths.get("src/main/res/drawable", r.path.substring(8))), "image/png"));
		route("/Search.php", JobApi::outsideSearch);
	}

	/** The jobs of the city sent (all cities when its code names none) that hold the keyword, newest first, each with its days left as "time". */
	static List<JSONObject> jobs(Req r, String keyword, boolean coOnly) throws Exception {
		String city = find("city", "code", r.get("city_code_post")) == null ? "" : r.get("city_code_post");
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject j : table("job"))
			if ((city.isEmpty() || city.equals(j.optString("city"))) && (!coOnly || "1".equals(j.optString("is_com_co")))
					&& (j.optString("category") + j.optString("title") + j.optString("content")).contains(keyword))
				out.add(row(j));
		out.sort((a, b) -> b.optString("modify_time").compareTo(a.optString("modify_time")));
		return out;
	}

	static JSONObject row(JSONObject j) throws Exception {
		long end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(j.getString("end")).getTime();
		long days = Math.round((end - System.currentTimeMillis()) / 86400000.0);
		int willnum = 0;
		for (JSONObject a : table("apply"))
			if (a.optString("job_id").equals(j.optString("id")))
				willnum++;
		return new JSONObject(j.toString()).put("time", String.valueOf(days)).put("willnum", String.valueOf(willnum));
	}

	/** The list's page with the activity running now, or false. */
	static JSONObject withActivity(Req r, List<JSONObject> list) throws Exception {
		Object activity = false;
		String now = date(System.currentTimeMillis());
		for (JSONObject a : table("activity"))
			if (a.optString("end").compareTo(now) > 0)
				activity = a;
		return page(r, list).put("activity", activity);
	}

	static JSONObject detail(Req r) throws Exception {
		JSONObject j = find("job", "id", r.get("id"));
		Object ad = table("ad").isEmpty() ? "" : nextAd();
		if (j == null)
			return reply(2).put("ad", ad);
		j.put("look_count", String.valueOf(j.optInt("look_count") + 1));
		return reply(1).put("ad", ad).put("data", row(j));
	}

	static synchronized JSONObject nextAd() {
		List<JSONObject> ads = table("ad");
		return ads.isEmpty() ? new JSONObject() : ads.get(s_adTurn++ % ads.size());
	}

	/** Applies the signed-in user for the job article_id: 6 logged out, 2 no such job, 23 already applied. */
	static synchronized JSONObject apply(Req r) throws Exception {
		JSONObject u = user(r);
		if (u == null)
			return reply(6);
		if (find("job", "id", r.get("article_id")) == null)
			return reply(2);
		for (JSONObject a : table("apply"))
			if (a.optString("user_id").equals(u.optString("id")) && a.optString("job_id").equals(r.get("article_id")))
				return reply(23);
		table("apply").add(new JSONObject().put("id", nextId("apply")).put("user_id", u.optString("id"))
				.put("job_id", r.get("article_id")).put("type", "1"));
		return reply(1);
	}

	static JSONObject applyList(Req r) throws Exception {
		JSONObject u = user(r);
		if (u == null)
			return reply(6);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject a : table("apply"))
			if (a.optString("user_id").equals(u.optString("id"))) {
				JSONObject j = find("job", "id", a.optString("job_id"));
				list.add(new JSONObject().put("id", a.optString("job_id")).put("title", j.optString("title"))
						.put("place", j.optString("place")).put("type", a.optString("type")));
			}
		return page(r, list);
	}

	static synchronized JSONObject log(String table, Req r, String action) throws Exception {
		JSONObject u = user(r);
		String day = date(System.currentTimeMillis()).substring(0, 10);
		// a duty submitted this way (duty=1) needs a session and counts once a day
		if (r.get("duty").equals("1")) {
			if (u == null)
				return reply(6);
			for (JSONObject o : table(table))
				if (o.optString("duty").equals("1") && o.optString("id").equals(r.get("id"))
						&& o.optString("user_id").equals(u.optString("id")) && o.optString("day").equals(day))
					return reply(12);
		}
		table(table).add(new JSONObject().put("action", action).put("id", r.get("id")).put("title", r.get("title"))
				.put("gourl", r.get("gourl")).put("user_id", u == null ? "" : u.optString("id"))
				.put("duty", r.get("duty")).put("day", day));
		return reply(1);
	}

	/** The outside search page: a tab bar, the label 云云搜索 and a link for each stored job that holds q. */
	static Object outsideSearch(Req r) throws Exception {
		if (!r.host.equals("search.yunyun.com"))
			return null;
		String q = r.get("q").trim();
		StringBuilder sb = new StringBuilder("<html><body><div class=\"logo\">云云</div>");
		sb.append("<div id=\"search_tab\" class=\"search_tab\"><a href=\"/Search.php?q=").append(URLEncoder.encode(q, "UTF-8"))
				.append("\">网页</a> <a href=\"/Image.php\">图片</a></div><p>云云搜索</p>");
		int n = 0;
		for (JSONObject j : table("job"))
			if (!q.isEmpty() && (j.optString("title") + j.optString("content")).contains(q)) {
				sb.append("<p><a href=\"http://search.yunyun.com/Search.php?q=").append(URLEncoder.encode(j.optString("title"), "UTF-8"))
						.append("\">").append(j.optString("title")).append("</a> ").append(j.optString("tag")).append("</p>");
				n++;
			}
		if (n == 0)
			sb.append("<p>没有找到相关结果</p>");
		return sb.append("</body></html>").toString();
	}
}
