/*
 * Opens each activity the app declares, under Robolectric, with the intent extras its callers
 * give, and gathers every problem into one failure instead of stopping at the first. Backend
 * records are made first (a signed-in user, a zap, a private poll with its detail, a deal), so
 * that id-bearing extras point at real data. The manifest is then scanned, and any declared
 * activity missing from the list is reported. Each listed intent is started, checked for
 * background crashes and for an empty content frame, and torn down, while a temporary default
 * uncaught-exception handler is in place.
 */
package com.dorretra.android.ui;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.ViewGroup;

import com.dorretra.android.R;
import com.dorretra.android.http.DealConnection;
import com.dorretra.android.http.EventPollConnection;
import com.dorretra.android.model.Deal;
import com.dorretra.android.model.EventPoll;
import com.dorretra.android.model.User;
import com.dorretra.android.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Every screen of the app opened as its callers open it. */
public class ScreensTest extends UiTestSupport {
	/**
	 * Filled by the temporary default handler, which may run on whatever thread crashed, hence the
	 * synchronized list. It is emptied after each screen so a crash is blamed on the screen just
	 * opened.
	 */
	private static final List<Throwable> CRASHES = Collections.synchronizedList(new ArrayList<Throwable>());

	@Test
	public void everyScreenOpensWithTheExtrasItsCallersGive() throws Exception {
		User user = signIn(newUser("Screens"));
		String zapId = zap(user, "Screens lunch");
		File photo = picture();
		String code = privatePoll(user, "Screens dinner", inDays(3));
		EventPoll poll = find(user, "private", "Screens dinner");
		// The full detail is fetched apart from the list entry found above and is passed whole, as
		// a Parcelable, in the "event" extra of the poll form.
		EventPoll detail = new EventPollConnection().getDetail(user.id, user.appId, user.token, poll.id, "private");
		// Takes the first corporate deal. If the list is empty, get(0) throws and the test ends
		// before any screen opens.
		Deal deal = new DealConnection().getListByCategory(user.token, user.appId, "corporate").get(0);

		// Each entry is {label, Intent} as screen() builds it. The label names the screen in
		// failure lines, and the intent's component is matched against the manifest.
		List<Object[]> screens = new ArrayList<Object[]>();
		screens.add(screen(SplashScreenActivity.class));
		screens.add(screen(LoginActivity.class));
		screens.add(screen(RegisterActivity.class));
		screens.add(screen(ForgotPasswordActivity.class));
		screens.add(screen(TermsRegActivity.class));
		screens.add(screen(PrivacyRegActivity.class));
		screens.add(screen(SocialConnectActivity.class));
		screens.add(screen(MainActivity.class));
		// MainActivity is opened once bare and once for each menu/submenu pair its callers use.
		// Menu 2 with submenu 2 also needs the poll's code.
		screens.add(screen(MainActivity.class, "menu", 1, "submenu", 1));
		screens.add(screen(MainActivity.class, "menu", 1, "submenu", 2));
		screens.add(screen(MainActivity.class, "menu", 2, "submenu", 2, "code", code));
		// The tutorial's extras are int arrays, which screen() cannot put because its fallback is
		// a String cast. They are added to the built Intent at index 1 instead.
		Object[] tutorial = screen(TutorialActivity.class);
		((Intent) tutorial[1]).putExtra("drawable", new int[] {R.drawable.tt1, R.drawable.tt2, R.drawable.tt3, R.drawable.tt4});
		((Intent) tutorial[1]).putExtra("height", new int[] {90, 90, 90, 90, 90, 90});
		screens.add(tutorial);
		screens.add(screen(CreateZapActivity.class));
		screens.add(screen(EventOptionActivity.class, "item", -1, "title", "", "price", "", "address", "", "description", "",
				"photo", ""));
		screens.add(screen(CropperActivity.class, "photo", photo.getPath()));
		screens.add(screen(MapActivity.class, "req", "address", "address", "Marina Bay Sands", "action", true));
		screens.add(screen(InviteFriendsActivity.class, "event.id", zapId));
		screens.add(screen(EventDetailActivity.class, "eventid", zapId, "optionid", "", "message", ""));
		screens.add(screen(CreateEventPollActivity.class));
		screens.add(screen(CreateEventPollActivity.class, "event", detail));
		screens.add(screen(EventPollDetailActivity.class, "eventid", poll.id, "type", "private", "voteFlag", poll.voteFlag));
		screens.add(screen(ShareEventPollActivity.class, "eventid", poll.id, "eventcode", code));
		screens.add(screen(AdvertActivity.class));
		screens.add(screen(DealsDetailActivity.class, "photo", deal.photoLarge, "link", deal.link));
		screens.add(screen(ProfileActivity.class));
		screens.add(screen(EditProfileActivity.class));
		screens.add(screen(ChangePasswordActivity.class));
		screens.add(screen(FriendListActivity.class));
		screens.add(screen(BlockListActivity.class));
		screens.add(screen(WallpaperActivity.class));
		screens.add(screen(FeedbackActivity.class));
		screens.add(screen(FAQListActivity.class));
		screens.add(screen(PrivacyActivity.class));
		screens.add(screen(TermsActivity.class));

		List<String> failures = new ArrayList<String>();
		// Group 1 is the name after the leading dot, e.g. ".ui.LoginActivity" gives
		// "ui.LoginActivity", which is compared with "com.dorretra.android.ui.LoginActivity".
		// Entries written without the leading dot do not match the pattern. The path is relative
		// to the working directory.
		Matcher manifest = Pattern.compile("<activity\\s+android:name=\"\\.([\\w.]+)\"")
				.matcher(new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), "UTF-8"));
		while (manifest.find()) {
			boolean listed = false;
			// Scans every screen for each manifest entry, so a class opened several times, like
			// MainActivity, counts as listed once.
			for (Object[] s : screens) listed |= ((Intent) s[1]).getComponent().getClassName().equals("com.dorretra.android." + manifest.group(1));
			if (!listed) failures.add(manifest.group(1) + ": in the manifest but not opened here");
		}
		// Registers the fake Phone provider under the contacts authority, so a screen that queries
		// contacts gets one contact with one number.
		Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> CRASHES.add(e)); // a task's crash ends the app on a device
		for (Object[] s : screens) {
			try {
				Intent intent = (Intent) s[1];
				// The class is read back from the intent's component, so the list needs no
				// separate type field. asSubclass throws for a non-Activity, and the catch below
				// reports that.
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
				settle();
				// Reports getCause(), so a crash that has no cause appears as "null".
				for (Throwable e : CRASHES) failures.add(s[0] + ": background task failed: " + e.getCause());
				CRASHES.clear();
				// android.R.id.content is the frame setContentView fills. A null frame or zero
				// children is reported.
				ViewGroup content = (ViewGroup) controller.get().findViewById(android.R.id.content);
				if (content == null || content.getChildCount() == 0) failures.add(s[0] + ": no content view");
				controller.pause().stop().destroy();
			} catch (Throwable t) {
				failures.add(s[0] + ": " + t);
				t.printStackTrace();
			}
		}
		// The saved handler is put back before failing, so later tests see it.
		Thread.setDefaultUncaughtExceptionHandler(handler);
		if (!failures.isEmpty()) fail("screens that did not open:\n" + String.join("\n", failures));
	}

	/**
	 * Builds the intent and a readable label from alternating key and value arguments; each key
	 * goes through Util.getIntentName, the same form the tests read extras back with. A value that
	 * is not an Integer, Boolean or EventPoll is cast to String. An odd argument count throws on
	 * the missing value.
	 */
	private static Object[] screen(Class<? extends Activity> type, Object... extras) {
		Intent intent = new Intent(app(), type);
		StringBuilder name = new StringBuilder(type.getSimpleName());
		for (int i = 0; i < extras.length; i += 2) {
			String key = Util.getIntentName((String) extras[i]);
			Object v = extras[i + 1];
			if (v instanceof Integer) intent.putExtra(key, (Integer) v);
			else if (v instanceof Boolean) intent.putExtra(key, (Boolean) v);
			else if (v instanceof EventPoll) intent.putExtra(key, (EventPoll) v);
			else intent.putExtra(key, (String) v);
			// For example, screen(MainActivity.class, "menu", 1, "submenu", 2) is labelled
			// "MainActivity menu=1, submenu=2". An EventPoll is shown as "poll" rather than by its
			// toString.
			name.append(i == 0 ? " " : ", ").append(extras[i]).append('=').append(v instanceof EventPoll ? "poll" : v);
		}
		return new Object[] {name.toString(), intent};
	}
}
