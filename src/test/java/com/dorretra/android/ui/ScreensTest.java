package com.dorretra.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorretra.android.AppTest;
import com.dorretra.android.R;
import com.dorretra.android.http.DealConnection;
import com.dorretra.android.http.EventPollConnection;
import com.dorretra.android.http.ZapConnection;
import com.dorretra.android.model.Deal;
import com.dorretra.android.model.EventPoll;
import com.dorretra.android.model.EventQuestion;
import com.dorretra.android.model.User;
import com.dorretra.android.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher's screen, and every screen of the app opened as its callers open it. */
public class ScreensTest extends AppTest {
	private static final List<Throwable> CRASHES = Collections.synchronizedList(new ArrayList<Throwable>());

	@Test
	public void launcherShowsLogInRegisterAndTheBackendsSplashImage() throws Exception {
		Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		settle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_buttons).getVisibility());
		assertEquals("Log In", ((TextView) activity.findViewById(R.id.btn_login)).getText().toString());
		assertEquals("Register", ((TextView) activity.findViewById(R.id.btn_register)).getText().toString());
		ImageView splash = (ImageView) activity.findViewById(R.id.iv_splash);
		for (int i = 0; i < 500 && splash.getDrawable() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNotNull("the splash image from the backend is shown", splash.getDrawable());
	}

	@Test
	public void everyScreenOpensWithTheExtrasItsCallersGive() throws Exception {
		User user = signIn(newUser("Screens"));
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 3 * 86400000L));
		String zapId = new ZapConnection().testCreate(user.id, user.appId, user.token, "Screens lunch", day, "12:00:00", day,
				"10:00:00", new String[] {"Noodle bar"}, new String[] {"12"}, new String[] {"Marina Bay Sands"},
				new String[] {"Lunch"}, new String[] {""});
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "screens.png");
		Files.copy(new File("stubs/server/img/wallpaper1.png").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		EventPollConnection polls = new EventPollConnection();
		String code = polls.create(user.id, user.appId, user.token, user.category, "Screens dinner", "Marina Bay Sands", "10",
				"Dinner", photo.getPath(), "private", day, "19:00:00", day, "18:00:00", new ArrayList<EventQuestion>(), "20", 1);
		EventPoll poll = polls.getList(user.id, user.appId, user.token, "private", "").get(0); // the new user's only poll
		EventPoll detail = polls.getDetail(user.id, user.appId, user.token, poll.id, "private");
		Deal deal = new DealConnection().getListByCategory(user.token, user.appId, "corporate").get(0);

		List<Object[]> screens = new ArrayList<Object[]>();
		screens.add(screen(SplashScreenActivity.class));
		screens.add(screen(LoginActivity.class));
		screens.add(screen(RegisterActivity.class));
		screens.add(screen(ForgotPasswordActivity.class));
		screens.add(screen(TermsRegActivity.class));
		screens.add(screen(PrivacyRegActivity.class));
		screens.add(screen(SocialConnectActivity.class));
		screens.add(screen(MainActivity.class));
		screens.add(screen(MainActivity.class, "menu", 1, "submenu", 1));
		screens.add(screen(MainActivity.class, "menu", 1, "submenu", 2));
		screens.add(screen(MainActivity.class, "menu", 2, "submenu", 2, "code", code));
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
		Matcher manifest = Pattern.compile("<activity\\s+android:name=\"\\.([\\w.]+)\"")
				.matcher(new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), "UTF-8"));
		while (manifest.find()) {
			boolean listed = false;
			for (Object[] s : screens) listed |= ((Intent) s[1]).getComponent().getClassName().equals("com.dorretra.android." + manifest.group(1));
			if (!listed) failures.add(manifest.group(1) + ": in the manifest but not opened here");
		}
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> CRASHES.add(e)); // a task's crash ends the app on a device
		for (Object[] s : screens) {
			try {
				Intent intent = (Intent) s[1];
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
				settle();
				crashes(s[0], failures);
				ViewGroup content = (ViewGroup) controller.get().findViewById(android.R.id.content);
				if (content == null || content.getChildCount() == 0) failures.add(s[0] + ": no content view");
				// The home screen's six drawer rows, each tapped as its user taps it.
				if (type == MainActivity.class && !intent.hasExtra(Util.getIntentName("menu"))) {
					for (int row : new int[] {1, 2, 3, 4, 5, 0}) openDrawerRow((MainActivity) controller.get(), row, failures);
				}
				controller.pause().stop().destroy();
			} catch (Throwable t) {
				failures.add(s[0] + ": " + t);
				t.printStackTrace();
			}
		}
		Thread.setDefaultUncaughtExceptionHandler(handler);
		if (!failures.isEmpty()) fail("screens that did not open:\n" + String.join("\n", failures));
	}

	/** Opens the drawer, taps its row and checks the section's title once the drawer has closed. */
	private static void openDrawerRow(MainActivity main, int row, List<String> failures) {
		String[] titles = {"app_name", "text_zap", "text_eventpoll", "text_deals", "text_settings", "text_help"};
		try {
			DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
			drawer.openDrawer(Gravity.LEFT);
			slide(drawer);
			ListView rows = (ListView) main.findViewById(R.id.lv_data2);
			rows.performItemClick(rows.getChildAt(row), row, rows.getItemIdAtPosition(row));
			slide(drawer);
			settle();
			crashes("MainActivity drawer row " + row, failures);
			TextView title = (TextView) main.findViewById(R.id.toolbar).findViewById(R.id.tv_title);
			String want = main.getString(main.getResources().getIdentifier(titles[row], "string", main.getPackageName()));
			if (!want.equals(title.getText().toString())) failures.add("MainActivity drawer row " + row + ": title " + title.getText());
		} catch (Throwable t) {
			failures.add("MainActivity drawer row " + row + ": " + t);
			t.printStackTrace();
		}
	}

	private static void crashes(Object screen, List<String> failures) {
		for (Throwable e : CRASHES) failures.add(screen + ": background task failed: " + e.getCause());
		CRASHES.clear();
	}

	/** The phone's contacts provider, as on a device: here an empty phone book. */
	public static class PhoneBook extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Runs the drawer's slide frame by frame (Robolectric draws no frames that would run it). */
	private static void slide(DrawerLayout drawer) {
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			drawer.computeScroll();
		}
	}

	private static Object[] screen(Class<? extends Activity> type, Object... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		StringBuilder name = new StringBuilder(type.getSimpleName());
		for (int i = 0; i < extras.length; i += 2) {
			String key = Util.getIntentName((String) extras[i]);
			Object v = extras[i + 1];
			if (v instanceof Integer) intent.putExtra(key, (Integer) v);
			else if (v instanceof Boolean) intent.putExtra(key, (Boolean) v);
			else if (v instanceof EventPoll) intent.putExtra(key, (EventPoll) v);
			else intent.putExtra(key, (String) v);
			name.append(i == 0 ? " " : ", ").append(extras[i]).append('=').append(v instanceof EventPoll ? "poll" : v);
		}
		return new Object[] {name.toString(), intent};
	}
}
