/*
 * Checks a multipart upload from end to end. A poll is created with a small cache file as its
 * photo and read back through the list call. The photo URL the backend returns is then fetched
 * over plain HTTP and its bytes are compared with the file. The backend is the one the base class
 * starts before each test.
 */
package com.dorretra.android.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorretra.android.AppTest;
import com.dorretra.android.model.EventPoll;
import com.dorretra.android.model.User;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The connection classes' rules against the backend replacement: the multipart poll photo. */
public class ConnectionRulesTest extends AppTest {

	/**
	 * Asserts status 200 first, with the URL as the failure message, so a missing photo reports
	 * which address failed instead of an IOException from getInputStream.
	 */
	private static byte[] get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(url, 200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void pollCreationStoresThePhotoAndServesItBack() throws Exception {
		User me = newUser("Photos");
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "quiz.png");
		Files.write(photo.toPath(), "quiz-bytes".getBytes(StandardCharsets.UTF_8));
		EventPollConnection polls = new EventPollConnection();
		polls.create(me.id, me.appId, me.token, "1", "Quiz night", "Pub", "30", "Teams of four", photo.getPath(), "private", "5");
		EventPoll poll = polls.getList(me.id, me.appId, me.token, "private", "1").get(0);
		assertEquals("Quiz night", poll.title);
		assertArrayEquals("quiz-bytes".getBytes(StandardCharsets.UTF_8), get(poll.photo));
	}
}
