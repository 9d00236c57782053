package com.dorretra.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorretra.android.AppTest;
import com.dorretra.android.R;
import com.dorretra.android.http.EventPollConnection;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.http.ZapConnection;
import com.dorretra.android.model.EventPoll;
import com.dorretra.android.model.User;
import com.dorretra.android.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: home (notifications, profile refresh), drawer, tutorial, settings and wallpaper, advert. */
public class HomeJobsTest extends AppTest {

	static MainActivity openMain(int position) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		if (position != 0) intent.putExtra(Util.getIntentName("position"), position);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		settle();
		return main;
	}

	/** Lets the drawer's slide run: Robolectric draws no frames, so each frame's computeScroll is called here. */
	private static void animate(View drawer) {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
		settle();
	}

	private static String title(BaseActivity a) {
		return ((TextView) a.findViewById(R.id.toolbar).findViewById(R.id.tv_title)).getText().toString();
	}

	@Test
	public void homeListsOtherUsersNotificationsAndOpensTheirZapAndPoll() throws Exception {
		User me = signIn(newUser("Nora"));
		User bob = newUser("Bob");
		UserConnection uc = new UserConnection();
		uc.requestFriend(bob.id, bob.appId, bob.token, me.id);
		uc.accept(me.id, me.appId, me.token, bob.id, "1");
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 3 * 86400000L));
		ZapConnection zc = new ZapConnection();
		String zapId = zc.testCreate(bob.id, bob.appId, bob.token, "Bowling", day, "19:00:00", day, "12:00:00",
				new String[] {"Lanes"}, new String[] {"10"}, new String[] {"Main St"}, new String[] {"Fun"}, new String[] {""});
		zc.invite(bob.id, bob.appId, bob.token, zapId, new String[] {me.id});
		File photo = File.createTempFile("poll", ".png");
		new FileOutputStream(photo).close();
		EventPollConnection ec = new EventPollConnection();
		ec.create(bob.id, bob.appId, bob.token, "1", "Picnic", "Park", "5", "Bring food", photo.getPath(), "private", "0");
		EventPoll poll = ec.getList(bob.id, bob.appId, bob.token, "private", "").get(0);
		ec.share(bob.id, bob.appId, bob.token, poll.id, new String[] {me.id});

		MainActivity main = openMain(0);
		ListView list = (ListView) main.findViewById(R.id.lv_data);
		assertEquals(3, list.getCount() - list.getFooterViewsCount());
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("Bob Tester sent you a friend request", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
		assertEquals("Bob Tester", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());

		list.performItemClick(null, 0, 0);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(EventPollDetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(poll.id, opened.getStringExtra(Util.getIntentName("eventid")));
		assertEquals("private", opened.getStringExtra(Util.getIntentName("type")));
		list.performItemClick(null, 1, 1);
		opened = shadowOf(main).getNextStartedActivity();
		assertEquals(EventDetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(zapId, opened.getStringExtra(Util.getIntentName("eventid")));
		list.performItemClick(null, 2, 2);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void homeWithoutNotificationsSaysSoAndRefreshesTheStoredProfile() throws Exception {
		User me = newUser("Olga");
		me.firstName = "Stale";
		signIn(me);
		MainActivity main = openMain(0);
		assertEquals(main.getString(R.string.text_no_notif), ((TextView) main.findViewById(R.id.loading_message)).getText().toString());
		assertEquals("Olga", main.getUserInfo().firstName);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void homeWithAnExpiredSessionLogsOut() throws Exception {
		User me = newUser("Pia");
		me.token = "expired";
		signIn(me);
		MainActivity main = openMain(0);
		assertEquals(main.getString(R.string.text_token_invalid), ShadowToast.getTextOfLatestToast());
		assertEquals(SplashScreenActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void drawerRowsSwitchSectionsAndBackReturnsHomeThenAsksToExit() throws Exception {
		signIn(newUser("Quin"));
		MainActivity main = openMain(0);
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		ListView menu = (ListView) main.findViewById(R.id.lv_data2);
		int[] titles = {R.string.app_name, R.string.text_zap, R.string.text_eventpoll, R.string.text_deals, R.string.text_settings, R.string.text_help};
		int[] icons = {R.drawable.ic_ab_home, R.drawable.ic_ab_zap, R.drawable.ic_ab_eventpoll, R.drawable.ic_ab_deals, R.drawable.ic_ab_settings, R.drawable.ic_ab_help};
		int[] actions = {0, R.id.action_edit, R.id.action_edit_event, 0, 0, 0};
		Class<?>[] creates = {null, CreateZapActivity.class, CreateEventPollActivity.class};
		for (int pos : new int[] {1, 2, 3, 4, 5, 0}) {
			drawer.openDrawer(Gravity.LEFT);
			animate(drawer);
			menu.performItemClick(menu.getChildAt(pos), pos, pos);
			animate(drawer);
			assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
			assertEquals(main.getString(titles[pos]), title(main));
			ImageView logo = (ImageView) main.findViewById(R.id.toolbar).findViewById(R.id.iv_logo);
			assertEquals(icons[pos], shadowOf(logo.getDrawable()).getCreatedFromResId());
			Menu bar = shadowOf(main).getOptionsMenu();
			assertEquals(actions[pos] == 0 ? 0 : 1, bar.size());
			if (actions[pos] != 0) {
				shadowOf(main).clickMenuItem(actions[pos]);
				assertEquals(creates[pos].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
			}
			assertEquals(pos == 0, main.findViewById(R.id.layout_home).getVisibility() == View.VISIBLE);
		}

		main.findViewById(R.id.btn_eventpoll).performClick();
		settle();
		assertEquals(main.getString(R.string.text_eventpoll), title(main));
		main.onBackPressed();
		settle();
		assertEquals(main.getString(R.string.app_name), title(main));
		main.findViewById(R.id.btn_zap).performClick();
		settle();
		assertEquals(main.getString(R.string.text_zap), title(main));
		main.onBackPressed();
		settle();

		main.onBackPressed();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.text_confirm_exit), ((TextView) confirm.findViewById(R.id.tv_title)).getText().toString());
		confirm.findViewById(R.id.btn_no).performClick();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void tutorialShowsOnFirstEntryOnlyAndAgainFromHelpAndATouchClosesIt() throws Exception {
		signIn(newUser("Rita"));
		RuntimeEnvironment.getApplication().getSharedPreferences("sniff_pref", 0).edit().remove("first_login").commit();
		MainActivity main = openMain(0);
		Intent tutorial = shadowOf(main).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		animate(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		TutorialActivity shown = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
		assertEquals(4, ((android.view.ViewGroup) shown.findViewById(R.id.layout_tutorial)).getChildCount());
		shown.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(shown.isFinishing());

		MainActivity again = openMain(0);
		assertNull(shadowOf(again).getNextStartedActivity());
		MainActivity onHelp = openMain(5);
		onHelp.findViewById(R.id.tv_help_tutorial).performClick();
		assertEquals(TutorialActivity.class.getName(), shadowOf(onHelp).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsPushSwitchIsStoredAndKept() throws Exception {
		signIn(newUser("Sami"));
		MainActivity main = openMain(4);
		CompoundButton push = (CompoundButton) main.findViewById(R.id.switch_notif);
		assertTrue(push.isChecked());
		push.performClick();
		assertFalse(main.isNotifEnabled());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("user_notif", true));
		assertFalse(((CompoundButton) openMain(4).findViewById(R.id.switch_notif)).isChecked());
	}

	@Test
	public void wallpaperFromSettingsIsDownloadedAndShownBehindTheAppBarAndDrawer() throws Exception {
		signIn(newUser("Tove"));
		MainActivity settings = openMain(4);
		settings.findViewById(R.id.tv_settings_wallpaper).performClick();
		Intent opened = shadowOf(settings).getNextStartedActivity();
		WallpaperActivity wallpapers = Robolectric.buildActivity(WallpaperActivity.class, opened).setup().get();
		settle();
		ListView list = (ListView) wallpapers.findViewById(R.id.lv_data);
		assertEquals(3, list.getCount() - list.getFooterViewsCount());
		assertEquals("Lavender", ((TextView) list.getChildAt(1).findViewById(R.id.tv_wallpaper)).getText().toString());
		list.getChildAt(1).findViewById(R.id.btn_apply).performClick();
		settle();
		assertTrue(wallpapers.isFinishing());
		Intent home = shadowOf(wallpapers).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		File saved = new File(Util.getThumbDir(), "wallpaper_2.jpg");
		assertTrue(saved.length() > 0);

		MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		settle();
		assertEquals(saved.getPath(), source(main.findViewById(R.id.drawer_layout).getBackground()));
		assertEquals(saved.getPath(), source(((ImageView) main.findViewById(R.id.bg_sidebar)).getDrawable()));
		WallpaperActivity again = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
		settle();
		assertEquals(saved.getPath(), source(again.findViewById(R.id.appbar).getBackground()));
		ListView shown = (ListView) again.findViewById(R.id.lv_data);
		assertEquals("Default", ((TextView) shown.getChildAt(1).findViewById(R.id.tv_wallpaper)).getText().toString());
	}

	/** Where a bitmap drawable's bitmap was decoded from (legacy graphics). */
	private static String source(Drawable d) {
		return shadowOf(((BitmapDrawable) d).getBitmap()).getCreatedFromPath();
	}

	/** Whether the middle of a bitmap drawable has this colour (RGB), within the loss of a 16-bit decode. */
	static boolean shows(int rgb, Drawable d) {
		if (!(d instanceof BitmapDrawable)) return false;
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		for (int shift = 0; shift <= 16; shift += 8)
			if (Math.abs((c >> shift & 0xFF) - (rgb >> shift & 0xFF)) > 8) return false;
		return true;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void giftOnZapDetailShowsTheBackendsAdvertAndCancelClosesIt() throws Exception {
		User me = signIn(newUser("Uma"));
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 3 * 86400000L));
		String zapId = new ZapConnection().testCreate(me.id, me.appId, me.token, "Karaoke", day, "20:00:00", day, "12:00:00",
				new String[] {"Room"}, new String[] {"5"}, new String[] {"Song St"}, new String[] {"Sing"}, new String[] {""});
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class)
				.putExtra(Util.getIntentName("eventid"), zapId);
		EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
		settle();
		detail.findViewById(R.id.iv_gift).performClick();
		Intent opened = shadowOf(detail).getNextStartedActivity();
		assertEquals(AdvertActivity.class.getName(), opened.getComponent().getClassName());
		AdvertActivity advert = Robolectric.buildActivity(AdvertActivity.class, opened).setup().get();
		settle();
		ImageView ad = (ImageView) advert.findViewById(R.id.iv_ads);
		for (int i = 0; i < 200 && !shows(0xFB8C00, ad.getDrawable()); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(shows(0xFB8C00, ad.getDrawable()));
		assertNull(ShadowDialog.getLatestDialog());
		advert.findViewById(R.id.iv_cancel).performClick();
		assertTrue(advert.isFinishing());
	}
}
