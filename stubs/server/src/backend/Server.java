/*
 * Stand-in for the app's backend (a replacement used for local runs and tests): an HTTP server on
 * 127.0.0.1 port 80 and an HTTPS server on port 443 that answer the API the app posts to
 * (https://api.sniff.example/index.php/api/ and https://api.example/index.php/api/), the e-mail
 * verification links, images, uploaded photos, poll exports, and the geocoding web service the
 * app's Geocoding class calls (http://maps.googleapis.com/maps/api/geocode/json).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class Server {

	/** Starts both servers once per JVM (also across class loaders) and returns once they listen. */
	public static synchronized void start() throws Exception {
		if (System.getProperty("backend.started") != null) return;
		Store.get();
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend.p12"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", Server::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "backend");
				t.setDaemon(true);
				return t;
			}));
			s.start();
		}
		System.setProperty("backend.started", "true");
		System.out.println("backend: listening on 127.0.0.1:80 (http) and 127.0.0.1:443 (https)");
	}

	public static void main(String[] args) throws Exception {
		start();
		Thread.currentThread().join();
	}

	/** An operation's failure: answered as the envelope with this code and message. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String code;

		Fail(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	static Fail fail(String message) {
		return new Fail("1", message);
	}

	/** Puts key/value pairs (values as given; null becomes JSON null). */
	static JSONObject put(JSONObject o, Object... kv) {
		try {
			for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	/** A request's fields (repeated names kept in order) and file parts. */
	static class Req {
		final Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
		final Map<String, List<Part>> files = new LinkedHashMap<String, List<Part>>();

		void add(String name, String value) {
			fields.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
		}

		boolean has(String name) {
			return fields.containsKey(name);
		}

		String get(String name) {
			List<String> v = fields.get(name);
			return v == null ? "" : v.get(0);
		}

		List<String> all(String name) {
			List<String> v = fields.get(name);
			return v == null ? new ArrayList<String>() : v;
		}

		List<Part> files(String name) {
			List<Part> v = files.get(name);
			return v == null ? new ArrayList<Part>() : v;
		}
	}

	static class Part {
		String filename;
		byte[] data;
	}

	static void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getRawPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.endsWith("index.php/api/") || path.endsWith("index.php/api")) {
				Req r = new Req();
				parseForm(ex.getRequestURI().getRawQuery(), r);
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) parseMultipart(type, body, r);
				else parseForm(new String(body, StandardCharsets.ISO_8859_1), r);
				send(ex, 200, "application/json; charset=utf-8", api(r).toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (!ex.getRequestMethod().equals("GET")) {
				send(ex, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Store s = Store.get();
			byte[] file = null;
			String type = "application/octet-stream";
			if (path.startsWith("/img/") && path.substring(5).matches("[A-Za-z0-9._-]+")) {
				File f = new File(new File(s.dir, "img"), path.substring(5));
				if (f.isFile()) file = Files.readAllBytes(f.toPath());
				type = "image/png";
			} else if (path.startsWith("/upload/") || path.startsWith("/export/")) {
				synchronized (s) {
					file = s.files.get(path.substring(1));
				}
				String p = path.toLowerCase(Locale.ROOT);
				type = p.endsWith(".xls") ? "application/vnd.ms-excel" : p.endsWith(".png") ? "image/png"
						: p.endsWith(".jpg") || p.endsWith(".jpeg") ? "image/jpeg" : type;
			} else if (path.equals("/maps/api/geocode/json")) {
				Req q = new Req();
				parseForm(ex.getRequestURI().getRawQuery(), q);
				file = Geo.answer(s, q).toString().getBytes(StandardCharsets.UTF_8);
				type = "application/json; charset=utf-8";
			} else if (path.matches("/[^/]+/[^/]+")) {
				String[] seg = path.substring(1).split("/");
				JSONObject out;
				synchronized (s) {
					out = call(() -> Users.verify(s, decode(seg[0]), decode(seg[1])), "verify");
				}
				file = out.toString().getBytes(StandardCharsets.UTF_8);
				type = "application/json; charset=utf-8";
			}
			if (file == null) send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			else send(ex, 200, type, file);
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
			}
		}
	}

	interface Op {
		JSONObject run() throws Exception;
	}

	/** Runs an operation and wraps its result (or failure) in the envelope. */
	static JSONObject call(Op op, String name) {
		JSONObject out;
		try {
			out = put(op.run(), "err_no", "0", "err_code", "0");
			if (!out.has("err_msg")) put(out, "err_msg", "");
		} catch (Fail f) {
			out = put(new JSONObject(), "err_no", f.code, "err_code", f.code, "err_msg", f.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			out = put(new JSONObject(), "err_no", "1", "err_code", "1", "err_msg", "Server error: " + e);
		}
		System.out.println("backend: " + name + " -> " + out.optString("err_no") + " " + out.optString("err_msg"));
		return out;
	}

	static JSONObject api(Req r) {
		String cls = r.get("class"), action = r.get("action");
		Store s = Store.get();
		synchronized (s) {
			JSONObject out = call(() -> {
				switch (cls) {
				case "user":
				case "crm":
				case "deal":
					return Users.handle(s, action, r);
				case "event":
					return Zaps.handle(s, action, r);
				case "event_poll":
					return Polls.handle(s, action, r);
				default:
					throw fail("Unknown class: " + cls);
				}
			}, cls + "/" + action);
			if (action.equals("export_event_poll") && !out.has("excel_path")) put(out, "excel_path", "");
			return out;
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** Percent-decoding of form text: bytes as UTF-8, or ISO-8859-1 when they are not valid UTF-8. */
	static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+') out.write(' ');
			else if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c <= 0xFF) out.write(c); // raw bytes arrive as ISO-8859-1 characters
			else out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
		}
		return text(out.toByteArray());
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	static String text(byte[] b) {
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, StandardCharsets.ISO_8859_1);
		}
	}

	static void parseForm(String body, Req r) {
		if (body == null || body.isEmpty()) return;
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			r.add(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	static void parseMultipart(String contentType, byte[] body, Req r) {
		String boundary = null;
		for (String p : contentType.split(";")) {
			p = p.trim();
			if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
		}
		if (boundary == null) throw fail("Multipart request without boundary");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
			if (headerEnd < 0 || next < 0 || headerEnd > next) break;
			String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
			byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next);
			String name = param(headers, "name"), filename = param(headers, "filename");
			if (name != null) {
				if (filename != null) {
					Part part = new Part();
					part.filename = filename;
					part.data = content;
					r.files.computeIfAbsent(name, k -> new ArrayList<Part>()).add(part);
				} else {
					r.add(name, text(content));
				}
			}
			pos = next + 2;
		}
	}

	private static String param(String headers, String key) {
		for (String line : headers.split("\r\n")) {
			if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) continue;
			for (String p : line.substring(20).split(";")) {
				p = p.trim();
				if (p.startsWith(key + "=")) {
					String v = p.substring(key.length() + 1);
					return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** The i-th of a repeated field's values, trimmed, or "" when there are fewer. */
	static String at(List<String> values, int i) {
		return i < values.size() ? values.get(i).trim() : "";
	}
}
