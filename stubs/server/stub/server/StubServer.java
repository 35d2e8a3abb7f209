/*
 * Stand-in for the app's backend (not the real server): a small in-memory HTTP server that answers the
 * /Capi and /AppApi commands the app sends, computing every reply from its state, seeded from
 * seed.json beside this file. Started in-process by the tests, and by the README's server command.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StubServer {
	/** The port that res/values/strings.xml (server_port) names. */
	public static final int PORT = 18080;
	static final String SEED = "stubs/server/seed.json";
	static final String PIC = "stubs/server/pic/";
	static final String KEY = "API_SIGN_KEY_PLACEHOLDER";

	public interface Command {
		JSONObject run(Request r) throws Exception;
	}

	/** One request: its form parameters and the user its openid names (null when none). */
	public static class Request {
		public Map<String, String> p = new LinkedHashMap<String, String>();
		public JSONObject user;

		public String param(String key) {
			return p.get(key);
		}
	}

	/** The whole mutable state: seed.json's content, changed by the commands. */
	public JSONObject data;
	private final Map<String, Command> mCommands = new HashMap<String, Command>();
	private HttpServer mHttp;

	public StubServer() throws Exception {
		reset();
		Accounts.register(this);
		Orders.register(this);
	}

	/** Reloads the seed, dropping every change. */
	public void reset() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
		// flash sales and ads carry times relative to the load, so their states vary
		long now = System.currentTimeMillis() / 1000;
		JSONArray tuan = data.getJSONArray("tuan");
		for (int i = 0; i < tuan.length(); i++) {
			JSONObject t = tuan.getJSONObject(i);
			t.put("start_time", now + t.optLong("start_in"));
			t.put("end_time", now + t.optLong("end_in"));
		}
		JSONArray ads = data.getJSONArray("ads");
		for (int i = 0; i < ads.length(); i++) {
			JSONObject a = ads.getJSONObject(i);
			a.put("end_time", time((now + a.optLong("end_in")) * 1000));
		}
	}

	public void on(String path, Command c) {
		mCommands.put(path, c);
	}

	public static JSONObject ok() throws JSONException {
		return new JSONObject().put("errcode", "0").put("errmsg", "");
	}

	public static JSONObject error(String msg) throws JSONException {
		return new JSONObject().put("errcode", "1").put("errmsg", msg);
	}

	/** The item of `list` whose "id" is `id`, or null. */
	public static JSONObject find(JSONArray list, String id) throws JSONException {
		return Accounts.findBy(list, "id", id);
	}

	/** The item of data[list] whose "id" is `id`; refused with `missing` when there is none. */
	JSONObject item(String list, String id, String missing) throws Exception {
		JSONObject o = find(data.getJSONArray(list), id);
		if (o == null) {
			throw new Exception(missing);
		}
		return o;
	}

	/** Page `page` (1-based, default 1) of `all`, 10 items a page. */
	public static JSONArray page(JSONArray all, Request r) throws JSONException {
		String p = r.param("page");
		int page = p == null || p.isEmpty() ? 1 : Integer.parseInt(p);
		JSONArray out = new JSONArray();
		for (int i = (page - 1) * 10; i < Math.min(all.length(), page * 10); i++) {
			out.put(all.get(i));
		}
		return out;
	}

	/** Runs a command in-process as the user with `openid` (null: none) sends it; tests set up state with it. */
	public JSONObject call(String openid, String path, String... params) throws Exception {
		Request r = new Request();
		for (String item : params) {
			r.p.put(item.substring(0, item.indexOf('=')), item.substring(item.indexOf('=') + 1));
		}
		r.user = openid == null ? null : Accounts.findBy(data.getJSONArray("users"), "openid", openid);
		return mCommands.get(path).run(r);
	}

	public StubServer start(int port) throws Exception {
		mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mHttp.createContext("/", this::handle);
		mHttp.start();
		return this;
	}

	public void stop() {
		if (mHttp != null) {
			mHttp.stop(0);
		}
	}

	private synchronized void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = readAll(ex.getRequestBody());
			if (path.startsWith("/pic/")) {
				String name = path.substring(5);
				File f = new File(PIC + name);
				if (name.matches("[A-Za-z0-9_.-]+") && f.isFile()) {
					send(ex, 200, name.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(f.toPath()));
				} else {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				}
				return;
			}
			if (path.startsWith("/moved/")) {
				// a page moved to https (its standard port), as a server that insists on encryption answers
				String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
				ex.getResponseHeaders().set("Location", "https://" + host + path.substring(6));
				ex.sendResponseHeaders(302, -1);
				return;
			}
			if (path.equals("/empty")) {
				// a reply with no body
				send(ex, 200, "text/plain", new byte[0]);
				return;
			}
			if (path.startsWith("/Pub/")) {
				send(ex, 200, "text/html; charset=utf-8", pub(path.substring(5)).getBytes(StandardCharsets.UTF_8));
				return;
			}
			JSONObject reply;
			try {
				reply = command(path, body);
			} catch (Exception e) {
				// a refusal is one line; a fault in a command shows its trace
				if (e instanceof RuntimeException) {
					e.printStackTrace();
				} else {
					System.out.println(path + ": " + e.getMessage());
				}
				reply = error(e.getMessage() != null ? e.getMessage() : e.toString());
			}
			send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private JSONObject command(String path, byte[] body) throws Exception {
		Command c = mCommands.get(path);
		if (c == null) {
			return error("unknown command");
		}
		Request r = new Request();
		// values are sent as typed, not URL-encoded: each item splits at its first '='
		String idKey = path.startsWith("/AppApi/") ? "userid" : "openid";
		List<String> ids = new ArrayList<String>();
		for (String item : new String(body, StandardCharsets.UTF_8).split("&")) {
			if (item.isEmpty()) {
				continue;
			}
			int i = item.indexOf('=');
			String k = i < 0 ? item : item.substring(0, i);
			String v = i < 0 ? "" : item.substring(i + 1);
			if (!r.p.containsKey(k)) {
				r.p.put(k, v);
			}
			if (k.equals(idKey)) {
				ids.add(v);
			}
		}
		if (!signed(path, body, r)) {
			return error("签名错误");
		}
		// a WeChat login carries WeChat's openid beside ours: the user is the one we know
		for (int i = 0; i < ids.size() && r.user == null; i++) {
			r.user = Accounts.findBy(data.getJSONArray("users"), "openid", ids.get(i));
		}
		return c.run(r);
	}

	/** /Capi: UPPER(MD5(everything before "sign=" + "key=...")); /AppApi: MD5(timestamp + key). */
	private static boolean signed(String path, byte[] body, Request r) throws JSONException {
		if (path.startsWith("/AppApi/")) {
			String ts = r.param("timestamp");
			String sign = r.param("sign");
			return ts != null && sign != null && md5((ts + KEY).getBytes(StandardCharsets.UTF_8)).equalsIgnoreCase(sign);
		}
		byte[] mark = "&sign=".getBytes(StandardCharsets.US_ASCII);
		int at = -1;
		for (int i = body.length - mark.length; i >= 0 && at < 0; i--) {
			if (Arrays.equals(Arrays.copyOfRange(body, i, i + mark.length), mark)) {
				at = i;
			}
		}
		if (at < 0) {
			return false;
		}
		byte[] key = ("key=" + KEY).getBytes(StandardCharsets.US_ASCII);
		byte[] signed = Arrays.copyOf(body, at + 1 + key.length);
		System.arraycopy(key, 0, signed, at + 1, key.length);
		String sign = new String(body, at + mark.length, body.length - at - mark.length, StandardCharsets.US_ASCII).trim();
		return md5(signed).toUpperCase(Locale.ENGLISH).equals(sign);
	}

	private static String pub(String page) throws JSONException {
		String title;
		String text;
		if ("protocol".equals(page)) {
			title = "服务协议";
			text = "欢迎使用本应用。注册即表示您同意遵守社区服务规范，并对账号下的订单和评价负责。";
		} else {
			title = "社区生活";
			text = "页面：" + page;
		}
		return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
				+ "</h3><p>" + text + "</p></body></html>";
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] b) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}

	/** Lowercase hex MD5. */
	static String md5(byte[] b) throws JSONException {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
				sb.append(String.format("%02x", x & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** "yyyy-MM-dd HH:mm:ss" of a time in milliseconds. */
	static String time(long millis) throws JSONException {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(millis));
	}

	public static void main(String[] args) throws Exception {
		new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("stub server on 127.0.0.1:" + (args.length > 0 ? args[0] : PORT));
	}
}
