package com.dorretra.android.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorretra.android.AppTest;
import com.dorretra.android.http.exception.RegisteredException;
import com.dorretra.android.http.exception.RegisteredFbException;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.http.exception.TokenInvalidException;
import com.dorretra.android.model.EventOption;
import com.dorretra.android.model.EventPoll;
import com.dorretra.android.model.User;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The connection classes' rules against the backend replacement (issue 3): envelope, token, register codes, photos, export. */
public class ConnectionRulesTest extends AppTest {

	private static byte[] get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(url, 200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static String file(String name, String content) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	@Test
	public void wrongTokenIsTokenInvalidAndOtherFailuresCarryTheServerMessage() throws Exception {
		User me = newUser("Envelope");
		UserConnection conn = new UserConnection();
		try {
			conn.getNotification(me.id, me.appId, "not-" + me.token);
			fail("a wrong token was accepted");
		} catch (TokenInvalidException expected) {
		}
		try {
			conn.searchUser(me.id, me.appId, me.token, " ");
			fail("an empty search was accepted");
		} catch (SniffException e) {
			assertEquals("Please enter a name or e-mail to search for", e.getError());
		}
	}

	@Test
	public void registeringAnAddressAgainTellsNativeFromFacebookAccounts() throws Exception {
		User me = newUser("Twice");
		UserConnection conn = new UserConnection();
		try {
			conn.register(me.email, "secret2", "1", "1", "Twice", "Again");
			fail("registered twice");
		} catch (RegisteredException expected) {
		}
		String fbEmail = "fb" + System.nanoTime() + "@mail.example";
		conn.login(RuntimeEnvironment.getApplication(), "fb" + System.nanoTime(), fbEmail, "Fay", "Book", "female", "", "fb", "127.0.0.1", "");
		try {
			conn.register(fbEmail, "secret2", "1", "1", "Fay", "Book");
			fail("registered an address taken through Facebook");
		} catch (RegisteredFbException expected) {
		}
	}

	@Test
	public void multipartCreationStoresPhotosAndServesThemBack() throws Exception {
		User me = newUser("Photos");
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 3 * 86400000L));
		ZapConnection zaps = new ZapConnection();
		String zapId = zaps.testCreate(me.id, me.appId, me.token, "Lunch", day, "13:00:00", day, "10:00:00",
				new String[] {"Sushi", "Tacos"}, new String[] {"20", "8.5"}, new String[] {"Bay Rd", "Hill Rd"},
				new String[] {"raw fish", "spicy"}, new String[] {file("sushi.jpg", "sushi-bytes"), file("tacos.jpg", "tacos-bytes")});
		List<EventOption> options = zaps.getDetail(me.id, me.appId, me.token, zapId).options;
		assertArrayEquals("sushi-bytes".getBytes(StandardCharsets.UTF_8), get(options.get(0).photo));
		assertArrayEquals("tacos-bytes".getBytes(StandardCharsets.UTF_8), get(options.get(1).photo));

		EventPollConnection polls = new EventPollConnection();
		polls.create(me.id, me.appId, me.token, "1", "Quiz night", "Pub", "30", "Teams of four", file("quiz.png", "quiz-bytes"), "private", "5");
		EventPoll poll = polls.getList(me.id, me.appId, me.token, "private", "1").get(0);
		assertEquals("Quiz night", poll.title);
		assertArrayEquals("quiz-bytes".getBytes(StandardCharsets.UTF_8), get(poll.photo));
	}

	@Test
	public void exportLinkServesTheSheetToTheCreatorOnly() throws Exception {
		User me = newUser("Exporter"), other = newUser("Curious");
		EventPollConnection polls = new EventPollConnection();
		polls.create(me.id, me.appId, me.token, "1", "Book club", "Library", "12", "Monthly", file("book.png", "b"), "public", "0");
		String id = null;
		for (EventPoll p : polls.getList(me.id, me.appId, me.token, "public", "1")) if (p.title.equals("Book club")) id = p.id;
		polls.addComment(me.id, me.appId, me.token, "See you there", id);
		String sheet = new String(get(polls.getExportLink(me.id, me.appId, me.token, id)), StandardCharsets.UTF_8);
		assertTrue(sheet, sheet.contains("Book club") && sheet.contains("See you there"));
		try {
			polls.getExportLink(other.id, other.appId, other.token, id);
			fail("exported another member's poll");
		} catch (SniffException e) {
			assertEquals("Only the creator can export this event poll", e.getError());
		}
	}
}
