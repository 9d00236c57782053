/*
 * Stand-in for the app's backend (a replacement used for local runs and tests): the operations of
 * class "event", the zaps: a host proposes up to three options, invites friends, invitees vote
 * (or say they are not going) until the cut-off, the host confirms one option or cancels.
 */
package backend;

import backend.Server.Part;
import backend.Server.Req;
import backend.Store.Member;
import backend.Store.Option;
import backend.Store.Zap;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class Zaps {

	static JSONObject handle(Store s, String action, Req r) throws Exception {
		Member me = s.auth(r);
		switch (action) {
		case "reg_zap": return create(s, me, r);
		case "get_zap_list": return list(s, me, r);
		case "get_zap_detail": return detail(s, me, zap(s, me, r.get("event_id")));
		case "attendee_confirm_event": {
			Zap z = zap(s, me, r.get("event_id"));
			if (z.host.equals(me.id)) throw Server.fail("You are the host of this zap");
			open(z);
			Member host = s.members.get(z.host);
			if (r.get("status_confirm").equals("1")) {
				if (!z.hostOption.isEmpty()) throw Server.fail("The host has already confirmed this zap");
				if (cutoff(z) < System.currentTimeMillis()) throw Server.fail("Voting for this zap has closed");
				Option o = option(z, r.get("event_option_id"));
				z.votes.put(me.id, o.id);
				z.declined.remove(me.id);
				s.notify(host, me, me.full() + " voted for " + o.title + " in " + z.title, z.id, "zap");
				return Users.ok("Your vote has been saved");
			}
			if (!z.declined.add(me.id)) throw Server.fail("You have already said you are not going");
			z.votes.remove(me.id);
			s.notify(host, me, me.full() + " is not going to " + z.title, z.id, "zap");
			return Users.ok("You are not going to " + z.title);
		}
		case "host_confirm_event": {
			for (Zap z : s.zaps.values())
				for (Option o : z.options)
					if (o.id.equals(r.get("event_option_id"))) {
						if (!z.host.equals(me.id)) throw Server.fail("Only the host can confirm this zap");
						open(z);
						if (!z.hostOption.isEmpty()) throw Server.fail("This zap has already been confirmed");
						z.hostOption = o.id;
						for (String id : z.invitees)
							if (!z.declined.contains(id))
								s.notify(s.members.get(id), me, me.full() + " confirmed " + z.title + ": " + o.title, z.id, "zap");
						return Users.ok("The zap has been confirmed");
					}
			throw Server.fail("Option not found");
		}
		case "cancel_event": {
			Zap z = hosted(s, me, r.get("event_id"));
			open(z);
			z.cancelled = true;
			for (String id : z.invitees)
				if (!z.declined.contains(id)) s.notify(s.members.get(id), me, me.full() + " cancelled " + z.title, z.id, "zap");
			return Users.ok("The zap has been cancelled");
		}
		case "delete_event_history": {
			Zap z = zap(s, me, r.get("event_id"));
			if (!feature(z, me.id).equals("history")) throw Server.fail("Only zaps in the history can be deleted");
			z.deleted.add(me.id);
			return Users.ok("The zap has been deleted");
		}
		case "add_zap_invitee": {
			Zap z = hosted(s, me, r.get("event_id"));
			open(z);
			List<String> ids = r.all("friend_id[]");
			if (ids.isEmpty()) throw Server.fail("Please choose at least one friend");
			for (String id : ids)
				if (!me.friends.contains(id)) throw Server.fail("You can only invite your friends");
			for (String id : ids)
				if (z.invitees.add(id)) s.notify(s.members.get(id), me, me.full() + " invited you to " + z.title, z.id, "zap");
			return Users.ok("Your friends have been invited");
		}
		default:
			throw Server.fail("Unknown action: " + action);
		}
	}

	/** "history" (cancelled, over, or the member is not going), "main" (confirmed) or "pending". */
	static String feature(Zap z, String memberId) {
		if (z.cancelled || z.declined.contains(memberId) || Store.at(z.date, z.time) < System.currentTimeMillis()) return "history";
		return z.hostOption.isEmpty() ? "pending" : "main";
	}

	private static long cutoff(Zap z) {
		return Math.min(Store.at(z.cutDate, z.cutTime), Store.at(z.date, z.time));
	}

	private static void open(Zap z) {
		if (z.cancelled) throw Server.fail("This zap has been cancelled");
		if (Store.at(z.date, z.time) < System.currentTimeMillis()) throw Server.fail("This zap is over");
	}

	private static Zap zap(Store s, Member me, String id) {
		Zap z = s.zaps.get(id);
		if (z == null || !(z.host.equals(me.id) || z.invitees.contains(me.id))) throw Server.fail("Zap not found");
		return z;
	}

	private static Zap hosted(Store s, Member me, String id) {
		Zap z = zap(s, me, id);
		if (!z.host.equals(me.id)) throw Server.fail("Only the host can do this");
		return z;
	}

	private static Option option(Zap z, String id) {
		for (Option o : z.options) if (o.id.equals(id)) return o;
		throw Server.fail("Option not found");
	}

	private static JSONObject create(Store s, Member me, Req r) {
		String title = r.get("topic").trim();
		if (title.isEmpty()) throw Server.fail("Please enter a topic");
		Zap z = new Zap();
		z.date = Store.date(r.get("date"), "Please choose a valid date");
		z.time = Store.time(r.get("time"), "Please choose a valid time");
		if (z.date.isEmpty() || z.time.isEmpty()) throw Server.fail("Please choose the date and time of the zap");
		z.cutDate = Store.date(r.get("cut_off_date"), "Please choose a valid cut-off date");
		z.cutTime = Store.time(r.get("cut_off_time"), "Please choose a valid cut-off time");
		if (z.cutDate.isEmpty()) z.cutDate = z.date;
		if (Store.at(z.date, z.time) <= System.currentTimeMillis()) throw Server.fail("The zap must be in the future");
		if (z.cutDate.compareTo(z.date) > 0) throw Server.fail("The cut-off date must not be after the zap");
		if (cutoff(z) <= System.currentTimeMillis()) throw Server.fail("The cut-off must be in the future");
		List<String> titles = r.all("option_title[]"), prices = r.all("price[]"), addresses = r.all("address[]"),
				descriptions = r.all("description[]"), names = r.all("photo[name][]"), bytes = r.all("photo[byte][]");
		List<Part> photos = r.files("photo[]");
		if (titles.isEmpty()) throw Server.fail("Please add at least one option");
		if (titles.size() > 3) throw Server.fail("A zap has at most three options");
		for (int i = 0; i < titles.size(); i++) {
			Option o = new Option();
			o.id = s.nextId();
			o.title = Server.at(titles, i);
			o.price = Server.at(prices, i).isEmpty() ? "0" : Server.at(prices, i);
			o.address = Server.at(addresses, i);
			o.description = Server.at(descriptions, i);
			if (o.title.isEmpty()) throw Server.fail("Every option needs a title");
			try {
				Double.parseDouble(o.price);
			} catch (NumberFormatException e) {
				throw Server.fail("Please enter a valid price for " + o.title);
			}
			if (i < photos.size() && !photos.get(i).filename.isEmpty()) o.photo = s.putFile("upload", photos.get(i).filename, photos.get(i).data);
			else if (i < bytes.size())
				o.photo = s.putFile("upload", Server.at(names, i).replaceAll(".*[/\\\\]", ""), Base64.getMimeDecoder().decode(bytes.get(i)));
			else o.photo = "";
			z.options.add(o);
		}
		z.id = s.nextId();
		z.host = me.id;
		z.title = title;
		s.zaps.put(z.id, z);
		return Server.put(Users.ok("Zap created"), "event_id", z.id);
	}

	private static JSONObject list(Store s, Member me, Req r) throws Exception {
		String type = r.get("type"), key = r.get("keyword").trim().toLowerCase(Locale.ROOT);
		String want = type.equals("1") ? "main" : type.equals("2") ? "pending" : type.equals("3") ? "history" : null;
		if (want == null) throw Server.fail("Unknown list type");
		List<Zap> found = new ArrayList<Zap>();
		for (Zap z : s.zaps.values())
			if ((z.host.equals(me.id) || z.invitees.contains(me.id)) && !z.deleted.contains(me.id)
					&& feature(z, me.id).equals(want) && z.title.toLowerCase(Locale.ROOT).contains(key))
				found.add(z);
		Comparator<Zap> byDate = Comparator.comparingLong(z -> Store.at(z.date, z.time));
		found.sort(want.equals("history") ? byDate.reversed() : byDate);
		JSONArray a = new JSONArray();
		for (Zap z : found) {
			JSONArray voted = new JSONArray();
			for (String id : z.votes.keySet()) voted.put(s.person(s.members.get(id), "member_id"));
			a.put(Server.put(new JSONObject(), "event_id", z.id, "event_title", z.title, "event_date", z.date,
					"event_time", z.time, "event_cut_off_date", z.cutDate, "event_cut_off_time", z.cutTime,
					"member_created", s.members.get(z.host).full(), "attendee_number", String.valueOf(z.votes.size()),
					"type", z.host.equals(me.id) ? "hosted" : "invited", "time_left", Store.left(Store.at(z.date, z.time)),
					"voted", voted));
		}
		return Server.put(new JSONObject(), "data", a);
	}

	private static JSONObject detail(Store s, Member me, Zap z) throws Exception {
		boolean host = z.host.equals(me.id);
		int pending = 0;
		for (String id : z.invitees) if (!z.votes.containsKey(id) && !z.declined.contains(id)) pending++;
		JSONArray options = new JSONArray();
		for (Option o : z.options) {
			JSONArray voted = new JSONArray();
			if (o.id.equals(z.hostOption)) voted.put(s.person(s.members.get(z.host), "member_id"));
			for (String id : z.votes.keySet()) if (z.votes.get(id).equals(o.id)) voted.put(s.person(s.members.get(id), "member_id"));
			boolean mine = host ? o.id.equals(z.hostOption) : o.id.equals(z.votes.get(me.id));
			options.put(Server.put(new JSONObject(), "event_option_id", o.id, "event_title", o.title, "event_price", o.price,
					"event_address", o.address, "event_image_large", o.photo, "event_description", o.description,
					"number_of_attendee", String.valueOf(voted.length()), "has_voted", mine ? "1" : "0", "voted", voted));
		}
		return Server.put(new JSONObject(), "is_confirmed", z.hostOption.isEmpty() ? "0" : "1", "event_title", z.title,
				"organized_by", s.members.get(z.host).full(), "event_date", z.date, "event_time", z.time,
				"event_cut_off_date", z.cutDate, "event_cut_off_time", z.cutTime, "event_zap_feature", feature(z, me.id),
				"event_category", host ? "hosted" : "invited", "host_option_id", z.hostOption,
				"pending_votes", pending + (pending == 1 ? " pending vote" : " pending votes"), "data", options);
	}
}
