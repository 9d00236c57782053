/*
 * Stand-in for the app's backend (a replacement used for local runs and tests): the in-memory
 * state of the backend replacement (members, sessions, friends, notifications, zaps, event polls,
 * uploaded and exported files) and the content a real backend would hold, read from
 * stubs/server/data.json and stubs/server/places.json.
 */
package backend;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {
	static final String BASE = "http://api.sniff.example";
	private static Store instance;

	/** The one store of this class loader (the server answers from it). */
	static synchronized Store get() {
		if (instance == null) instance = new Store();
		return instance;
	}

	// Test helpers. They read System properties so that a test class loaded by another class
	// loader than the running server still sees what the server wrote.

	/** The last verification link e-mailed to this address, or null. */
	public static String verifyLink(String email) {
		return System.getProperty("backend.verify." + email.trim().toLowerCase(Locale.ROOT));
	}

	/** The last e-mail (verification or password reset) written to the log for this address, or null. */
	public static String lastMail(String email) {
		return System.getProperty("backend.mail." + email.trim().toLowerCase(Locale.ROOT));
	}

	/** Device tokens recorded for the account with this e-mail, in order: "gcm:&lt;reg_id&gt;" and "crm:&lt;token&gt;". */
	public static List<String> deviceTokens(String email) {
		String v = System.getProperty("backend.tokens." + email.trim().toLowerCase(Locale.ROOT), "");
		return v.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(v.split("\n")));
	}

	static class Member {
		String id, appId, email = "", password, first = "", last = "", gender = "", photo = "";
		String interests = "", sports = "", birthday = "", hash = "", readTerm = "0", readPrivacy = "0";
		boolean verified, loggedInBefore;
		Set<String> friends = new LinkedHashSet<String>(), requests = new LinkedHashSet<String>(),
				blocked = new LinkedHashSet<String>();
		List<JSONObject> notes = new ArrayList<JSONObject>();

		String full() {
			return (first + " " + last).trim();
		}
	}

	static class Zap {
		String id, host, title, date, time, cutDate, cutTime, hostOption = "";
		boolean cancelled;
		List<Option> options = new ArrayList<Option>();
		Set<String> invitees = new LinkedHashSet<String>(), declined = new LinkedHashSet<String>(),
				deleted = new LinkedHashSet<String>();
		Map<String, String> votes = new LinkedHashMap<String, String>();
	}

	static class Option {
		String id, title, price, address, description, photo;
	}

	static class Poll {
		String id, code, creator, title, location, pax, description, photo = "", feature, date, time;
		String cutDate = "", cutTime = "", canEdit = "1";
		boolean dated;
		int cost;
		long created;
		List<Question> questions = new ArrayList<Question>();
		Set<String> members = new LinkedHashSet<String>();
		Map<String, Integer> likes = new LinkedHashMap<String, Integer>();
		Map<String, Map<String, String>> answers = new LinkedHashMap<String, Map<String, String>>();
		List<Comment> comments = new ArrayList<Comment>();
	}

	static class Question {
		String id, question, o1, o2, o3;

		String option(String n) {
			return "1".equals(n) ? o1 : "2".equals(n) ? o2 : "3".equals(n) ? o3 : "";
		}
	}

	static class Comment {
		String id, author, text;
		long time;
		Map<String, Integer> votes = new HashMap<String, Integer>();
		Set<String> reports = new LinkedHashSet<String>();
	}

	final File dir = new File("stubs/server");
	final JSONObject data;
	final JSONArray places;
	final Map<String, Member> members = new LinkedHashMap<String, Member>();
	final Map<String, Member> sessions = new HashMap<String, Member>();
	final Map<String, String> social = new HashMap<String, String>();
	final Map<String, Zap> zaps = new LinkedHashMap<String, Zap>();
	final Map<String, Poll> polls = new LinkedHashMap<String, Poll>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final SecureRandom random = new SecureRandom();
	private int seq = 100;

	private Store() {
		try {
			String text = new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8);
			data = new JSONObject(text.replace("{base}", BASE));
			places = new JSONArray(new String(Files.readAllBytes(new File(dir, "places.json").toPath()), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("backend: cannot read data files in " + dir.getAbsolutePath(), e);
		}
	}

	String nextId() {
		return String.valueOf(++seq);
	}

	String randomText(int length, String alphabet) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
		return sb.toString();
	}

	String newToken() {
		String t = randomText(40, "0123456789abcdef");
		return sessions.containsKey(t) ? newToken() : t;
	}

	Member byEmail(String email) {
		if (email.trim().isEmpty()) return null;
		for (Member m : members.values()) if (m.email.equalsIgnoreCase(email.trim())) return m;
		return null;
	}

	Member byAppId(String appId) {
		for (Member m : members.values()) if (m.appId.equals(appId)) return m;
		return null;
	}

	/** The logged-in member the request's token belongs to; member_id (when sent) and user_id must match it. */
	Member auth(Server.Req r) {
		Member m = sessions.get(r.get("token"));
		if (m == null || !m.appId.equals(r.get("user_id")) || (r.has("member_id") && !m.id.equals(r.get("member_id"))))
			throw new Server.Fail("401", "Invalid token");
		return m;
	}

	Member member(String id) {
		Member m = members.get(id.trim());
		if (m == null) throw Server.fail("User not found");
		return m;
	}

	void notify(Member to, Member from, String title, String eventId, String type) {
		to.notes.add(Server.put(new JSONObject(), "title", title, "photo", from.photo, "notif_time",
				format(System.currentTimeMillis(), DATE_TIME), "member_name", from.full(), "event_id", eventId,
				"event_type", type));
	}

	/** Writes an e-mail the backend would send to its log (and keeps the last one for tests). */
	void mail(String email, String text) {
		System.out.println("MAIL to " + email + ": " + text);
		System.setProperty("backend.mail." + email.toLowerCase(Locale.ROOT), text);
	}

	void recordDevice(Member m, String token) {
		String key = "backend.tokens." + m.email.toLowerCase(Locale.ROOT);
		String old = System.getProperty(key, "");
		System.setProperty(key, old.isEmpty() ? token : old + "\n" + token);
		System.out.println("DEVICE member " + m.id + " " + token);
	}

	String putFile(String folder, String name, byte[] bytes) {
		String path = folder + "/" + nextId() + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		files.put(path, bytes);
		return BASE + "/" + path;
	}

	JSONObject person(Member m, String idKey) {
		return Server.put(new JSONObject(), idKey, m.id, "full_name", m.full(), "photo", m.photo);
	}

	// Dates and times, as the client parses them (English month names).
	static final String DATE = "yyyy-MM-dd", TIME = "HH:mm:ss", DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	static String format(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new java.util.Date(millis));
	}

	static long parse(String text, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
		f.setLenient(false);
		try {
			return f.parse(text.trim()).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}

	/** A date "yyyy-MM-dd" checked strictly, or "" when empty; an invalid one fails with this message. */
	static String date(String text, String message) {
		if (text.trim().isEmpty()) return "";
		if (!text.trim().matches("\\d{4}-\\d{2}-\\d{2}") || parse(text, DATE) < 0) throw Server.fail(message);
		return text.trim();
	}

	/** A time "HH:mm:ss" ("HH:mm" is taken as "HH:mm:00"), or "" when empty. */
	static String time(String text, String message) {
		String t = text.trim();
		if (t.matches("\\d{2}:\\d{2}")) t += ":00";
		if (t.isEmpty()) return "";
		if (!t.matches("\\d{2}:\\d{2}:\\d{2}") || parse(t, TIME) < 0) throw Server.fail(message);
		return t;
	}

	static long at(String date, String time) {
		return parse(date + " " + (time.isEmpty() ? "23:59:59" : time), DATE_TIME);
	}

	/** Time left as the lists show it: "&lt;days&gt; HH:mm:ss", with a leading "-" once past. */
	static String left(long target) {
		long s = (target - System.currentTimeMillis()) / 1000;
		String sign = s < 0 ? "-" : "";
		s = Math.abs(s);
		return sign + (s / 86400) + " " + String.format(Locale.ROOT, "%02d:%02d:%02d", s % 86400 / 3600, s % 3600 / 60, s % 60);
	}

	static JSONObject copy(JSONObject o, String... keys) throws JSONException {
		JSONObject c = new JSONObject();
		for (String k : keys) c.put(k, o.optString(k, ""));
		return c;
	}
}
