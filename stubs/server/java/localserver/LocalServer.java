// Local stand-in for the app's own web servers (accounts, bookmark/history/home sync, version check,
// home-page data, news, file downloads), on 127.0.0.1:80; stubs/hosts points the app's host names here.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LocalServer {
	static final int PAGE_SIZE = 10;
	static final String JING = "2_chinabrowser_replace_jing_2";
	static final String NEWS_HOST = "m.newsportal.example";

	static final class Rec {
		int id;
		String title, link;
		long time;
	}

	static final class User {
		int id, autoCreate, avatarVersion;
		String username, password, nickname, email, hash;
		byte[] avatar;
		final Map<String, Map<Integer, Rec>> recs = new HashMap<>();
	}

	private static HttpServer server;
	/** HTTPS on 127.0.0.1:443 for the names the code calls over https; its key is data/https.p12 (self-signed, trusted by the test JVM). */
	private static HttpsServer https;
	private static ExecutorService pool;
	private static Path data;
	private static final Object LOCK = new Object();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Properties TEXT = new Properties();
	private static final Map<Integer, User> USERS = new HashMap<>();
	private static final Map<String, User> OAUTH = new HashMap<>();
	private static List<Map<String, Object>> news;
	private static Map<String, Object> version;
	private static long loadedAt;
	private static int nextUid, nextRecId;

	private LocalServer() {
	}

	public static void main(String[] args) throws Exception {
		start();
		Thread.currentThread().join();
	}

	/** A copy of this class loaded by another Robolectric sandbox may already serve the port: it is kept here. */
	private static final String RUNNING = "localserver.running";

	public static synchronized void start() {
		if (server != null || System.getProperties().get(RUNNING) != null) return;
		try {
			data = Paths.get(System.getProperty("localserver.data", "stubs/server/data"));
			load();
			pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "localserver");
				t.setDaemon(true);
				return t;
			});
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64);
			server.createContext("/", LocalServer::handle);
			server.setExecutor(pool);
			server.start();
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
			https.setHttpsConfigurator(new HttpsConfigurator(tls()));
			https.createContext("/", LocalServer::handle);
			https.setExecutor(pool);
			https.start();
			System.getProperties().put(RUNNING, server);
			System.getProperties().put(RUNNING + ".https", https);
		} catch (Exception e) {
			stop();
			throw new IllegalStateException("local server did not start", e);
		}
	}

	public static synchronized void stop() {
		Object running = System.getProperties().remove(RUNNING);
		Object runningHttps = System.getProperties().remove(RUNNING + ".https");
		if (server == null && running instanceof HttpServer) ((HttpServer) running).stop(0);
		if (https == null && runningHttps instanceof HttpServer) ((HttpServer) runningHttps).stop(0);
		if (server != null) server.stop(0);
		if (https != null) https.stop(0);
		https = null;
		if (pool != null) pool.shutdownNow();
		server = null;
		pool = null;
	}

	private static SSLContext tls() throws Exception {
		char[] pw = "localserver".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(data.resolve("https.p12"))) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	@SuppressWarnings("unchecked")
	private static void load() throws IOException {
		synchronized (LOCK) {
			TEXT.clear();
			try (Reader r = Files.newBufferedReader(data.resolve("messages.properties"), StandardCharsets.UTF_8)) {
				TEXT.load(r);
			}
			USERS.clear();
			OAUTH.clear();
			nextUid = 1;
			nextRecId = 1;
			loadedAt = System.currentTimeMillis();
			for (Object o : (List<Object>) readJson("users.json")) {
				Map<String, Object> m = (Map<String, Object>) o;
				User u = newUser(str(m.get("username")), str(m.get("password")));
				u.nickname = str(m.get("nickname"));
				u.email = str(m.get("email"));
				for (String type : new String[] { "favorite", "history", "home" }) {
					Object list = m.get(type);
					if (list == null) continue;
					for (Object r : (List<Object>) list) {
						Map<String, Object> rm = (Map<String, Object>) r;
						save(u, type, -1, str(rm.get("title")), str(rm.get("link")), loadedAt);
					}
				}
			}
			version = (Map<String, Object>) readJson("version.json");
			news = new ArrayList<>();
			for (Object o : (List<Object>) readJson("news.json")) news.add((Map<String, Object>) o);
		}
	}

	private static Object readJson(String name) throws IOException {
		return Json.parse(new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8));
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "127.0.0.1" : host;
			Map<String, String> p = new LinkedHashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			readParams(ex, p, files);
			Matcher m;
			if (path.endsWith("/plugin/browser/user.php")) {
				json(ex, user(p, files.get("avatar"), host));
			} else if (path.endsWith("/plugin/browser/favorite.php")) {
				json(ex, favorite(p));
			} else if (path.equals("/check_version.php")) {
				json(ex, Json.write(obj("error", 0, "msg", "", "data", obj("android", obj("versionCode",
						version.get("versionCode"), "versionName", version.get("versionName"), "url", apkUrl(host))))));
			} else if (path.equals("/plugin/app-version-check.php")) {
				json(ex, Json.write(obj("version", version.get("versionCode"), "down_url", apkUrl(host),
						"desc", version.get("desc"))));
			} else if ((m = Pattern.compile("/(home_ad|home_cate_header|home_cate_list|home_icon_site)\\.php").matcher(path)).matches()) {
				json(ex, homeData(m.group(1)));
			} else if (path.equals("/news_list")) {
				json(ex, newsList(p.getOrDefault("category", "")));
			} else if ((m = Pattern.compile("/api-(.+)").matcher(path)).matches()) {
				String html = newsDetail(m.group(1));
				send(ex, html == null ? 404 : 200, "text/html; charset=utf-8", html == null ? new byte[0] : html.getBytes(StandardCharsets.UTF_8));
			} else if ((m = Pattern.compile("/video-(.+)").matcher(path)).matches()) {
				String html = videoPage(m.group(1));
				send(ex, html == null ? 404 : 200, "text/html; charset=utf-8", html == null ? new byte[0] : html.getBytes(StandardCharsets.UTF_8));
			} else if ((m = Pattern.compile("/icon/([\\w.-]+)\\.png").matcher(path)).matches()) {
				send(ex, 200, "image/png", png(m.group(1)));
			} else if ((m = Pattern.compile("/avatar/(\\d+)\\.jpg").matcher(path)).matches()) {
				byte[] img;
				synchronized (LOCK) {
					User u = USERS.get(Integer.valueOf(m.group(1)));
					img = u == null ? null : u.avatar;
				}
				send(ex, img == null ? 404 : 200, "image/jpeg", img == null ? new byte[0] : img);
			} else if ((m = Pattern.compile("/files/([\\w][\\w.-]*)").matcher(path)).matches()
					&& Files.isRegularFile(data.resolve("files").resolve(m.group(1)))) {
				download(ex, data.resolve("files").resolve(m.group(1)));
			} else {
				send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			if (ex.getResponseCode() >= 0) return;
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void readParams(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws IOException {
		form(ex.getRequestURI().getRawQuery(), p);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || body.length == 0) return;
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (type.toLowerCase().startsWith("multipart/form-data") && b.find()) {
			multipart(body, b.group(1), p, files);
		} else {
			form(new String(body, StandardCharsets.ISO_8859_1), p);
		}
	}

	private static void form(String raw, Map<String, String> p) {
		if (raw == null) return;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq));
			p.putIfAbsent(k, eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	private static String decode(String s) {
		return s == null ? "" : URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		Pattern name = Pattern.compile("\\bname=\"([^\"]*)\"");
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2;
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, crlf2, start);
			if (next < 0 || headEnd < 0 || headEnd > next) break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			Matcher n = name.matcher(head);
			if (n.find()) {
				if (head.contains("filename=")) files.put(n.group(1), content);
				else p.putIfAbsent(n.group(1), new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	static String user(Map<String, String> p, byte[] avatar, String host) {
		String ac = p.getOrDefault("ac", "");
		if (!ac.equals("oauth") && !signOk(p)) return error(2, "bad_sign");
		synchronized (LOCK) {
			switch (ac) {
			case "register": {
				String name = p.getOrDefault("username", "");
				String pw = p.getOrDefault("password", "");
				if (name.trim().isEmpty() || p.getOrDefault("nickname", "").trim().isEmpty()) return error(1, "missing_field");
				if (pw.trim().length() < 6) return error(1, "short_password");
				if (byName(name) != null) return error(3, "name_taken");
				User u = newUser(name, pw);
				u.nickname = p.get("nickname");
				u.email = p.getOrDefault("email", "");
				return account(u, "registered", host);
			}
			case "login": {
				User u = byName(p.getOrDefault("username", ""));
				if (u == null || !u.password.equals(p.getOrDefault("password", ""))) return error(1, "wrong_password");
				return account(u, "logged_in", host);
			}
			case "oauth": {
				String type = p.getOrDefault("type", "");
				String token = p.getOrDefault("access_token", "");
				String openid = p.getOrDefault("openid", "");
				if (!type.matches("qq|weibo|tqq") || token.isEmpty() || token.equals("null")) return error(1, "oauth_failed");
				String[] who = tokenUser(token);
				String key = type + ":" + (!openid.isEmpty() && !openid.equals("null") ? openid : who != null ? who[0] : token);
				User u = OAUTH.get(key);
				if (u == null) {
					u = newUser(type + "_" + nextUid, null);
					u.password = u.username;
					u.nickname = who != null && !who[1].trim().isEmpty() ? who[1] : u.username;
					u.email = "";
					u.autoCreate = 1;
					OAUTH.put(key, u);
				}
				return account(u, "logged_in", host);
			}
			case "modify": {
				User u = USERS.get(toInt(p.get("uid"), -1));
				if (u == null || !u.hash.equals(p.get("hash"))) return error(4, "bad_hash");
				String name = p.getOrDefault("username", "");
				String nick = p.getOrDefault("nickname", "");
				if (name.trim().isEmpty() || nick.trim().isEmpty()) return error(1, "missing_field");
				User other = byName(name);
				if (other != null && other != u) return error(3, "name_taken");
				String newpwd = p.get("newpwd");
				if (newpwd != null) {
					String old = p.getOrDefault("oldpwd", "");
					if (!old.equals(u.password) && !(u.autoCreate == 1 && old.equals(u.username))) return error(5, "old_password");
					if (newpwd.trim().length() < 6) return error(1, "short_password");
					u.password = newpwd;
					u.autoCreate = 0;
					u.hash = newHash();
				}
				u.username = name;
				u.nickname = nick;
				if (avatar != null && avatar.length > 0) {
					u.avatar = avatar;
					u.avatarVersion++;
				}
				return account(u, "modified", host);
			}
			default:
				return error(9, "bad_request");
			}
		}
	}

	/** The sign-in stand-in's token: URL-safe Base64 (no padding) of "id\nname"; null for any other token. */
	private static String[] tokenUser(String token) {
		try {
			String s = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
			int nl = s.indexOf('\n');
			return nl < 0 ? null : new String[] { s.substring(0, nl), s.substring(nl + 1) };
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	static boolean signOk(Map<String, String> p) {
		String sign = p.get("sign");
		if (sign == null) return false;
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
			if (!e.getKey().equals("ac") && !e.getKey().equals("sign")) b.append(e.getValue());
		}
		return md5(b.toString()).equalsIgnoreCase(sign);
	}

	private static User newUser(String name, String pw) {
		User u = new User();
		u.id = nextUid++;
		u.username = name;
		u.password = pw;
		u.hash = newHash();
		USERS.put(u.id, u);
		return u;
	}

	private static User byName(String name) {
		for (User u : USERS.values()) {
			if (u.username.equals(name)) return u;
		}
		return null;
	}

	private static String account(User u, String msg, String host) {
		String avatar = u.avatar == null ? "" : "http://" + host + "/avatar/" + u.id + ".jpg?v=" + u.avatarVersion;
		return Json.write(obj("error", 0, "msg", TEXT.getProperty(msg, msg), "data", obj("id", u.id, "hash", u.hash,
				"nickname", u.nickname, "username", u.username, "avatar", avatar, "auto_create", u.autoCreate)));
	}

	private static String newHash() {
		byte[] b = new byte[16];
		RANDOM.nextBytes(b);
		return hex(b);
	}

	static String favorite(Map<String, String> p) {
		synchronized (LOCK) {
			User u = USERS.get(toInt(p.get("uid"), -1));
			if (u == null || !u.hash.equals(p.get("hash"))) return error(4, "bad_hash");
			String type = p.getOrDefault("type", "");
			if (!type.matches("favorite|history|home")) return error(6, "bad_type");
			Map<Integer, Rec> recs = u.recs.computeIfAbsent(type, k -> new LinkedHashMap<>());
			String ac = p.getOrDefault("ac", "");
			switch (ac) {
			case "list": {
				int page = toInt(p.get("page"), 0);
				List<Rec> all = new ArrayList<>(recs.values());
				List<Object> items = new ArrayList<>();
				for (int i = page * PAGE_SIZE; page >= 0 && i < all.size() && i < (page + 1) * PAGE_SIZE; i++) {
					items.add(rec(all.get(i)));
				}
				boolean more = page >= 0 && (page + 1) * PAGE_SIZE < all.size();
				return Json.write(obj("error", 0, "msg", "", "next_page", more ? "Y" : "N", "data", items));
			}
			case "add":
			case "modify": {
				String title = decode(p.get("title"));
				String link = decode(p.get("link")).replace(JING, "#");
				if (link.isEmpty()) return error(1, "missing_field");
				long time = p.containsKey("time") ? toLong(p.get("time"), System.currentTimeMillis()) : System.currentTimeMillis();
				Rec r = save(u, type, toInt(p.get(ac.equals("add") ? "fav_id" : "id"), -1), title, link, time);
				return Json.write(obj("error", 0, "msg", "", "data", rec(r)));
			}
			case "delete":
				recs.remove(toInt(p.get("id"), -1));
				return Json.write(obj("error", 0, "msg", ""));
			case "delete_all":
				recs.clear();
				return Json.write(obj("error", 0, "msg", ""));
			default:
				return error(9, "bad_request");
			}
		}
	}

	private static Rec save(User u, String type, int id, String title, String link, long time) {
		Map<Integer, Rec> recs = u.recs.computeIfAbsent(type, k -> new LinkedHashMap<>());
		Rec r = recs.get(id);
		for (Rec x : recs.values()) {
			if (r == null && x.link.equals(link)) r = x;
		}
		if (r == null) {
			r = new Rec();
			r.id = nextRecId++;
			recs.put(r.id, r);
		}
		r.title = title;
		r.link = link;
		r.time = time;
		return r;
	}

	private static Map<String, Object> rec(Rec r) {
		return obj("id", r.id, "title", r.title, "link", r.link, "time", String.valueOf(r.time));
	}

	private static String apkUrl(String host) {
		return "http://" + host + "/files/" + version.get("file");
	}

	@SuppressWarnings("unchecked")
	private static String homeData(String name) throws IOException {
		Path f = data.resolve(name + ".json");
		Map<String, Object> m = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
		Map<String, Object> out = obj("update_time", Files.getLastModifiedTime(f).toMillis() / 1000);
		out.putAll(m);
		out.remove("local");
		return Json.write(out);
	}

	static String newsList(String category) {
		List<Map<String, Object>> list = new ArrayList<>();
		synchronized (LOCK) {
			for (Map<String, Object> a : news) {
				if (category.equals("hot") || category.equals(a.get("category"))) list.add(a);
			}
			if (category.equals("hot")) list.sort((x, y) -> Long.compare(toLong(str(y.get("view")), 0), toLong(str(x.get("view")), 0)));
			List<Object> items = new ArrayList<>();
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (Map<String, Object> a : list) {
				String id = str(a.get("artid"));
				items.add(obj("artid", id, "title", a.get("title"), "shorttitle", a.get("shorttitle"), "descr", a.get("descr"),
						"source", a.get("source"), "view", str(a.get("view")), "link", "http://" + NEWS_HOST + "/api-" + id,
						"videourl", Boolean.TRUE.equals(a.get("video")) ? "http://" + NEWS_HOST + "/video-" + id : "",
						"image", "http://" + NEWS_HOST + "/icon/news-" + id + ".png",
						"post_time", f.format(new Date(loadedAt - toLong(str(a.get("age_min")), 0) * 60000L)),
						"litpic2", "", "litpic3", ""));
			}
			return Json.write(obj("item_list", items));
		}
	}

	private static Map<String, Object> article(String artid) {
		for (Map<String, Object> a : news) {
			if (str(a.get("artid")).equals(artid)) return a;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static String newsDetail(String artid) {
		synchronized (LOCK) {
			Map<String, Object> a = article(artid);
			if (a == null) return null;
			a.put("view", toLong(str(a.get("view")), 0) + 1);
			StringBuilder b = new StringBuilder();
			int n = 0;
			for (Object para : (List<Object>) a.get("body")) {
				b.append("<p>").append(html(str(para))).append("</p>\n");
				if (n++ == 0) b.append("<p><img src=\"http://" + NEWS_HOST + "/icon/news-" + artid + ".png\" alt=\"\"></p>\n");
			}
			return b.toString();
		}
	}

	static String videoPage(String artid) {
		synchronized (LOCK) {
			Map<String, Object> a = article(artid);
			if (a == null || !Boolean.TRUE.equals(a.get("video"))) return null;
			return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(str(a.get("title")))
					+ "</title></head><body><video controls width=\"100%\" poster=\"http://" + NEWS_HOST + "/icon/news-" + artid
					+ ".png\"></video><p>" + html(str(a.get("descr"))) + "</p></body></html>";
		}
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void download(HttpExchange ex, Path f) throws IOException {
		long len = Files.size(f), start = 0, end = len - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
		if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
			if (m.group(1).isEmpty()) {
				start = Math.max(0, len - Long.parseLong(m.group(2)));
			} else {
				start = Long.parseLong(m.group(1));
				if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
			}
			if (start >= len || start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
		}
		String name = f.getFileName().toString();
		ex.getResponseHeaders().set("Content-Type", name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		boolean head = ex.getRequestMethod().equals("HEAD");
		long count = end - start + 1;
		ex.sendResponseHeaders(code, head ? -1 : (count == 0 ? -1 : count));
		if (head || count == 0) return;
		try (RandomAccessFile in = new RandomAccessFile(f.toFile(), "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(start);
			byte[] buf = new byte[8192];
			while (count > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, count));
				if (n < 0) break;
				out.write(buf, 0, n);
				count -= n;
			}
		}
	}

	static byte[] png(String name) throws IOException {
		int size = 48, rgb = Math.abs(name.hashCode()) % 0xFFFFFF | 0x404040;
		byte[] row = new byte[1 + size * 3];
		for (int x = 0; x < size; x++) {
			row[1 + x * 3] = (byte) (rgb >> 16);
			row[2 + x * 3] = (byte) (rgb >> 8);
			row[3 + x * 3] = (byte) rgb;
		}
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
			for (int y = 0; y < size; y++) z.write(row);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", new byte[] { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(int4(body.length));
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		out.write(t);
		out.write(body);
		out.write(int4((int) crc.getValue()));
	}

	private static byte[] int4(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	private static void json(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static String error(int code, String msg) {
		return Json.write(obj("error", code, "msg", TEXT.getProperty(msg, msg)));
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		return m;
	}

	private static String str(Object o) {
		return o == null ? "" : o.toString();
	}

	private static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static long toLong(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}
}
