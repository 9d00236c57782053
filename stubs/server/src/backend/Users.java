/*
 * Stand-in for the app's backend (a replacement used for local runs and tests): the operations of
 * classes "user", "crm" and "deal" (accounts, e-mail verification, log in and out, passwords,
 * terms and privacy flags, profile, friends, notifications, device tokens, content pages, deals).
 */
package backend;

import backend.Server.Req;
import backend.Store.Comment;
import backend.Store.Member;
import backend.Store.Poll;
import backend.Store.Zap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class Users {

	static JSONObject handle(Store s, String action, Req r) throws Exception {
		switch (action) {
		case "register": return register(s, r);
		case "manual_login": return manualLogin(s, r);
		case "mobile_login": return mobileLogin(s, r);
		case "forgot_password": return forgotPassword(s, r);
		case "update_terms_of_service": return flag(s, r, true);
		case "update_privacy_policy": return flag(s, r, false);
		case "get_privacy_policy":
			return data(Server.put(new JSONObject(), "content_description", s.data.optString("privacy")));
		case "get_terms_of_service": return data(Server.put(new JSONObject(), "content", s.data.optString("terms")));
		case "get_splash_screen": return data(Server.put(new JSONObject(), "photo", s.data.optString("splash")));
		case "update_reg_id": {
			Member m = s.byAppId(r.get("user_id"));
			if (m == null) throw Server.fail("Unknown user");
			if (r.get("reg_id").trim().isEmpty()) throw Server.fail("Missing registration id");
			s.recordDevice(m, "gcm:" + r.get("reg_id").trim());
			return ok("Device registered");
		}
		}
		Member me = s.auth(r);
		switch (action) {
		case "get_my_profile":
			return data(Server.put(new JSONObject(), "email", me.email, "first_name", me.first, "last_name", me.last,
					"gender", me.gender, "photo", me.photo, "interests", me.interests, "sports", me.sports, "birthday", me.birthday));
		case "change_password": {
			if (me.password == null || !me.password.equals(r.get("current_password")))
				throw Server.fail("Your current password is not correct");
			if (!r.get("new_password").equals(r.get("confirm_new_password"))) throw Server.fail("The new passwords do not match");
			checkPassword(r.get("new_password"));
			me.password = r.get("new_password");
			return ok("Your password has been changed");
		}
		case "edit_profile": {
			String birthday = Store.date(r.get("birthday"), "Birthday must be in the form yyyy-MM-dd");
			me.interests = r.get("interests").trim();
			me.sports = r.get("sports").trim();
			if (!r.get("first_name").trim().isEmpty()) me.first = r.get("first_name").trim();
			if (!r.get("last_name").trim().isEmpty()) me.last = r.get("last_name").trim();
			if (!birthday.isEmpty()) me.birthday = birthday;
			if (!r.get("photo").trim().isEmpty()) me.photo = r.get("photo").trim();
			if (!r.get("gender").trim().isEmpty()) me.gender = r.get("gender").trim();
			return ok("Your profile has been updated");
		}
		case "mobile_logout":
			s.sessions.remove(r.get("token"));
			return ok("You have logged out");
		case "crm_update_device_token":
			if (r.get("device_token_crm").trim().isEmpty()) throw Server.fail("Missing device token");
			s.recordDevice(me, "crm:" + r.get("device_token_crm").trim());
			return ok("Device token updated");
		case "get_notification": {
			List<JSONObject> notes = new ArrayList<JSONObject>(me.notes);
			Collections.reverse(notes);
			return Server.put(new JSONObject(), "data", new JSONArray(notes));
		}
		case "get_all_user": {
			String key = r.get("keyword").trim().toLowerCase(Locale.ROOT);
			if (key.isEmpty()) throw Server.fail("Please enter a name or e-mail to search for");
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (Member m : s.members.values())
				if (m != me && m.verified && !m.blocked.contains(me.id) && !me.blocked.contains(m.id)
						&& (m.full().toLowerCase(Locale.ROOT).contains(key) || m.email.toLowerCase(Locale.ROOT).contains(key)))
					found.add(s.person(m, "member_id"));
			return Server.put(new JSONObject(), "data", new JSONArray(found));
		}
		case "get_friend_list": {
			JSONObject lists = new JSONObject();
			lists.put("friend_list", people(s, me.friends));
			lists.put("pending_request", people(s, me.requests));
			lists.put("blocked_list", people(s, me.blocked));
			return Server.put(new JSONObject(), "data", lists);
		}
		case "get_friend_list_by_event": {
			Zap z = s.zaps.get(r.get("event_id"));
			if (z == null || !(z.host.equals(me.id) || z.invitees.contains(me.id))) throw Server.fail("Zap not found");
			JSONArray a = new JSONArray();
			for (String id : me.friends)
				a.put(Server.put(s.person(s.members.get(id), "id"), "invited_status",
						z.invitees.contains(id) || z.host.equals(id) ? "1" : "0"));
			return Server.put(new JSONObject(), "data", a);
		}
		case "add_friend": {
			Member f = s.member(r.get("friend_id"));
			if (f == me) throw Server.fail("You cannot add yourself");
			if (f.blocked.contains(me.id) || me.blocked.contains(f.id)) throw Server.fail("You cannot add this user");
			if (me.friends.contains(f.id)) throw Server.fail("You are already friends with " + f.full());
			if (f.requests.contains(me.id)) throw Server.fail("You have already sent a friend request to " + f.full());
			if (me.requests.remove(f.id)) return befriend(s, me, f);
			f.requests.add(me.id);
			s.notify(f, me, me.full() + " sent you a friend request", "", "friend");
			return ok("Friend request sent");
		}
		case "response_request_friend": {
			Member f = s.member(r.get("friend_id"));
			if (!me.requests.contains(f.id)) throw Server.fail("There is no friend request from this user");
			if (r.get("status").equals("1")) {
				me.requests.remove(f.id);
				return befriend(s, me, f);
			}
			if (!r.get("status").equals("-1")) throw Server.fail("Invalid status");
			me.requests.remove(f.id);
			return ok("Friend request denied");
		}
		case "block_unblock_friend": {
			Member f = s.member(r.get("friend_id"));
			if (f == me) throw Server.fail("You cannot block yourself");
			if (r.get("status").equals("-2")) {
				me.blocked.add(f.id);
				me.friends.remove(f.id);
				f.friends.remove(me.id);
				me.requests.remove(f.id);
				f.requests.remove(me.id);
				return ok(f.full() + " has been blocked");
			}
			if (!r.get("status").equals("1")) throw Server.fail("Invalid status");
			if (!me.blocked.remove(f.id)) throw Server.fail(f.full() + " is not blocked");
			return ok(f.full() + " has been unblocked");
		}
		case "feedback": {
			String text = r.get("feedback").trim();
			if (text.isEmpty()) throw Server.fail("Please enter your feedback");
			String entry = "from " + r.get("username").trim() + " <" + me.email + ">: " + text;
			System.out.println("FEEDBACK " + entry);
			return ok("Thank you for your feedback");
		}
		case "report_comment": {
			for (Poll p : s.polls.values())
				for (Comment c : p.comments)
					if (c.id.equals(r.get("comment_id"))) {
						if (c.author.equals(me.id)) throw Server.fail("You cannot report your own comment");
						if (!c.reports.add(me.id)) throw Server.fail("You have already reported this comment");
						System.out.println("REPORT comment " + c.id + " on event poll " + p.id + " by member " + me.id + ": " + c.text);
						return ok("The comment has been reported");
					}
			throw Server.fail("Comment not found");
		}
		case "get_wallpapers": return listOf(s, "wallpapers", "wallpaper_id", "wallpaper_title", "photo");
		case "get_faq": return listOf(s, "faq", "question", "answer");
		case "get_advertisement": return data(Server.put(new JSONObject(), "ads_image", s.data.optString("advert")));
		case "get_deal_list": {
			String category = r.get("category");
			if (!category.equals("corporate") && !category.equals("individual")) throw Server.fail("Unknown deal category");
			JSONArray all = s.data.getJSONArray("deals"), a = new JSONArray();
			for (int i = 0; i < all.length(); i++)
				if (all.getJSONObject(i).optString("category").equals(category))
					a.put(Store.copy(all.getJSONObject(i), "title", "content", "discount", "currency", "price", "photo_mini", "photo_large", "link"));
			return Server.put(new JSONObject(), "data", a);
		}
		default:
			throw Server.fail("Unknown action: " + action);
		}
	}

	static JSONObject ok(String message) {
		return Server.put(new JSONObject(), "err_msg", message);
	}

	static JSONObject data(JSONObject item) {
		return Server.put(new JSONObject(), "data", new JSONArray().put(item));
	}

	private static JSONObject listOf(Store s, String key, String... fields) throws Exception {
		JSONArray all = s.data.getJSONArray(key), a = new JSONArray();
		for (int i = 0; i < all.length(); i++) a.put(Store.copy(all.getJSONObject(i), fields));
		return Server.put(new JSONObject(), "data", a);
	}

	private static JSONArray people(Store s, Iterable<String> ids) {
		JSONArray a = new JSONArray();
		for (String id : ids) a.put(s.person(s.members.get(id), "id"));
		return a;
	}

	/** Accepts the friend request that f sent to me (already taken off my requests). */
	private static JSONObject befriend(Store s, Member me, Member f) {
		me.friends.add(f.id);
		f.friends.add(me.id);
		s.notify(f, me, me.full() + " accepted your friend request", "", "friend");
		return ok("You are now friends with " + f.full());
	}

	private static void checkPassword(String password) {
		if (password.length() < 6) throw Server.fail("The password must have at least 6 characters");
	}

	private static String link(Member m) {
		return Store.BASE + "/" + m.id + "/" + m.hash + "?type=verify";
	}

	private static void sendVerification(Store s, Member m) {
		String link = link(m);
		System.setProperty("backend.verify." + m.email.toLowerCase(Locale.ROOT), link);
		s.mail(m.email, "Please verify your account: " + link);
	}

	private static JSONObject register(Store s, Req r) {
		String email = r.get("email").trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw Server.fail("Please enter a valid e-mail address");
		Member old = s.byEmail(email);
		if (old != null && old.password == null)
			throw new Server.Fail("23", "This e-mail is already registered through Facebook. Please log in with Facebook.");
		if (old != null) throw new Server.Fail("22", "This e-mail is already registered");
		checkPassword(r.get("password"));
		if (r.get("first_name").trim().isEmpty()) throw Server.fail("Please enter your first name");
		if (!r.get("term_condition").equals("1") || !r.get("privacy_policy").equals("1"))
			throw Server.fail("Please accept the terms of service and the privacy policy");
		Member m = new Member();
		m.id = s.nextId();
		m.appId = "S" + m.id;
		m.email = email;
		m.password = r.get("password");
		m.first = r.get("first_name").trim();
		m.last = r.get("last_name").trim();
		m.readTerm = "1";
		m.readPrivacy = "1";
		m.hash = s.randomText(32, "0123456789abcdef");
		s.members.put(m.id, m);
		sendVerification(s, m);
		return ok("Registration successful. Please check your e-mail to verify your account.");
	}

	/** GET of the link e-mailed after registering. */
	static JSONObject verify(Store s, String id, String hash) {
		Member m = s.members.get(id);
		if (m == null || !m.hash.equals(hash)) throw Server.fail("This verification link is not valid");
		if (m.verified) return ok("Your account has already been verified. Please log in.");
		m.verified = true;
		return ok("Your account has been verified. Please log in.");
	}

	private static JSONObject login(Store s, Member m, String type) {
		String firstLogin = m.loggedInBefore ? "0" : "1";
		m.loggedInBefore = true;
		String token = s.newToken();
		s.sessions.put(token, m);
		return Server.put(ok("Welcome " + m.first), "data", Server.put(new JSONObject(), "member_id", m.id, "user_id", m.appId,
				"email", m.email, "name", m.full(), "first_name", m.first, "last_name", m.last, "gender", m.gender,
				"photo", m.photo, "interests", m.interests, "sports", m.sports, "type", type, "member_type", "1",
				"birthday", m.birthday, "token", token, "login_type", type, "first_login", firstLogin,
				"flag_read_privacy_policy", m.readPrivacy, "flag_read_term_condition", m.readTerm));
	}

	private static JSONObject manualLogin(Store s, Req r) {
		Member m = s.byEmail(r.get("email"));
		if (m == null || m.password == null || !m.password.equals(r.get("password")))
			throw Server.fail("The e-mail or password is not correct");
		if (!m.verified) throw Server.fail("Please verify your e-mail address first: open the link we sent you");
		return login(s, m, "sniff");
	}

	/** Log in through a sign-in service (type "fb", "qq", ...): the account is made on first use. */
	private static JSONObject mobileLogin(Store s, Req r) {
		String socialId = r.get("user_id").trim(), type = r.get("type").trim().isEmpty() ? "fb" : r.get("type").trim();
		if (socialId.isEmpty()) throw Server.fail("Missing account id of the sign-in service");
		String key = type + ":" + socialId;
		Member m = s.social.containsKey(key) ? s.members.get(s.social.get(key)) : s.byEmail(r.get("email"));
		if (m == null) {
			m = new Member();
			m.id = s.nextId();
			m.appId = s.byAppId(socialId) == null ? socialId : key;
			m.email = r.get("email").trim();
			s.members.put(m.id, m);
		}
		s.social.put(key, m.id);
		m.verified = true;
		if (m.first.isEmpty()) m.first = r.get("first_name").trim();
		if (m.last.isEmpty()) m.last = r.get("last_name").trim();
		if (m.gender.isEmpty()) m.gender = r.get("gender").trim();
		if (m.photo.isEmpty()) m.photo = r.get("photo").trim();
		if (m.birthday.isEmpty() && Store.parse(r.get("birthday"), Store.DATE) >= 0) m.birthday = r.get("birthday").trim();
		return login(s, m, type);
	}

	private static JSONObject forgotPassword(Store s, Req r) {
		Member m = s.byEmail(r.get("email"));
		if (m == null) throw Server.fail("This e-mail is not registered");
		if (!m.verified) sendVerification(s, m);
		m.password = s.randomText(8, "abcdefghjkmnpqrstuvwxyz23456789");
		s.mail(m.email, "Your password has been reset. Your new password is: " + m.password);
		return ok("A new password has been sent to your e-mail");
	}

	private static JSONObject flag(Store s, Req r, boolean terms) {
		Member m = s.byEmail(r.get("email"));
		if (m == null) throw Server.fail("This e-mail is not registered");
		String v = r.get("status");
		if (!v.equals("0") && !v.equals("1")) throw Server.fail("Invalid status");
		if (terms) m.readTerm = v;
		else m.readPrivacy = v;
		return ok("Saved");
	}
}
