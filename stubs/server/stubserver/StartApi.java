package stubserver;

import static stubserver.StubServer.*;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Versions of the app and their package files (UpdateManager) of the server replacement: see StubServer. */
class StartApi {
	static void register() {
		route("/api/get_version", StartApi::version);
		route("/api/apk/*", StartApi::apk);
		route("/", StartApi::site);
	}

	/** The site's home page (About's link): the app and its stable versions, each with its package file. */
	static Object site(Req r) throws Exception {
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>大学生兼职</title></head><body><h1>大学生兼职</h1>");
		for (JSONObject v : table("version"))
			if (v.optString("beta").equals("0"))
				sb.append("<p><a href=\"/api/apk/").append(v.getString("file")).append("\">").append(v.getString("name")).append("</a> ").append(v.optString("info")).append("</p>");
		return sb.append("</body></html>").toString();
	}

	/**
	 * The newest version of the channel asked (beta=1: any version, beta=0: stable ones), as data
	 * with its download url, when it is another than the version sent.
	 */
	static Object version(Req r) throws Exception {
		JSONObject newest = null;
		for (JSONObject v : table("version"))
			if ((r.get("beta").equals("1") || v.optString("beta").equals("0"))
					&& (newest == null || v.optInt("version") > newest.optInt("version")))
				newest = v;
		JSONObject out = reply(1);
		if (newest != null && newest.optInt("version") != r.getInt("version", 0))
			out.put("data", new JSONObject(newest.toString()).put("url", "http://" + r.host + "/api/apk/" + newest.getString("file")));
		return out;
	}

	/** The package file of a version: a zip whose one entry holds the version's record. */
	static Object apk(Req r) throws Exception {
		JSONObject v = find("version", "file", r.path.substring(r.path.lastIndexOf('/') + 1));
		if (v == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("version.json"));
		zip.write(v.toString().getBytes(StandardCharsets.UTF_8));
		zip.close();
		return new Raw(out.toByteArray(), "application/vnd.android.package-archive");
	}
}
