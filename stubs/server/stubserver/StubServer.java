/*
 * Replacement of the app's own server (www.app.example, app.example, api.example) and of the outside
 * search page (search.yunyun.com), which cannot be had here. A small working server on the JDK's
 * com.sun.net.httpserver: data in memory, seeded from stubs/server-data.txt, every answer computed
 * from the request and the stored data. stubs/hosts points those host names at 127.0.0.1; it
 * listens there on port 80. Started once per JVM by the tests' setup and by the start command.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

	/** One request: its path, host and parameters (query, url-encoded form or multipart). */
	public static class Req {
		public String method, path, host;
		public final Map<String, String> params = new HashMap<String, String>();
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();

		public String get(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		public int getInt(String name, int def) {
			try {
				return Integer.parseInt(get(name).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	/** A reply: a JSONObject or JSONArray (sent as JSON), a String (HTML) or a byte[] with its type. */
	public static class Raw {
		final byte[] body;
		final String type;

		public Raw(byte[] body, String type) {
			this.body = body;
			this.type = type;
		}
	}

	public interface Route {
		Object handle(Req r) throws Exception;
	}

	static final int PAGE_SIZE = 100;
	static final Map<String, Route> routes = new LinkedHashMap<String, Route>();
	static final Map<String, List<JSONObject>> tables = new LinkedHashMap<String, List<JSONObject>>();
	static HttpServer server;

	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		load(new File(System.getProperty("stub.data", "stubs/server-data.txt")));
		AccountApi.register();
		JobApi.register();
		DutyApi.register();
		CommentCashApi.register();
		StartApi.register();
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		} catch (BindException e) {
			// another sandbox of this JVM already serves the port
			return;
		}
		server.createContext("/", StubServer::serve);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	public static void route(String path, Route r) {
		routes.put(path, r);
	}

	// ---- data ----

	/** Lines "table<TAB>{json}"; "#" starts a comment. "@ts:N" is a unix time N days from now, "@date:N" a date "yyyy-MM-dd HH:mm:ss". */
	static void load(File f) throws Exception {
		tables.clear();
		Pattern rel = Pattern.compile("\"@(ts|date):(-?\\d+)\"");
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			int tab = line.indexOf('\t');
			Matcher m = rel.matcher(line.substring(tab + 1));
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				long t = System.currentTimeMillis() + Long.parseLong(m.group(2)) * 86400000L;
				String v = m.group(1).equals("ts") ? String.valueOf(t / 1000) : "\"" + date(t) + "\"";
				m.appendReplacement(sb, Matcher.quoteReplacement(v));
			}
			m.appendTail(sb);
			table(line.substring(0, tab)).add(new JSONObject(sb.toString()));
		}
	}

	public static String date(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	public static synchronized List<JSONObject> table(String name) {
		List<JSONObject> t = tables.get(name);
		if (t == null)
			tables.put(name, t = new ArrayList<JSONObject>());
		return t;
	}

	public static JSONObject find(String table, String key, String value) {
		for (JSONObject o : table(table))
			if (value != null && value.equals(o.optString(key)))
				return o;
		return null;
	}

	public static synchronized String nextId(String table) {
		int max = 0;
		for (JSONObject o : table(table))
			max = Math.max(max, o.optInt("id"));
		return String.valueOf(max + 1);
	}

	/** The signed-in user of the request's token, or null. */
	public static JSONObject user(Req r) {
		return r.get("token").isEmpty() ? null : find("user", "token", r.get("token"));
	}

	public static JSONObject reply(int code) throws Exception {
		return new JSONObject().put("code", code);
	}

	/** Page "page" (from 1) of the list, 100 a page, as the reply's data. */
	public static JSONObject page(Req r, List<JSONObject> list) throws Exception {
		int p = Math.max(1, r.getInt("page", 1));
		JSONArray data = new JSONArray();
		for (int i = (p - 1) * PAGE_SIZE; i < Math.min(list.size(), p * PAGE_SIZE); i++)
			data.put(list.get(i));
		return reply(1).put("data", data);
	}

	// ---- http ----

	static void serve(HttpExchange ex) {
		try {
			Req r = new Req();
			r.method = ex.getRequestMethod();
			r.path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			r.host = host == null ? "" : host.replaceAll(":\\d+$", "");
			parseQuery(r, ex.getRequestURI().getRawQuery());
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data"))
				parseMultipart(r, body, type.substring(type.indexOf("boundary=") + 9).replaceAll(";.*", "").replace("\"", ""));
			else
				parseQuery(r, new String(body, StandardCharsets.UTF_8));
			Route route = routes.get(r.path);
			if (route == null && r.path.endsWith("/"))
				route = routes.get(r.path.substring(0, r.path.length() - 1));
			for (Map.Entry<String, Route> e : routes.entrySet())
				if (route == null && e.getKey().endsWith("*") && r.path.startsWith(e.getKey().substring(0, e.getKey().length() - 1)))
					route = e.getValue();
			Object out = route == null ? null : route.handle(r);
			if (out == null) {
				send(ex, 404, new Raw("not found".getBytes(), "text/plain"));
			} else if (out instanceof Raw) {
				send(ex, 200, (Raw) out);
			} else if (out instanceof String) {
				send(ex, 200, new Raw(((String) out).getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8"));
			} else {
				send(ex, 200, new Raw(out.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8"));
			}
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				send(ex, 500, new Raw(String.valueOf(t).getBytes(StandardCharsets.UTF_8), "text/plain"));
			} catch (Exception ignored) {
			}
		}
	}

	static void send(HttpExchange ex, int status, Raw raw) throws Exception {
		ex.getResponseHeaders().set("Content-Type", raw.type);
		ex.sendResponseHeaders(status, raw.body.length);
		OutputStream os = ex.getResponseBody();
		os.write(raw.body);
		os.close();
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	static void parseQuery(Req r, String q) throws Exception {
		if (q == null || q.isEmpty())
			return;
		for (String kv : q.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0)
				r.params.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
		}
	}

	static void parseMultipart(Req r, byte[] body, String boundary) throws Exception {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0)
				continue;
			String head = part.substring(0, headEnd);
			String value = part.substring(headEnd + 4, Math.max(headEnd + 4, part.length() - 2));
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (!name.find())
				continue;
			byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
			if (head.contains("filename="))
				r.files.put(name.group(1), bytes);
			else
				r.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
		}
	}
}
