/*
 * Stand-in for the social network's API and OAuth server (tests and the host start only; not the real backend).
 * One small HTTP server on 127.0.0.1 and a free port:
 *  /method/<name>   GET or POST form: the registered reply or <data>/<name>.json; "execute" is keyed as
 *                   "execute." + the first API.x.y in `code`; unknown -> error 3.
 *  /token           direct login against <data>/accounts.json.
 *  /files/...       files of the data folder.
 *  /upload/<kind>   multipart POST; answers JSON naming what was stored.
 * "{base}" in a reply becomes this server's base URL. Proxy-form requests (absolute URI) are answered by path,
 * so fixed outside http URLs reach it when http.proxyHost/http.proxyPort point at it. Every request is recorded.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves canned API replies on one local HTTP listener: start() binds a free port and sends every
 * request through serve(), which turns any thrown exception into a 500 plain-text reply, and the
 * exchange is closed whatever happens. serve() first copies query parameters into a Request and
 * then body parameters (multipart parts or a form body), so a body value replaces a query value of
 * the same name; it then records the Request and picks a reply by path. The request list is shared
 * between handler threads and test code, so getRequests() hands back a copy taken under its lock.
 * getPort() and getBaseUrl() need start() to have run first.
 */
public class ApiStub {

	public static class Request {
		/** API method ("users.get", "execute.fave.getVideos"), or the path without its slash for other addresses */
		public String method;
		/** the request path as received (the full URL for proxy-form requests) */
		public String path;
		public Map<String, String> params = new LinkedHashMap<String, String>();
		/** uploaded files: file name -> bytes */
		public Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	}

	private static final Pattern EXECUTE_API = Pattern.compile("API\\.([A-Za-z0-9_]+\\.[A-Za-z0-9_]+)");

	private final File dataDir;
	private HttpServer server;
	private ExecutorService executor;
	private final Map<String, String> replies = Collections.synchronizedMap(new HashMap<String, String>());
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

	public ApiStub(File dataDir) {
		this.dataDir = dataDir;
	}

	public ApiStub start() {
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (IOException x) {
			throw new RuntimeException(x);
		}
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "ApiStub");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					serve(ex);
				} catch (Exception x) {
					send(ex, 500, "text/plain", String.valueOf(x).getBytes("UTF-8"));
				} finally {
					ex.close();
				}
			}
		});
		server.start();
		return this;
	}

	public void stop() {
		if (server != null) server.stop(0);
		if (executor != null) executor.shutdownNow();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Registers the reply for a method (or execute key, or "upload/<kind>"); it overrides the data file. */
	public void answer(String method, String json) {
		replies.put(method, json);
	}

	public List<Request> getRequests() {
		synchronized (requests) {
			return new ArrayList<Request>(requests);
		}
	}

	/** The last request for this method (also matches the plain name "execute" of keyed scripts), or null. */
	public Request lastRequest(String method) {
		synchronized (requests) {
			for (int i = requests.size() - 1; i >= 0; i--) {
				Request r = requests.get(i);
				if (method.equals(r.method) || r.path.endsWith("/method/" + method)) return r;
			}
		}
		return null;
	}

	public void clearRequests() {
		requests.clear();
	}

	private void serve(HttpExchange ex) throws Exception {
		URI uri = ex.getRequestURI();
		String path = uri.getRawPath() == null ? "" : uri.getRawPath();
		Request req = new Request();
		req.path = uri.toString();
		req.method = path.startsWith("/") ? path.substring(1) : path;
		parseQuery(uri.getRawQuery(), req.params);
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), req);
		} else if (body.length > 0) {
			parseQuery(new String(body, "UTF-8"), req.params);
		}
		String reply;
		if (path.startsWith("/method/")) {
			String name = path.substring(8);
			if ("execute".equals(name)) {
				Matcher m = EXECUTE_API.matcher(req.params.containsKey("code") ? req.params.get("code") : "");
				if (m.find()) name = "execute." + m.group(1);
			}
			req.method = name;
			requests.add(req);
			reply = reply(name);
			if (reply == null) reply = "{\"error\":{\"error_code\":3,\"error_msg\":\"Unknown method\"}}";
		} else if (path.equals("/token")) {
			req.method = "token";
			requests.add(req);
			reply = login(req.params);
		} else if (path.startsWith("/upload/")) {
			requests.add(req);
			reply = reply(req.method);
			if (reply == null) {
				JSONObject o = new JSONObject().put("server", 1).put("kind", path.substring(8)).put("hash", "stub");
				for (Map.Entry<String, byte[]> f : req.files.entrySet())
					o.put("file", f.getKey()).put("size", f.getValue().length);
				reply = o.toString();
			}
		} else if (path.startsWith("/validate")) {
			// the page a "validation needed" login opens; it ends on a URL carrying the session
			requests.add(req);
			String uid = req.params.containsKey("user_id") ? req.params.get("user_id") : "0";
			ex.getResponseHeaders().set("Location", getBaseUrl() + "/blank.html#access_token=stub-token-" + uid + "&secret=stub-secret-" + uid + "&user_id=" + uid);
			send(ex, 302, "text/html", new byte[0]);
			return;
		} else {
			requests.add(req);
			String rel = path.startsWith("/files/") ? path.substring(7) : path.substring(1);
			File f = new File(dataDir, URLDecoder.decode(rel, "UTF-8"));
			if (rel.length() > 0 && !rel.contains("..") && f.isFile()) {
				send(ex, 200, guessType(f.getName()), readAll(new FileInputStream(f)));
			} else {
				reply = reply(req.method);
				if (reply != null) send(ex, 200, "application/json; charset=utf-8", reply.replace("{base}", getBaseUrl()).getBytes("UTF-8"));
				else send(ex, 404, "text/plain", "Not found".getBytes("UTF-8"));
			}
			return;
		}
		send(ex, 200, "application/json; charset=utf-8", reply.replace("{base}", getBaseUrl()).getBytes("UTF-8"));
	}

	private String reply(String name) throws IOException {
		String r = replies.get(name);
		if (r != null) return r;
		File f = new File(dataDir, name + ".json");
		if (!name.contains("/") && f.isFile()) return new String(readAll(new FileInputStream(f)), "UTF-8");
		return null;
	}

	private String login(Map<String, String> p) throws Exception {
		String login = p.containsKey("username") ? p.get("username") : p.get("login");
		String pass = p.get("password");
		File f = new File(dataDir, "accounts.json");
		JSONArray accounts = f.isFile() ? new JSONArray(new String(readAll(new FileInputStream(f)), "UTF-8")) : new JSONArray();
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject a = accounts.getJSONObject(i);
			if (!a.getString("login").equals(login)) continue;
			if (!a.getString("password").equals(pass)) break;
			int uid = a.getInt("user_id");
			if (a.optBoolean("need_validation"))
				return new JSONObject().put("error", "need_validation").put("redirect_uri", "{base}/validate?user_id=" + uid).toString();
			return new JSONObject().put("access_token", "stub-token-" + uid).put("secret", "stub-secret-" + uid).put("user_id", uid).toString();
		}
		return new JSONObject().put("error", "invalid_client").put("error_description", "Username or password is incorrect").toString();
	}

	private static void parseQuery(String q, Map<String, String> into) throws IOException {
		if (q == null || q.length() == 0) return;
		for (String pair : q.split("&")) {
			if (pair.length() == 0) continue;
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Request req) throws IOException {
		byte[] delim = ("--" + boundary).getBytes("ISO-8859-1");
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			start += 2; // CRLF after the boundary
			int headEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
			int next = indexOf(body, delim, start);
			if (headEnd < 0 || next < 0) break;
			String head = new String(body, start, headEnd - start, "UTF-8");
			int end = next - 2; // CRLF before the next boundary
			byte[] content = new byte[Math.max(0, end - headEnd - 4)];
			System.arraycopy(body, headEnd + 4, content, 0, content.length);
			String name = headerValue(head, "name"), fileName = headerValue(head, "filename");
			if (fileName != null) {
				req.files.put(fileName, content);
				req.params.put(name, fileName);
			} else if (name != null) {
				req.params.put(name, new String(content, "UTF-8"));
			}
			pos = next;
		}
	}

	private static String headerValue(String head, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	private static String guessType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".gif")) return "image/gif";
		if (n.endsWith(".mp3")) return "audio/mpeg";
		if (n.endsWith(".json")) return "application/json; charset=utf-8";
		return "application/octet-stream";
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(data);
			out.close();
		}
	}
}
