/*
 * Stand-in for the app's backend (a replacement used for local runs and tests): the operations of
 * class "event_poll": public, hosted and private polls with likes, comments and their votes,
 * questions and answers, joining by code, sharing, editing and the spreadsheet export.
 */
package backend;

import backend.Server.Part;
import backend.Server.Req;
import backend.Store.Comment;
import backend.Store.Member;
import backend.Store.Poll;
import backend.Store.Question;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each case of handle reads its fields from the request and either changes the shared Store in
 * place or builds a JSON answer, and any failure is raised through Server.fail, so no case returns
 * an error object itself.
 */
class Polls {
	/**
	 * The only feature values fill and list accept; "private" limits visibility to members, and
	 * "sniff_hosted" turns on has_badge in the detail answer.
	 */
	static final List<String> FEATURES = Arrays.asList("public", "sniff_hosted", "private");

	static JSONObject handle(Store s, String action, Req r) throws Exception {
		// Every action first resolves the caller through s.auth, so me is the acting member in
		// each branch below.
		Member me = s.auth(r);
		switch (action) {
		case "reg_event_poll": {
			Poll p = new Poll();
			// created is set before fill because fill falls back to the creation day and time when
			// no event date is sent.
			p.created = System.currentTimeMillis();
			p.creator = me.id;
			fill(s, p, r);
			// The id and code are assigned only after fill has passed, so a rejected request
			// stores no poll.
			p.id = s.nextId();
			// A new code is drawn until no stored poll has it; the check is case-insensitive, and
			// the alphabet leaves out I, O, 0 and 1. The new poll is not in s.polls yet, so it
			// cannot collide with itself.
			do p.code = s.randomText(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"); while (byCode(s, p.code) != null);
			// The creator becomes a member, which is what lets them pass the visibility check on
			// their own private poll.
			p.members.add(me.id);
			s.polls.put(p.id, p);
			return Server.put(Users.ok("Event poll created"), "event_code", p.code, "event_id", p.id);
		}
		case "edit_event_poll": {
			Poll p = poll(s, me, r.get("event_id"));
			if (!p.creator.equals(me.id)) throw Server.fail("Only the creator can edit this event poll");
			fill(s, p, r);
			return Users.ok("Event poll updated");
		}
		case "get_event_poll": return list(s, me, r);
		case "get_detail_event_poll":
			return Server.put(new JSONObject(), "data", new JSONArray().put(json(s, poll(s, me, r.get("event_id")), me, true)));
		case "add_event_id": {
			Poll p = byCode(s, r.get("private_event_code").trim());
			if (p == null) throw Server.fail("No event poll has this code");
			// The result of members.add picks the message: true is a new join, false means the
			// member was already in. Joining by code works for any feature, not only private
			// polls.
			return Users.ok(p.members.add(me.id) ? "You have joined " + p.title : "You have already joined " + p.title);
		}
		case "vote_event_poll": {
			Poll p = poll(s, me, r.get("event_id"));
			String type = r.get("type");
			if (!type.equals("1") && !type.equals("0")) throw Server.fail("Invalid vote");
			closed(p);
			// Likes are keyed by member, so a second vote replaces the first, for example a like
			// ("1") turned into a dislike ("0").
			p.likes.put(me.id, Integer.valueOf(type));
			return Users.ok(type.equals("1") ? "You like this event" : "You dislike this event");
		}
		case "vote_event_poll_private": {
			Poll p = poll(s, me, r.get("event_id"));
			closed(p);
			List<String> ids = r.all("option[]"), checked = r.all("checked[]");
			if (ids.size() != checked.size()) throw Server.fail("The questions and answers do not match");
			// The member's earlier answers are copied, so questions left out of this request keep
			// their old answer. A failure midway leaves the stored answers untouched, because the
			// copy is stored only at the end.
			Map<String, String> answers = new LinkedHashMap<String, String>(p.answers.getOrDefault(me.id, new LinkedHashMap<String, String>()));
			for (int i = 0; i < ids.size(); i++) {
				Question q = null;
				for (Question each : p.questions) if (each.id.equals(ids.get(i))) q = each;
				if (q == null) throw Server.fail("Question not found");
				String c = checked.get(i).trim();
				// An empty value or "0" withdraws the answer. Otherwise the option must exist and
				// have text; for example "2" is kept only when the question's second option is not
				// blank.
				if (c.isEmpty() || c.equals("0")) answers.remove(q.id);
				else if (q.option(c) != null && !q.option(c).isEmpty()) answers.put(q.id, c);
				else throw Server.fail("Invalid answer to: " + q.question);
			}
			p.answers.put(me.id, answers);
			return Users.ok("Your answers have been saved");
		}
		case "vote_event_comment": {
			String type = r.get("type");
			if (!type.equals("1") && !type.equals("0")) throw Server.fail("Invalid vote");
			for (Poll p : s.polls.values())
				for (Comment c : p.comments)
					if (c.id.equals(r.get("comment_id"))) {
						// This call only runs the visibility check and throws for a private poll
						// the member has not joined; its result is not used.
						poll(s, me, p.id);
						c.votes.put(me.id, Integer.valueOf(type));
						return Users.ok(type.equals("1") ? "Voted up" : "Voted down");
					}
			throw Server.fail("Comment not found");
		}
		case "add_comment": {
			Poll p = poll(s, me, r.get("event_id"));
			Comment c = new Comment();
			c.text = r.get("comment").trim();
			if (c.text.isEmpty()) throw Server.fail("Please write a comment");
			c.id = s.nextId();
			c.author = me.id;
			c.time = System.currentTimeMillis();
			p.comments.add(c);
			// The creator is told about comments from others, but not about their own.
			if (!p.creator.equals(me.id)) s.notify(s.members.get(p.creator), me, me.full() + " commented on " + p.title, p.id, "poll");
			return Users.ok("Comment added");
		}
		case "share_event_poll": {
			Poll p = poll(s, me, r.get("event_id"));
			List<String> ids = r.all("friend_id[]");
			if (ids.isEmpty()) throw Server.fail("Please choose at least one friend");
			// All ids are checked before anyone is added, so one non-friend rejects the whole
			// share and nothing changes.
			for (String id : ids) if (!me.friends.contains(id)) throw Server.fail("You can only share with your friends");
			for (String id : ids) {
				// Joining the members list is what gives the friend access to a private poll
				// through poll().
				p.members.add(id);
				s.notify(s.members.get(id), me, me.full() + " shared the event poll " + p.title + " with you", p.id, "poll");
			}
			return Users.ok("The event poll has been shared");
		}
		case "export_event_poll": {
			Poll p = poll(s, me, r.get("event_id"));
			if (!p.creator.equals(me.id)) throw Server.fail("Only the creator can export this event poll");
			return Server.put(Users.ok("Export ready"), "excel_path", s.putFile("export", "poll_" + p.id + ".xls", sheet(s, p)));
		}
		default:
			throw Server.fail("Unknown action: " + action);
		}
	}

	private static Poll byCode(Store s, String code) {
		// This is a linear scan that returns the first match, ignoring case, so "abc234" finds the
		// poll with code "ABC234".
		for (Poll p : s.polls.values()) if (p.code.equalsIgnoreCase(code)) return p;
		return null;
	}

	/** A poll the member may see: public and hosted ones, private ones only when joined or shared with. */
	private static Poll poll(Store s, Member me, String id) {
		Poll p = s.polls.get(id);
		if (p == null) throw Server.fail("Event poll not found");
		if (p.feature.equals("private") && !p.members.contains(me.id)) throw Server.fail("You have not joined this event poll");
		return p;
	}

	private static long deadline(Poll p) {
		// An undated poll never closes. A dated poll closes at its cut-off moment when a cut-off
		// date is set, and otherwise at the event's own date and time.
		if (!p.dated) return Long.MAX_VALUE;
		return p.cutDate.isEmpty() ? Store.at(p.date, p.time) : Store.at(p.cutDate, p.cutTime);
	}

	private static void closed(Poll p) {
		if (deadline(p) < System.currentTimeMillis()) throw Server.fail("Voting for this event poll has closed");
	}

	/** Sets a poll from the fields of reg_event_poll / edit_event_poll. */
	private static void fill(Store s, Poll p, Req r) {
		// All checks run before the first write to p, and the photo is stored only after them, so
		// a failed edit leaves the poll exactly as it was.
		String title = r.get("event_title").trim(), feature = r.get("feature").trim(), cost = r.get("cost_per_pax").trim();
		if (title.isEmpty()) throw Server.fail("Please enter a title");
		if (!FEATURES.contains(feature)) throw Server.fail("Unknown event poll type");
		String date = Store.date(r.get("event_date"), "Please choose a valid date");
		String time = Store.time(r.get("event_time"), "Please choose a valid time");
		String cutDate = Store.date(r.get("cut_off_date"), "Please choose a valid cut-off date");
		String cutTime = Store.time(r.get("cut_off_time"), "Please choose a valid cut-off time");
		// The date and time must be sent together or both left empty.
		if (date.isEmpty() != time.isEmpty()) throw Server.fail("Please choose both the date and the time");
		int costPerPax;
		try {
			// An empty cost is 0, and a decimal is rounded: "12.5" gives 13. Text that is not a
			// number is rejected.
			costPerPax = cost.isEmpty() ? 0 : (int) Math.round(Double.parseDouble(cost));
		} catch (NumberFormatException e) {
			throw Server.fail("Please enter a valid cost per pax");
		}
		// The question and option lists are matched by position, so entry i of each list belongs
		// to question i.
		List<String> texts = r.all("question[]"), o1 = r.all("option_1[]"), o2 = r.all("option_2[]"), o3 = r.all("option_3[]");
		List<Question> questions = new ArrayList<Question>();
		for (int i = 0; i < texts.size(); i++) {
			Question q = new Question();
			q.question = Server.at(texts, i);
			q.o1 = Server.at(o1, i);
			q.o2 = Server.at(o2, i);
			q.o3 = Server.at(o3, i);
			int answers = (q.o1.isEmpty() ? 0 : 1) + (q.o2.isEmpty() ? 0 : 1) + (q.o3.isEmpty() ? 0 : 1);
			// A row with no text and no options is skipped. Skipped rows do not count for the id
			// reuse below, because that uses questions.size().
			if (q.question.isEmpty() && answers == 0) continue;
			// For example, "Where?" with only option 1 set has one answer, and the request fails.
			if (q.question.isEmpty() || answers < 2) throw Server.fail("Every question needs its text and at least two answers");
			// The i-th kept question takes the id of the i-th old question, so answers already
			// stored under that id stay attached after an edit. Questions beyond the old count get
			// fresh ids.
			q.id = questions.size() < p.questions.size() ? p.questions.get(questions.size()).id : s.nextId();
			questions.add(q);
		}
		// The dates are assembled in a scratch Poll so the deadline can be checked on the new
		// values without changing p.
		Poll t = new Poll();
		// Once a poll is dated it stays dated: an edit with no date keeps the old date and time. A
		// poll that was never dated gets its creation day and time, so event_date is still filled.
		t.dated = !date.isEmpty() || p.dated;
		t.date = date.isEmpty() ? (p.date != null ? p.date : Store.format(p.created, Store.DATE)) : date;
		t.time = time.isEmpty() ? (p.time != null ? p.time : Store.format(p.created, Store.TIME)) : time;
		t.cutDate = cutDate;
		t.cutTime = cutDate.isEmpty() ? "" : cutTime;
		// Only dated polls are checked, and when a cut-off is set it is the cut-off moment that
		// must lie in the future.
		if (t.dated && deadline(t) < System.currentTimeMillis()) throw Server.fail("The event poll must end in the future");
		List<Part> photo = r.files("photo");
		if (!photo.isEmpty()) p.photo = s.putFile("upload", photo.get(0).filename, photo.get(0).data);
		p.title = title;
		p.feature = feature;
		p.location = r.get("location").trim();
		p.pax = r.get("no_of_pax").trim();
		p.description = r.get("description").trim();
		p.cost = costPerPax;
		// can_edit is optional: "0" turns editing off, any other value turns it on, and leaving it
		// out keeps the current setting.
		if (r.has("can_edit")) p.canEdit = r.get("can_edit").trim().equals("0") ? "0" : "1";
		p.dated = t.dated;
		p.date = t.date;
		p.time = t.time;
		p.cutDate = t.cutDate;
		p.cutTime = t.cutTime;
		p.questions = questions;
	}

	private static JSONObject list(Store s, Member me, Req r) {
		String feature = r.get("feature"), order = r.get("order_by");
		if (!FEATURES.contains(feature)) throw Server.fail("Unknown event poll type");
		List<Poll> found = new ArrayList<Poll>();
		for (Poll p : s.polls.values())
			if (p.feature.equals(feature) && (!feature.equals("private") || p.members.contains(me.id))) found.add(p);
		Comparator<Poll> latest = Comparator.comparingLong((Poll p) -> p.created).reversed();
		// order_by "2" sorts by most likes and "3" by most comments, by negating the counts; ties,
		// and any other order value, fall back to newest first.
		if (order.equals("2")) found.sort(Comparator.comparingInt((Poll p) -> -count(p.likes, 1)).thenComparing(latest));
		else if (order.equals("3")) found.sort(Comparator.comparingInt((Poll p) -> -p.comments.size()).thenComparing(latest));
		else found.sort(latest);
		JSONArray a = new JSONArray();
		for (Poll p : found) a.put(json(s, p, me, false));
		return Server.put(new JSONObject(), "data", a);
	}

	private static int count(Map<String, Integer> votes, int value) {
		int n = 0;
		for (Integer v : votes.values()) if (v == value) n++;
		return n;
	}

	private static int byGender(Store s, Map<String, Integer> votes, String gender, Integer value) {
		int n = 0;
		for (Map.Entry<String, Integer> e : votes.entrySet())
			if ((value == null || e.getValue().equals(value)) && s.members.get(e.getKey()).gender.toLowerCase(Locale.ROOT).equals(gender)) n++;
		return n;
	}

	/** A poll as the list (detail false) or the detail screen reads it. */
	private static JSONObject json(Store s, Poll p, Member me, boolean detail) {
		Member creator = s.members.get(p.creator);
		Integer mine = p.likes.get(me.id);
		JSONArray comments = new JSONArray();
		for (Comment c : p.comments) {
			Member author = s.members.get(c.author);
			Integer vote = c.votes.get(me.id);
			String time = Store.format(c.time, Store.DATE_TIME);
			comments.put(Server.put(new JSONObject(), "comment_id", c.id, "post_date_time", time, "formated_for_android", time,
					"comment", c.text, "member_name", author.first, "member_photo", author.photo,
					"total_like_comment", String.valueOf(count(c.votes, 1)), "total_dislike_comment", String.valueOf(count(c.votes, 0)),
					"vote_flag", vote == null ? "-1" : String.valueOf(vote), "report_comment", c.reports.contains(me.id) ? "1" : "0"));
		}
		JSONObject o = Server.put(new JSONObject(), "event_id", p.id, "event_code", p.code, "event_title", p.title,
				"event_photo", p.photo, "event_date", p.date, "event_time", p.time, "post_by", creator.first,
				"post_date_time", Store.format(p.created, "dd MMM yyyy, hh.mma"), "description", p.description,
				"location", p.location, "pax", p.pax, "event_feature", p.feature,
				"can_vote", deadline(p) < System.currentTimeMillis() ? "0" : "1",
				"event_cut_off_date", p.cutDate, "event_cut_off_time", p.cutTime, "cost_per_pax", String.valueOf(p.cost),
				"total_like", String.valueOf(count(p.likes, 1)), "total_dislike", String.valueOf(count(p.likes, 0)),
				"total_comments", String.valueOf(p.comments.size()), "vote_flag", mine == null ? "-1" : String.valueOf(mine),
				"comments", comments);
		// A list entry carries time_left as formatted by Store.left and skips the questions and
		// gender totals.
		if (!detail) return Server.put(o, "time_left", p.dated ? Store.left(deadline(p)) : "");
		JSONArray questions = new JSONArray();
		Map<String, String> answers = p.answers.getOrDefault(me.id, new LinkedHashMap<String, String>());
		for (Question q : p.questions)
			questions.put(Server.put(new JSONObject(), "option_id", q.id, "question", q.question, "option_1", q.o1,
					"option_2", q.o2, "option_3", q.o3, "selected", answers.getOrDefault(q.id, "0")));
		// This gives whole seconds until the deadline, for example "90" when 90 s remain. It is 0
		// once the deadline has passed and also for undated polls, even though deadline gives
		// Long.MAX_VALUE for those.
		long left = p.dated ? Math.max(0, (deadline(p) - System.currentTimeMillis()) / 1000) : 0;
		return Server.put(o, "time_left", String.valueOf(Math.min(left, Integer.MAX_VALUE)),
				"total_male_like", String.valueOf(byGender(s, p.likes, "male", 1)),
				"total_female_like", String.valueOf(byGender(s, p.likes, "female", 1)),
				"total_vote_male", String.valueOf(byGender(s, p.likes, "male", null)),
				"total_vote_female", String.valueOf(byGender(s, p.likes, "female", null)),
				"has_badge", p.feature.equals("sniff_hosted") ? "1" : "0",
				"can_edit", p.creator.equals(me.id) && p.canEdit.equals("1") ? "1" : "0", "event_poll_option", questions);
	}

	/** The export: a SpreadsheetML workbook (opened by spreadsheet programs as .xls). */
	private static byte[] sheet(Store s, Poll p) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?mso-application progid=\"Excel.Sheet\"?>\n"
				+ "<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n"
				+ "<Worksheet ss:Name=\"Event poll\"><Table>\n");
		// The sheet has four blocks, each followed by a blank row: the summary, the vote count of
		// each option, one row per member who answered, and then the comments.
		row(x, "Event poll", p.title);
		row(x, "Code", p.code);
		row(x, "Posted by", s.members.get(p.creator).full());
		row(x, "Date", p.date + " " + p.time);
		row(x, "Location", p.location);
		row(x, "Likes", count(p.likes, 1));
		row(x, "Dislikes", count(p.likes, 0));
		row(x);
		row(x, "Question", "Answer", "Votes");
		for (Question q : p.questions)
			for (String n : new String[] { "1", "2", "3" }) {
				// Blank options are left out of the counts. Each count is the number of members
				// whose stored answer to the question is this option number.
				if (q.option(n).isEmpty()) continue;
				int votes = 0;
				for (Map<String, String> a : p.answers.values()) if (n.equals(a.get(q.id))) votes++;
				row(x, q.question, q.option(n), votes);
			}
		row(x);
		List<Object> head = new ArrayList<Object>();
		head.add("Member");
		for (Question q : p.questions) head.add(q.question);
		row(x, head.toArray());
		for (Map.Entry<String, Map<String, String>> e : p.answers.entrySet()) {
			List<Object> cells = new ArrayList<Object>();
			cells.add(s.members.get(e.getKey()).full());
			// The cell shows the text of the option the member picked, found from the stored
			// option number.
			for (Question q : p.questions) cells.add(q.option(e.getValue().getOrDefault(q.id, "")));
			row(x, cells.toArray());
		}
		row(x);
		row(x, "Comment by", "Time", "Comment", "Up", "Down");
		for (Comment c : p.comments)
			row(x, s.members.get(c.author).full(), Store.format(c.time, Store.DATE_TIME), c.text, count(c.votes, 1), count(c.votes, 0));
		return x.append("</Table></Worksheet>\n</Workbook>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void row(StringBuilder x, Object... cells) {
		x.append("<Row>");
		for (Object c : cells)
			x.append("<Cell><Data ss:Type=\"").append(c instanceof Integer ? "Number" : "String").append("\">")
					.append(String.valueOf(c).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</Data></Cell>");
		x.append("</Row>\n");
	}
}
