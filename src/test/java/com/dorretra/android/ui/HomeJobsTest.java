/*
 * Robolectric tests for the main screen's home section and its drawer, the first-entry tutorial,
 * the wallpaper download and the advert screen. animate advances the main looper in 16 ms steps
 * and calls computeScroll each step, so drawer slides finish without drawn frames. title reads the
 * toolbar title. Each test signs in a fresh user, builds the state it needs through the
 * connections or the screens, then checks titles, started intents, fragments, files and toasts.
 */
package com.dorretra.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorretra.android.R;
import com.dorretra.android.http.EventPollConnection;
import com.dorretra.android.model.EventPoll;
import com.dorretra.android.model.User;
import com.dorretra.android.util.Util;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home (notifications, profile refresh), drawer, tutorial, wallpaper, advert. */
public class HomeJobsTest extends UiTestSupport {

	/** Lets the drawer's slide run: Robolectric draws no frames, so each frame's computeScroll is called here. */
	private static void animate(View drawer) {
		// Forty steps of 16 ms give 640 ms of main-looper time for the slide.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
		settle();
	}

	private static String title(BaseActivity a) {
		// Reads the title inside the toolbar, so the screen's other tv_title views are not
		// matched.
		return text(a.findViewById(R.id.toolbar), R.id.tv_title);
	}

	@Test
	public void homeListsOtherUsersNotificationsAndOpensTheirZapAndPoll() throws Exception {
		// Bob befriends the user, sends a zap, makes a private poll three days ahead and shares it
		// with the user. Together these give three notifications on home.
		User me = signIn(newUser("Nora"));
		User bob = newUser("Bob");
		befriend(bob, me);
		String zapId = zap(bob, "Bowling", me);
		privatePoll(bob, "Picnic", inDays(3));
		EventPoll poll = find(bob, "private", "Picnic");
		new EventPollConnection().share(bob.id, bob.appId, bob.token, poll.id, new String[] {me.id});

		MainActivity main = openMain(0);
		ListView list = (ListView) main.findViewById(R.id.lv_data);
		// Footers are subtracted so only notifications are counted. The friend request is the
		// third row.
		assertEquals(3, list.getCount() - list.getFooterViewsCount());
		assertEquals("Bob Tester sent you a friend request", text(row(list, 2), R.id.tv_content));
		assertEquals("Bob Tester", text(row(list, 2), R.id.tv_name));

		// Row 0 opens the poll detail with the poll's id and the "private" type.
		list.performItemClick(null, 0, 0);
		Intent opened = assertStarted(main, EventPollDetailActivity.class);
		assertEquals(poll.id, opened.getStringExtra(Util.getIntentName("eventid")));
		assertEquals("private", opened.getStringExtra(Util.getIntentName("type")));
		list.performItemClick(null, 1, 1);
		// Row 1 opens the zap detail with the zap's id.
		opened = assertStarted(main, EventDetailActivity.class);
		assertEquals(zapId, opened.getStringExtra(Util.getIntentName("eventid")));
		list.performItemClick(null, 2, 2);
		// The friend-request row starts no screen.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void homeWithoutNotificationsSaysSoAndRefreshesTheStoredProfile() throws Exception {
		User me = newUser("Olga");
		// The stored profile carries a stale first name before sign-in.
		me.firstName = "Stale";
		signIn(me);
		MainActivity main = openMain(0);
		assertEquals(main.getString(R.string.text_no_notif), text(main, R.id.loading_message));
		// Opening home must replace the stale name with the server's value and leave no dialog
		// showing.
		assertEquals("Olga", main.getUserInfo().firstName);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void drawerRowsSwitchSectionsAndBackReturnsHomeThenAsksToExit() throws Exception {
		signIn(newUser("Quin"));
		MainActivity main = openMain(0);
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		ListView menu = (ListView) main.findViewById(R.id.lv_data2);
		// The arrays are indexed by drawer position. Only positions 1 and 2 have a toolbar action,
		// and creates names the screen each of those actions starts.
		int[] titles = {R.string.app_name, R.string.text_zap, R.string.text_eventpoll, R.string.text_deals, R.string.text_settings, R.string.text_help};
		int[] icons = {R.drawable.ic_ab_home, R.drawable.ic_ab_zap, R.drawable.ic_ab_eventpoll, R.drawable.ic_ab_deals, R.drawable.ic_ab_settings, R.drawable.ic_ab_help};
		int[] actions = {0, R.id.action_edit, R.id.action_edit_event, 0, 0, 0};
		Class<?>[] creates = {null, CreateZapActivity.class, CreateEventPollActivity.class};
		// Position 0 is visited last, so the loop ends back on home.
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
			// The options menu holds one item where an action exists and none elsewhere.
			assertEquals(actions[pos] == 0 ? 0 : 1, bar.size());
			if (actions[pos] != 0) {
				shadowOf(main).clickMenuItem(actions[pos]);
				assertEquals(creates[pos].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
			}
			// The home layout is visible only on position 0.
			assertEquals(pos == 0, main.findViewById(R.id.layout_home).getVisibility() == View.VISIBLE);
		}

		// The home buttons open the poll and zap sections, and back from either returns to home.
		click(main, R.id.btn_eventpoll);
		assertEquals(main.getString(R.string.text_eventpoll), title(main));
		main.onBackPressed();
		settle();
		assertEquals(main.getString(R.string.app_name), title(main));
		click(main, R.id.btn_zap);
		assertEquals(main.getString(R.string.text_zap), title(main));
		main.onBackPressed();
		settle();

		// Back on home asks to exit. No keeps the screen open, and yes finishes it.
		main.onBackPressed();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.text_confirm_exit), ((TextView) confirm.findViewById(R.id.tv_title)).getText().toString());
		confirm.findViewById(R.id.btn_no).performClick();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		yes();
		assertTrue(main.isFinishing());
	}

	@Test
	public void drawerClosedWithoutAChoiceKeepsTheSectionShown() throws Exception {
		signIn(newUser("Ida"));
		MainActivity main = openMain(0);
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		ListView menu = (ListView) main.findViewById(R.id.lv_data2);
		drawer.openDrawer(Gravity.LEFT);
		animate(drawer);
		// Position 4 is picked so there is a known fragment to compare.
		menu.performItemClick(menu.getChildAt(4), 4, 4);
		animate(drawer);
		Fragment settings = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		drawer.openDrawer(Gravity.LEFT);
		animate(drawer);
		drawer.closeDrawers();
		animate(drawer);
		// Opening and closing the drawer without a choice must keep the same fragment instance,
		// not a new one.
		assertSame(settings, main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
	}

	@Test
	public void tutorialShowsOnFirstEntryOnlyAndAgainFromHelpAndATouchClosesIt() throws Exception {
		signIn(newUser("Rita"));
		// Removing this preference makes the next main screen treat the entry as a first login.
		app().getSharedPreferences("sniff_pref", Context.MODE_PRIVATE).edit().remove("first_login").commit();
		MainActivity main = openMain(0);
		Intent tutorial = assertStarted(main, TutorialActivity.class);
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		animate(drawer);
		// On first entry the drawer is opened along with the tutorial.
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		TutorialActivity shown = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
		assertEquals(4, ((android.view.ViewGroup) shown.findViewById(R.id.layout_tutorial)).getChildCount());
		// Any touch closes the tutorial.
		shown.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(shown.isFinishing());

		// A later entry starts no tutorial, but the Help row can still start it.
		MainActivity again = openMain(0);
		assertNull(shadowOf(again).getNextStartedActivity());
		MainActivity onHelp = openMain(5);
		onHelp.findViewById(R.id.tv_help_tutorial).performClick();
		assertStarted(onHelp, TutorialActivity.class);
	}

	@Test
	public void wallpaperFromSettingsIsDownloadedAndShownBehindTheAppBarAndDrawer() throws Exception {
		signIn(newUser("Tove"));
		MainActivity settings = openMain(4);
		settings.findViewById(R.id.tv_settings_wallpaper).performClick();
		WallpaperActivity wallpapers = open(WallpaperActivity.class, assertStarted(settings, WallpaperActivity.class));
		ListView list = (ListView) wallpapers.findViewById(R.id.lv_data);
		// Three wallpapers are offered, with Lavender in row 1.
		assertEquals(3, list.getCount() - list.getFooterViewsCount());
		assertEquals("Lavender", text(list.getChildAt(1), R.id.tv_wallpaper));
		list.getChildAt(1).findViewById(R.id.btn_apply).performClick();
		settle();
		// Applying downloads the image, closes the list, and starts the main screen with
		// FLAG_ACTIVITY_CLEAR_TOP.
		assertTrue(wallpapers.isFinishing());
		Intent home = assertStarted(wallpapers, MainActivity.class);
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// The downloaded image is saved as a non-empty file in the thumb folder.
		File saved = new File(Util.getThumbDir(), "wallpaper_2.jpg");
		assertTrue(saved.length() > 0);

		MainActivity main = open(MainActivity.class, home);
		// The drawer background, the sidebar image and the wallpaper screen's app bar must all be
		// decoded from the saved file.
		assertEquals(saved.getPath(), source(main.findViewById(R.id.drawer_layout).getBackground()));
		assertEquals(saved.getPath(), source(((ImageView) main.findViewById(R.id.bg_sidebar)).getDrawable()));
		WallpaperActivity again = open(WallpaperActivity.class, null);
		assertEquals(saved.getPath(), source(again.findViewById(R.id.appbar).getBackground()));
		ListView shown = (ListView) again.findViewById(R.id.lv_data);
		// With a wallpaper applied, row 1 of the list reads "Default" instead of "Lavender".
		assertEquals("Default", text(shown.getChildAt(1), R.id.tv_wallpaper));
	}

	@Test
	public void wallpaperThatCannotBeSavedIsNotApplied() throws Exception {
		signIn(newUser("Ugo"));
		// A plain file with the folder's name leaves no place to save the download.
		new File(Environment.getExternalStorageDirectory(), "sniff").createNewFile(); // storage takes no app folder
		WallpaperActivity wallpapers = open(WallpaperActivity.class, null);
		((ListView) wallpapers.findViewById(R.id.lv_data)).getChildAt(1).findViewById(R.id.btn_apply).performClick();
		settle();
		// A failed save applies nothing: the screen stays open, no screen is started, the
		// wallpaper id stays empty, and a failure toast shows.
		assertFalse(wallpapers.isFinishing());
		assertNull(shadowOf(wallpapers).getNextStartedActivity());
		assertEquals("", wallpapers.getAppWallpaperId());
		assertEquals(str(R.string.text_download_failed), ShadowToast.getTextOfLatestToast());
	}

	/** Where a bitmap drawable's bitmap was decoded from (legacy graphics). */
	private static String source(Drawable d) {
		// Works only for a BitmapDrawable, and reads the path its bitmap was decoded from through
		// the shadow.
		return shadowOf(((BitmapDrawable) d).getBitmap()).getCreatedFromPath();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void giftOnZapDetailShowsTheBackendsAdvertAndCancelClosesIt() throws Exception {
		// A fresh zap is opened directly by its id.
		String zapId = zap(signIn(newUser("Uma")), "Karaoke");
		Intent intent = new Intent(app(), EventDetailActivity.class).putExtra(Util.getIntentName("eventid"), zapId);
		EventDetailActivity detail = open(EventDetailActivity.class, intent);
		detail.findViewById(R.id.iv_gift).performClick();
		AdvertActivity advert = open(AdvertActivity.class, assertStarted(detail, AdvertActivity.class));
		// The advert screen must show the expected colour, show no dialog, and finish on cancel.
		assertShows(0xFB8C00, (ImageView) advert.findViewById(R.id.iv_ads));
		assertNull(ShadowDialog.getLatestDialog());
		advert.findViewById(R.id.iv_cancel).performClick();
		assertTrue(advert.isFinishing());
	}
}
