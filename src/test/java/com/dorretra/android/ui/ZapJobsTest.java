/*
 * Drives the zap workflows through the real screens under Robolectric: creating a zap with
 * options, option photos from gallery or camera, addresses on the map, inviting friends, the three
 * list tabs, search, calendar, detail, voting, confirming, cancelling and declining. Data other
 * users would have made comes from the shared backend helpers, while the user under test acts only
 * through taps, fills and pickers. Screens are chained by hand: next() takes the intent an action
 * started, start() opens it, and receiveResult hands results back. Each test therefore opens
 * screens in the order the app would. Backend checks go through the zaps field.
 */
package com.dorretra.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorretra.android.R;
import com.dorretra.android.http.ZapConnection;
import com.dorretra.android.model.EventDetail;
import com.dorretra.android.model.User;
import com.dorretra.android.ui.fragment.ZapListFragment;
import com.dorretra.android.util.Util;
import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The zap jobs, run from the zap section of the drawer against the backend replacement. */
public class ZapJobsTest extends UiTestSupport {

	/**
	 * Used for backend checks that bypass the screens, such as reading a created zap or a user's
	 * event list of a type.
	 */
	private final ZapConnection zaps = new ZapConnection();

	/**
	 * The zap as user u gets it from the backend, used to check what the screens sent.
	 */
	private EventDetail detail(User u, String id) throws Exception {
		return zaps.getDetail(u.id, u.appId, u.token, id);
	}

	// ---- driving the screens

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		return startControlled(type, intent).get();
	}

	/**
	 * Asserts that the intent targets the class being opened, so a wrong intent from next() fails
	 * here rather than later.
	 */
	private static <T extends Activity> ActivityController<T> startControlled(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The drain loops that follow also drop any intents this screen started during its own
		// setup. After them, next() on the screen returns only what it starts from then on.
		ActivityController<T> controller = control(type, intent);
		// Robolectric keeps the started activities of all screens, newest first: forget the older ones
		while (shadowOf(controller.get()).getNextStartedActivity() != null) ;
		while (shadowOf(controller.get()).getNextStartedActivityForResult() != null) ;
		return controller;
	}

	/**
	 * Opens home on menu 1 with the given submenu as the starting tab. Tabs 0, 1 and 2 hold the
	 * list fragments typed "1", "2" and "3" (confirmed, pending, history), as the tests below
	 * show.
	 */
	private static MainActivity zapSection(int tab) {
		return start(MainActivity.class, new Intent(app(), MainActivity.class)
				.putExtra(Util.getIntentName("menu"), 1).putExtra(Util.getIntentName("submenu"), tab));
	}

	private static ListView list(MainActivity main, String type) {
		// Finds the tab's list by the fragment's "type" argument, not by tab position.
		return (ListView) fragmentView(main, ZapListFragment.class, type).findViewById(R.id.lv_data);
	}

	private static List<String> titles(ListView lv) {
		// Empty when the list is hidden or has no adapter, which is how an empty tab reads.
		return rows(lv, R.id.tv_title);
	}

	private static Intent next(Activity a) {
		// Checks no type; start() does that through startControlled.
		Intent intent = shadowOf(a).getNextStartedActivity();
		if (intent == null) throw new AssertionError("nothing started");
		return intent;
	}

	/** Opens the zap detail from a row of a tab, as the list does. */
	private static EventDetailActivity openDetail(User u, int tab, String type, String title) {
		// Signs in as u first, so the tabs and the detail are what that user sees. A missing title
		// fails with the tab's titles in the message.
		signIn(u);
		MainActivity main = zapSection(tab);
		ListView lv = list(main, type);
		int i = titles(lv).indexOf(title);
		assertTrue(title + " in " + titles(lv), i >= 0);
		// Taps the row view the adapter draws for that position, then opens whatever the list
		// started.
		lv.performItemClick(row(lv, i), i, 0);
		return start(EventDetailActivity.class, next(main));
	}

	private static List<View> optionRows(Activity a) {
		ViewGroup g = (ViewGroup) a.findViewById(R.id.layout_event_options);
		List<View> rows = new ArrayList<View>();
		// Keeps only children that hold a title view, so the add row is left out; the size is the
		// number of options shown.
		for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i).findViewById(R.id.tv_title) != null) rows.add(g.getChildAt(i));
		return rows;
	}

	private static CreateZapActivity openCreate() {
		MainActivity main = zapSection(0);
		// Checks that the create action is visible on the first tab before clicking it.
		assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_edit).isVisible());
		shadowOf(main).clickMenuItem(R.id.action_edit);
		return start(CreateZapActivity.class, next(main));
	}

	private static void pickDate(Activity a, int id, LocalDate d) {
		// LocalDate months run 1 to 12 but the picker takes 0 to 11. For example, 5 March becomes
		// pick(a, id, year, 2, 5).
		pick(a, id, d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
	}

	/** Opens EventOptionActivity from this view of the create form (the add row or an option's pencil). */
	private static EventOptionActivity openOption(CreateZapActivity c, View trigger) {
		// The trigger starts the option form, and next() on the create form takes that intent.
		trigger.performClick();
		return start(EventOptionActivity.class, next(c));
	}

	private static void fill(Activity a, String title, String price, String address, String description) {
		// The four option fields in form order; an empty string leaves the field empty.
		fill(a, R.id.et_title, title);
		fill(a, R.id.et_price, price);
		fill(a, R.id.et_address, address);
		fill(a, R.id.et_description, description);
	}

	/** Done on the option form, and its result handed back to the create form. */
	private static void done(CreateZapActivity c, EventOptionActivity o) {
		// Robolectric does not deliver the finished form's result, so it is passed to the create
		// form by hand, with the option form's own intent as the request.
		click(o, R.id.btn_done);
		assertTrue(o.isFinishing());
		shadowOf(c).receiveResult(o.getIntent(), shadowOf(o).getResultCode(), shadowOf(o).getResultIntent());
	}

	/**
	 * Topic, DAY at 19:30 and a cut-off of CUT at 12:00, the same times the zap() helper uses;
	 * options are left to the caller.
	 */
	private static CreateZapActivity filledForm(String topic) {
		CreateZapActivity c = openCreate();
		fill(c, R.id.et_topic, topic);
		pickDate(c, R.id.tv_date, DAY);
		pick(c, R.id.tv_time, 19, 30);
		pickDate(c, R.id.tv_cutoff, CUT);
		pick(c, R.id.tv_cutoff_time, 12, 0);
		return c;
	}

	// ---- create a zap with options

	@Test
	public void createZapWithOptions() throws Exception {
		// Three options are added through the add row, which then disappears; the second is edited
		// and the third deleted before Next sends the zap.
		User host = signIn(newUser("Cara"));
		CreateZapActivity c = filledForm("Team lunch");
		// The tags hold what is sent: an ISO date and an HH:mm:ss time.
		assertEquals(DAY.toString(), c.findViewById(R.id.tv_date).getTag());
		assertEquals("19:30:00", c.findViewById(R.id.tv_time).getTag());
		EventOptionActivity o = openOption(c, c.findViewById(R.id.img_add_option));
		fill(o, "Noodle bar", "18.5", "2 Orchard Turn", "Quick and cheap");
		done(c, o);
		o = openOption(c, c.findViewById(R.id.img_add_option));
		fill(o, "Pizza", "22", "Sentosa", "By the beach");
		done(c, o);
		o = openOption(c, c.findViewById(R.id.img_add_option));
		fill(o, "Sushi", "40", "Marina Bay", "Fancy");
		done(c, o);
		assertEquals(3, optionRows(c).size());
		assertNull("no add row at three options", c.findViewById(R.id.rl_event_option_add));
		// edit the second option, delete the third
		o = openOption(c, optionRows(c).get(1).findViewById(R.id.iv_edit));
		assertEquals("Pizza", text(o, R.id.et_title));
		fill(o, R.id.et_price, "24");
		done(c, o);
		optionRows(c).get(2).findViewById(R.id.iv_delete).performClick();
		assertEquals(2, optionRows(c).size());
		// The list shows the edited price as "$24", with no decimals.
		assertEquals("$24", text(optionRows(c).get(1), R.id.tv_price));

		click(c, R.id.btn_next);
		Intent invite = next(c);
		assertEquals(InviteFriendsActivity.class.getName(), invite.getComponent().getClassName());
		// The zap exists on the backend once Next is pressed, before anyone is invited; the invite
		// screen gets its id.
		EventDetail d = detail(host, invite.getStringExtra(Util.getIntentName("event.id")));
		assertEquals("Team lunch", d.event.title);
		assertEquals(DAY + " 19:30:00 " + CUT + " 12:00:00", d.event.date + " " + d.event.time + " " + d.event.cutoffDate + " " + d.event.cutoffTime);
		assertEquals(2, d.options.size());
		assertEquals("Pizza 24 Sentosa By the beach", d.options.get(1).title + " " + d.options.get(1).price + " "
				+ d.options.get(1).address + " " + d.options.get(1).description);
	}

	@Test
	public void createWithoutOptionShowsMessagesAndSendsNothing() throws Exception {
		User host = signIn(newUser("Nell"));
		CreateZapActivity c = openCreate();
		fill(c, R.id.et_topic, "Picnic");
		// The cut-off cannot be picked before the event date, so the tap only toasts.
		click(c, R.id.tv_cutoff);
		assertEquals("Please pick date first", ShadowToast.getTextOfLatestToast());
		pickDate(c, R.id.tv_date, DAY);
		// Next with a topic and a date but no time and no option: two toasts, the last being the
		// incomplete-form text, an error on the time field only, and the topic untouched.
		click(c, R.id.btn_next);
		assertTrue(ShadowToast.showedToast("Event option is required"));
		assertEquals(c.getString(R.string.text_incomplete_form), ShadowToast.getTextOfLatestToast());
		assertEquals("Time is required", ((EditText) c.findViewById(R.id.tv_time)).getError().toString());
		assertNull(((EditText) c.findViewById(R.id.et_topic)).getError());
		assertNull(shadowOf(c).getNextStartedActivity());
		// getEventList gives null, not an empty list, when the user has no zap of that type.
		assertNull(zaps.getEventList(host.id, host.appId, host.token, "2", ""));
	}

	@Test
	public void createFormKeepsItsOptionsWhenTurned() throws Exception {
		User host = signIn(newUser("Rhea"));
		MainActivity main = zapSection(0);
		shadowOf(main).clickMenuItem(R.id.action_edit);
		ActivityController<CreateZapActivity> form = startControlled(CreateZapActivity.class, next(main));
		CreateZapActivity c = form.get();
		fill(c, R.id.et_topic, "Tapas night");
		pickDate(c, R.id.tv_date, DAY);
		pick(c, R.id.tv_time, 20, 0);
		pickDate(c, R.id.tv_cutoff, CUT);
		pick(c, R.id.tv_cutoff_time, 12, 0);
		EventOptionActivity o = openOption(c, c.findViewById(R.id.img_add_option));
		fill(o, "Tapas bar", "30", "Sentosa", "Late");
		done(c, o);
		// recreate() destroys the form and rebuilds it from saved state, as turning the phone
		// does. The added option must come back from that state.
		c = form.recreate().get();
		settle();
		assertEquals(1, optionRows(c).size());
		assertEquals("Tapas bar", text(optionRows(c).get(0), R.id.tv_title));
		optionRows(c).get(0).findViewById(R.id.iv_edit).performClick();
		// The restored option still opens its edit form with its title, so it is live and not just
		// drawn.
		assertEquals("Tapas bar", next(c).getStringExtra(Util.getIntentName("title")));
		click(c, R.id.btn_next);
		EventDetail d = detail(host, next(c).getStringExtra(Util.getIntentName("event.id")));
		assertEquals("Tapas night Tapas bar", d.event.title + " " + d.options.get(0).title);
	}

	@Test
	public void cutOffPickerOpenWhenTurnedStillFillsTheCutOff() throws Exception {
		signIn(newUser("Tess"));
		MainActivity main = zapSection(0);
		shadowOf(main).clickMenuItem(R.id.action_edit);
		ActivityController<CreateZapActivity> form = startControlled(CreateZapActivity.class, next(main));
		pickDate(form.get(), R.id.tv_date, DAY);
		click(form.get(), R.id.tv_cutoff);
		form.recreate(); // the phone is turned while the cut-off picker is open
		settle();
		// The picker is reopened for the rebuilt form; confirming it must write into that form's
		// cut-off field.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(CUT.getYear(), CUT.getMonthValue() - 1, CUT.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// The text shows dd/MM/yyyy while the tag keeps the ISO date.
		assertEquals(CUT.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(form.get(), R.id.tv_cutoff));
		assertEquals(CUT.toString(), form.get().findViewById(R.id.tv_cutoff).getTag());
	}

	// ---- the option photo, picked from the gallery and cropped

	@Test
	public void optionPhotoFromGalleryIsCroppedAndSent() throws Exception {
		// A first option without a photo is added so the check can tell which option got the
		// picture: index 0 empty, index 1 cropped.
		User host = signIn(newUser("Pia"));
		CreateZapActivity c = filledForm("Photo walk");
		EventOptionActivity o = openOption(c, c.findViewById(R.id.img_add_option));
		fill(o, "No photo", "0", "", "");
		done(c, o);
		o = openOption(c, c.findViewById(R.id.img_add_option));
		fill(o, "Gardens", "0", "", "");
		click(o, R.id.iv_add);
		// In the photo-source dialog, item 1 is the gallery and item 0 the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = next(o);
		// The real pick request is wrapped in the started intent's EXTRA_INTENT.
		Intent pick = gallery.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
		File picked = new File(Util.getAppDir(), "picked.jpg");
		// A solid 1600x1200 JPEG written where the app can read it, and returned as the gallery's
		// result URI.
		Bitmap image = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		image.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(picked)) {
			image.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(o).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		Intent crop = next(o);
		// The gallery result leads straight to the cropper, which gets a file path rather than the
		// URI.
		assertEquals(picked.getPath(), crop.getStringExtra(Util.getIntentName("photo")));
		CropperActivity cropper = start(CropperActivity.class, crop);
		click(cropper, R.id.tv_next);
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		shadowOf(o).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		done(c, o);
		click(c, R.id.btn_next);

		String id = next(c).getStringExtra(Util.getIntentName("event.id"));
		EventDetail d = detail(host, id);
		assertEquals("the first option has no photo", "", d.options.get(0).photo);
		Bitmap sent;
		// The option's photo is a URL the backend serves; it is downloaded and decoded to measure
		// it.
		try (InputStream in = new URL(d.options.get(1).photo).openStream()) {
			sent = BitmapFactory.decodeStream(in);
		}
		// the crop window has the preview's shape (300 x 200) and is smaller than the picked image
		assertEquals(1.5, (double) sent.getWidth() / sent.getHeight(), 0.02);
		// The 0.02 tolerance above allows for rounding of the crop rectangle, e.g. 300/200 = 1.5
		// passes anywhere from 1.48 to 1.52.
		assertTrue(sent.getWidth() < 1600);
	}

	@Test
	public void cameraWithoutCameraAppSaysSo() throws Exception {
		signIn(newUser("Cam"));
		CreateZapActivity c = filledForm("No camera");
		EventOptionActivity o = openOption(c, c.findViewById(R.id.img_add_option));
		click(o, R.id.iv_add);
		// With no camera activity registered, choosing the camera toasts and starts nothing.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Sorry, camera is not available", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(o).getNextStartedActivity());
	}

	@Test
	public void cameraPhotoSurvivesTurningAndIsCroppedUpright() throws Exception {
		signIn(newUser("Tom"));
		CreateZapActivity c = openCreate();
		c.findViewById(R.id.img_add_option).performClick();
		ActivityController<EventOptionActivity> form = startControlled(EventOptionActivity.class, next(c));
		EventOptionActivity o = form.get();
		fill(o, R.id.et_title, "Picnic");
		// Registers a camera activity for the capture action and the media store provider, so the
		// capture intent resolves.
		installCamera(o);
		click(o, R.id.iv_add);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent shoot = next(o);
		// the camera app takes the photo, turned a quarter, while the phone turns the form
		String shot = ((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		// A 400x300 landscape JPEG tagged with a 270-degree EXIF rotation, written to the path the
		// app gave the camera.
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(shot)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(shot);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
		exif.saveAttributes();
		// The form is rebuilt after the shot but before the result arrives, so the output path
		// must survive in saved state for the crop intent to name it.
		o = form.recreate().get();
		settle();
		assertEquals("Picnic", text(o, R.id.et_title));
		// The camera returns no data intent; the app works from the path it passed in
		// EXTRA_OUTPUT.
		shadowOf(o).receiveResult(shoot, Activity.RESULT_OK, null);
		Intent crop = next(o);
		assertEquals(shot, crop.getStringExtra(Util.getIntentName("photo")));

		ActivityController<CropperActivity> cropper = startControlled(CropperActivity.class, crop);
		ImageView shown = ((CropImageView) cropper.get().findViewById(R.id.iv_photo)).getImageView();
		Bitmap upright = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		// 400x300 turned a quarter becomes 300x400, which shows the EXIF rotation was applied.
		assertEquals("300x400", upright.getWidth() + "x" + upright.getHeight());
		// a dialog over the cropper pauses it while it still shows: the view keeps no freed picture
		cropper.pause();
		Bitmap held = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		// A null drawable bitmap passes; one still attached must not have been recycled on pause.
		assertTrue(held == null || !held.isRecycled());
		cropper.resume();
		click(cropper.get(), R.id.tv_next);
		assertEquals(Activity.RESULT_OK, shadowOf(cropper.get()).getResultCode());
	}

	// ---- the option address, looked up on the map

	@Test
	public void optionAddressFoundOnMapAndTappedPointNamed() throws Exception {
		signIn(newUser("Mo"));
		CreateZapActivity c = filledForm("Harbour");
		EventOptionActivity o = openOption(c, c.findViewById(R.id.img_add_option));
		fill(o, "Bay walk", "5", "Marina Bay", "");
		click(o, R.id.iv_location);
		Intent started = next(o);
		MapActivity map = start(MapActivity.class, started);
		// The map opens with one marker, titled with the address typed on the option form.
		assertEquals("[Marina Bay]", markerTitles(map).toString());
		View mapView = map.getSupportFragmentManager().findFragmentById(R.id.fragment_map).getView();
		long t = SystemClock.uptimeMillis();
		float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
		// A tap at the map's centre, sent as down and up 50 ms apart at the same point.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle();
		// The tapped point is named by the lookup, and that one marker replaces the first.
		assertEquals("[10 Bayfront Avenue, Singapore 018956]", markerTitles(map).toString());
		assertTrue(shadowOf(map).getOptionsMenu().findItem(R.id.action_accept).isVisible());
		shadowOf(map).clickMenuItem(R.id.action_accept);
		// Handed back by hand as with the other forms; the accepted name fills the address field.
		shadowOf(o).receiveResult(started, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		assertEquals("10 Bayfront Avenue, Singapore 018956", text(o, R.id.et_address));
	}

	@Test
	public void mapKeepsItsRequestWhenTurnedAndNamesAStartingCountry() throws Exception {
		signIn(newUser("Kai"));
		ActivityController<MapActivity> map = control(MapActivity.class, new Intent(app(), MapActivity.class)
				.putExtra(Util.getIntentName("req"), "address").putExtra(Util.getIntentName("address"), "Marina Bay")
				.putExtra(Util.getIntentName("action"), true));
		// Rebuilt before the lookup is checked: the request extras must carry over so the marker
		// still appears and accept stays offered.
		map.recreate();
		settle();
		assertEquals("[Marina Bay]", markerTitles(map.get()).toString());
		assertTrue(shadowOf(map.get()).getOptionsMenu().findItem(R.id.action_accept).isVisible());
		MapActivity country = open(MapActivity.class, new Intent(app(), MapActivity.class)
				.putExtra(Util.getIntentName("req"), "country").putExtra(Util.getIntentName("address"), "thailand"));
		assertEquals("[Thailand]", markerTitles(country).toString());
	}

	@Test
	public void addressChecksOnTheOptionForm() throws Exception {
		signIn(newUser("Eve"));
		CreateZapActivity c = filledForm("Checks");
		EventOptionActivity o = openOption(c, c.findViewById(R.id.img_add_option));
		// An accented letter and a hash sign: the address is refused on the form and the map is
		// not opened.
		fill(o, "Cafe", "3", "Caf\u00e9 #5", "");
		click(o, R.id.iv_location);
		assertEquals("Please enter a valid address", ((EditText) o.findViewById(R.id.et_address)).getError().toString());
		assertNull(shadowOf(o).getNextStartedActivity());
		// an address the place list does not know
		fill(o, R.id.et_address, "Atlantis");
		click(o, R.id.iv_location);
		MapActivity map = start(MapActivity.class, next(o));
		// The map still opens for an unknown place; it reports the miss in a dialog and places no
		// marker.
		assertEquals("Address not found", dialogMessage());
		assertTrue(markerTitles(map).isEmpty());
		// a price of "." is refused
		fill(o, R.id.et_price, ".");
		click(o, R.id.btn_done);
		assertEquals("Please enter a valid price", ((EditText) o.findViewById(R.id.et_price)).getError().toString());
		// The form stays open so the price can be corrected.
		assertFalse(o.isFinishing());
	}

	// ---- invite friends

	@Test
	public void inviteFriendsThenPendingTabOpens() throws Exception {
		User host = signIn(newUser("Ivy")), ann = newUser("Ann"), bob = newUser("Bob");
		befriend(host, ann, bob);
		String id = zap(host, "Board games");
		InviteFriendsActivity inv = start(InviteFriendsActivity.class, new Intent(app(),
				InviteFriendsActivity.class).putExtra(Util.getIntentName("event.id"), id));
		ListView lv = (ListView) inv.findViewById(R.id.lv_data);
		// Zap with nobody selected only warns.
		click(inv, R.id.btn_zap);
		assertEquals(inv.getString(R.string.text_select_friends_warn), ShadowToast.getTextOfLatestToast());
		assertEquals("Bob Tester", text(row(lv, 1), R.id.tv_name));
		// The first friend is tapped twice, toggling them off again, and the second once, so only
		// the second is invited; the backend checks below confirm it.
		lv.performItemClick(row(lv, 0), 0, 0);
		lv.performItemClick(row(lv, 1), 1, 1);
		lv.performItemClick(row(lv, 0), 0, 0);
		click(inv, R.id.btn_zap);
		assertEquals(inv.getString(R.string.text_create_event_success), ShadowToast.getTextOfLatestToast());
		assertTrue(inv.isFinishing());
		// After inviting, home starts on the pending tab, index 1, which lists the new zap.
		MainActivity main = start(MainActivity.class, next(inv));
		assertEquals(1, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertEquals("[Board games]", titles(list(main, "2")).toString());
		assertEquals(1, zaps.getEventList(bob.id, bob.appId, bob.token, "2", "").size());
		assertNull(zaps.getEventList(ann.id, ann.appId, ann.token, "2", ""));
	}

	// ---- browse the tabs, search, calendar, delete from history

	@Test
	public void browseTheThreeTabs() throws Exception {
		User host = signIn(newUser("Hana")), friend = newUser("Femi");
		befriend(host, friend);
		// Made by backend calls: one confirmed by the host, one with only a friend's vote, and one
		// cancelled, so each tab holds exactly one zap.
		String confirmed = zap(host, "Confirmed dinner", friend), voted = zap(host, "Voted bowling", friend);
		zaps.hostConfirm(host.id, host.appId, host.token, detail(host, confirmed).options.get(0).id);
		zaps.attendeeConfirm(friend.id, friend.appId, friend.token, detail(host, voted).options.get(1).id, voted);
		zaps.cancel(host.id, host.appId, host.token, zap(host, "Cancelled karaoke", friend));
		MainActivity main = zapSection(0);
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		ListView mainTab = list(main, "1");
		assertEquals("[Confirmed dinner]", titles(mainTab).toString());
		View r = row(mainTab, 0);
		// Rows show the day of month as two digits and a 12-hour time, so 19:30 reads 07:30pm.
		assertEquals(String.format("%02d", DAY.getDayOfMonth()), text(r, R.id.tv_date));
		assertEquals("07:30pm", text(r, R.id.tv_time));
		assertEquals(View.VISIBLE, r.findViewById(R.id.iv_host).getVisibility());
		assertEquals(View.VISIBLE, r.findViewById(R.id.iv_calendar).getVisibility());
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		settle();
		assertEquals(1, tabs.getCurrentTab());
		ListView pending = list(main, "2");
		assertEquals("[Voted bowling]", titles(pending).toString());
		r = row(pending, 0);
		// Pending rows hide the calendar button and show voters, one here.
		assertEquals(View.GONE, r.findViewById(R.id.iv_calendar).getVisibility());
		assertEquals(1, ((ViewGroup) r.findViewById(R.id.layout_voters)).getChildCount());
		tabs.getTabWidget().getChildTabViewAt(2).performClick();
		settle();
		assertEquals("[Cancelled karaoke]", titles(list(main, "3")).toString());
		// the invited friend sees the same zaps, without the host badge
		signIn(friend);
		main = zapSection(0);
		// INVISIBLE, not GONE, so the friend's row keeps the badge's space.
		assertEquals(View.INVISIBLE, row(list(main, "1"), 0).findViewById(R.id.iv_host).getVisibility());
	}

	@Test
	public void searchByKeyword() throws Exception {
		User host = signIn(newUser("Sam"));
		zap(host, "Movie night");
		zap(host, "Beach day");
		MainActivity main = zapSection(1);
		ListView pending = list(main, "2");
		// Both zaps are listed in the order they were made.
		assertEquals("[Movie night, Beach day]", titles(pending).toString());
		// The search box sits in the list's grandparent, the tab's layout.
		EditText search = (EditText) ((View) pending.getParent().getParent()).findViewById(R.id.et_search);
		Object shown = pending.getAdapter();
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
		// An empty search must leave the very same adapter instance, which shows no reload
		// happened.
		assertSame("an empty search is ignored", shown, pending.getAdapter());
		search.setText("beach");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
		// The search is case-insensitive: "beach" finds "Beach day".
		assertEquals("[Beach day]", titles(pending).toString());
		((View) pending.getParent().getParent()).findViewById(R.id.iv_clear).performClick();
		settle();
		// Clearing empties the box and brings the full list back.
		assertEquals("", search.getText().toString());
		assertEquals("[Movie night, Beach day]", titles(pending).toString());
	}

	@Test
	public void addConfirmedZapToCalendar() throws Exception {
		User host = signIn(newUser("Cal"));
		String id = zap(host, "Concert");
		zaps.hostConfirm(host.id, host.appId, host.token, detail(host, id).options.get(1).id);
		MainActivity main = zapSection(0);
		row(list(main, "1"), 0).findViewById(R.id.iv_calendar).performClick();
		Intent cal = next(main);
		// The calendar button starts an edit intent for the calendar event type, with times in
		// epoch milliseconds.
		assertEquals(Intent.ACTION_EDIT + " vnd.android.cursor.item/event", cal.getAction() + " " + cal.getType());
		assertEquals("Concert", cal.getStringExtra("title"));
		// Timestamp.valueOf reads DAY 19:30:00 in the JVM's default time zone.
		long begin = java.sql.Timestamp.valueOf(DAY + " 19:30:00").getTime();
		assertEquals(begin, cal.getLongExtra("beginTime", 0));
		// Only the order of end and begin is checked, not a length.
		assertTrue("ends no earlier than it begins", cal.getLongExtra("endTime", 0) >= begin);
	}

	@Test
	public void swipeHistoryRowAndDelete() throws Exception {
		User host = signIn(newUser("Del"));
		zaps.cancel(host.id, host.appId, host.token, zap(host, "Old trip"));
		MainActivity main = zapSection(2);
		ListView history = list(main, "3");
		assertEquals("[Old trip]", titles(history).toString());
		// getChildAt(0) is the row actually laid out, which the swipe must hit, not a fresh
		// adapter copy.
		View r = history.getChildAt(0);
		// Swipes 150 px left, from 80% of the list's width, across the row's vertical middle, over
		// 40 ms.
		float y = r.getTop() + r.getHeight() / 2f, x = history.getWidth() * 0.8f;
		long t = SystemClock.uptimeMillis();
		history.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		history.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 150, y, 0));
		history.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x - 150, y, 0));
		TextView delete = findText(r, "Delete");
		assertTrue(delete.isShown());
		delete.performClick();
		settle();
		// With its only zap deleted, the history list hides itself, and the backend returns null
		// for that type.
		assertEquals(View.GONE, history.getVisibility());
		assertNull(zaps.getEventList(host.id, host.appId, host.token, "3", ""));
	}

	/**
	 * Depth-first search of the view tree for the first TextView whose text equals the string
	 * exactly; null when none matches.
	 */
	private static TextView findText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	// ---- the detail

	@Test
	public void detailShowsOptionsVotesOrganiserAndCountDown() throws Exception {
		// The host is not signed in here; openDetail signs in as the user it opens the detail for.
		User host = newUser("Dana"), friend = newUser("Finn"), other = newUser("Olga");
		befriend(host, friend, other);
		String id = zap(host, "Quiz night", friend, other);
		// One friend votes for the first option and the other stays pending, which gives one vote
		// on Dinner and "1 pending vote".
		zaps.attendeeConfirm(friend.id, friend.appId, friend.token, detail(host, id).options.get(0).id, id);
		EventDetailActivity d = openDetail(host, 1, "2", "Quiz night");
		assertTrue(findText(d.getWindow().getDecorView(), "Quiz night").isShown());
		assertEquals("Dana Tester", text(d, R.id.tv_organised_by));
		// English short month and day, then a comma and the 12-hour time with no space.
		assertEquals(DAY.format(DateTimeFormatter.ofPattern("dd MMM", java.util.Locale.ENGLISH)) + ",07:30pm",
				text(d, R.id.tv_datetime));
		assertEquals("1 pending vote", text(d, R.id.tv_pending_voters));
		// Whole days from now to DAY 19:30, truncated to two digits. DAY is five days ahead, so at
		// 10:00 the gap is 5 days 9.5 hours, giving "05"; at 21:00 it is 4 days 22.5 hours, giving
		// "04".
		assertEquals(String.format("%02d", Duration.between(LocalDateTime.now(), DAY.atTime(19, 30)).toDays()), text(d, R.id.tv_days));
		List<View> rows = optionRows(d);
		assertEquals(2, rows.size());
		assertEquals("Dinner|2 Orchard Turn|$25.50/pax|Near the MRT|1", text(rows.get(0), R.id.tv_title) + "|"
				+ text(rows.get(0), R.id.tv_address) + "|" + text(rows.get(0), R.id.tv_price) + "|"
				+ text(rows.get(0), R.id.tv_description) + "|" + text(rows.get(0), R.id.tv_votes));
		ProgressBar bar = (ProgressBar) rows.get(0).findViewById(R.id.pb_votes);
		// One vote fills the bar: progress 1 and max 1, though two friends were invited.
		assertEquals("1/1", bar.getProgress() + "/" + bar.getMax());
		assertEquals(View.VISIBLE, d.findViewById(R.id.btn_action).getVisibility());
		rows.get(1).performClick();
		Dialog note = ShadowDialog.getLatestDialog();
		// Tapping the second option opens a note dialog showing its description.
		assertEquals("Two lanes", text(note.findViewById(R.id.et_note).getRootView(), R.id.et_note));
	}

	@Test
	public void detailOfUnknownZapFailsToLoad() throws Exception {
		signIn(newUser("Xena"));
		// An event id the backend does not have. The failure text must show in the loading layout,
		// and the main layout stays hidden.
		EventDetailActivity d = start(EventDetailActivity.class, new Intent(app(),
				EventDetailActivity.class).putExtra(Util.getIntentName("eventid"), "999999")
				.putExtra(Util.getIntentName("optionid"), "").putExtra(Util.getIntentName("message"), ""));
		assertTrue(findText(d.findViewById(R.id.layout_loading), d.getString(R.string.text_download_failed)).isShown());
		assertEquals(View.GONE, d.findViewById(R.id.layout_main).getVisibility());
	}

	@Test
	public void detailLeftWhileLoadingLoadsOnReturnAndClosedStopsCounting() throws Exception {
		User host = signIn(newUser("Lena"));
		String id = zap(host, "Film club");
		// hold() before opening, then pause, release, settle and resume. The detail must load its
		// content on return rather than when it was left.
		hold();
		ActivityController<EventDetailActivity> detail = control(EventDetailActivity.class, new Intent(app(),
				EventDetailActivity.class).putExtra(Util.getIntentName("eventid"), id)
				.putExtra(Util.getIntentName("optionid"), "").putExtra(Util.getIntentName("message"), ""));
		detail.pause();
		release();
		settle();
		detail.resume();
		settle();
		assertEquals(View.VISIBLE, detail.get().findViewById(R.id.layout_main).getVisibility());
		TextView seconds = (TextView) detail.get().findViewById(R.id.tv_second);
		// After destroy, three more seconds of main-looper time must leave the seconds counter as
		// it was.
		detail.pause().stop().destroy();
		String left = seconds.getText().toString();
		elapse(3);
		assertEquals(left, seconds.getText().toString());
	}

	// ---- vote and confirm

	@Test
	public void friendVotesThenHostConfirms() throws Exception {
		User host = newUser("Vera"), friend = newUser("Walt");
		befriend(host, friend);
		String id = zap(host, "Dim sum", friend);
		EventDetailActivity d = openDetail(friend, 1, "2", "Dim sum");
		// The friend votes for the second option, Bowling in the zap() helper's options, and
		// confirms in the yes dialog.
		optionRows(d).get(1).findViewById(R.id.iv_vote).performClick();
		yes();
		assertEquals(d.getString(R.string.text_confirm_success), ShadowToast.getTextOfLatestToast());

		d = openDetail(host, 1, "2", "Dim sum");
		// The host sees the friend's vote; the host's own vote on the same option confirms the
		// zap.
		assertEquals("1", text(optionRows(d).get(1), R.id.tv_votes));
		optionRows(d).get(1).findViewById(R.id.iv_vote).performClick();
		yes();
		assertEquals(d.getString(R.string.text_confirm_success), ShadowToast.getTextOfLatestToast());
		Intent home = next(d);
		// Confirming sends home to submenu 0, the confirmed tab.
		assertEquals(0, home.getIntExtra(Util.getIntentName("submenu"), -1));
		assertEquals("[Dim sum]", titles(list(start(MainActivity.class, home), "1")).toString());

		// the friend now finds it confirmed: only the chosen option, no voting, no buttons
		d = openDetail(friend, 0, "1", "Dim sum");
		List<View> rows = optionRows(d);
		assertEquals(1, rows.size());
		assertEquals("Bowling", text(rows.get(0), R.id.tv_title));
		// Two votes: the friend's and the host's.
		assertEquals("2", text(rows.get(0), R.id.tv_votes));
		assertFalse(rows.get(0).findViewById(R.id.iv_vote).isEnabled());
		assertEquals(View.GONE, d.findViewById(R.id.layout_buttons).getVisibility());
	}

	@Test
	public void voteOnCancelledZapShowsErrorAndRestoresVote() throws Exception {
		User host = newUser("Rex"), friend = newUser("Tia");
		befriend(host, friend);
		String id = zap(host, "Hike", friend);
		EventDetailActivity d = openDetail(friend, 1, "2", "Hike");
		// Cancelled on the backend after the detail has loaded, so the screen still offers voting.
		zaps.cancel(host.id, host.appId, host.token, id);
		optionRows(d).get(0).findViewById(R.id.iv_vote).performClick();
		// The vote shows at once, before the yes dialog; when the backend refuses, it is taken
		// back, going from 1 to 0.
		assertEquals("1", text(optionRows(d).get(0), R.id.tv_votes));
		yes();
		assertEquals("This zap has been cancelled", dialogMessage());
		assertEquals("0", text(optionRows(d).get(0), R.id.tv_votes));
	}

	// ---- cancel (host), not going (friend)

	@Test
	public void hostCancelsZap() throws Exception {
		User host = newUser("Carl"), friend = newUser("Gina");
		befriend(host, friend);
		zap(host, "Road trip", friend);
		EventDetailActivity d = openDetail(host, 1, "2", "Road trip");
		// The host's action button reads cancel-event; a friend's reads not-going, as the next
		// test shows.
		assertEquals(d.getString(R.string.text_cancel_event), text(d, R.id.btn_action));
		click(d, R.id.btn_action);
		yes();
		assertEquals(d.getString(R.string.text_cancel_success), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isFinishing());
		MainActivity main = start(MainActivity.class, next(d));
		// After cancelling, home opens on the history tab, index 2.
		assertEquals(2, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertEquals("[Road trip]", titles(list(main, "3")).toString());
		assertTrue(titles(list(main, "2")).isEmpty());
		// The invited friend's history lists the zap as well.
		assertEquals(1, zaps.getEventList(friend.id, friend.appId, friend.token, "3", "").size());
	}

	@Test
	public void friendIsNotGoing() throws Exception {
		User host = newUser("Hugo"), friend = newUser("Nina");
		befriend(host, friend);
		String id = zap(host, "Escape room", friend);
		EventDetailActivity d = openDetail(friend, 1, "2", "Escape room");
		assertEquals(d.getString(R.string.text_imnot_going), text(d, R.id.btn_action));
		click(d, R.id.btn_action);
		yes();
		assertEquals(d.getString(R.string.text_decline_success), ShadowToast.getTextOfLatestToast());
		MainActivity main = start(MainActivity.class, next(d));
		assertTrue(titles(list(main, "2")).isEmpty());
		assertEquals("[Escape room]", titles(list(main, "3")).toString());
		// Declining removes the friend from the pending votes, so the host's detail reads "0
		// pending votes".
		assertEquals("0 pending votes", detail(host, id).pendingVotes);
	}

	@Test
	public void cancelAlreadyCancelledZapShowsError() throws Exception {
		User host = newUser("Ola");
		String id = zap(host, "Gig");
		EventDetailActivity d = openDetail(host, 1, "2", "Gig");
		// Cancelled behind the open detail, so the screen's own cancel is refused with a dialog
		// and the detail stays open.
		zaps.cancel(host.id, host.appId, host.token, id);
		click(d, R.id.btn_action);
		yes();
		assertEquals("This zap has been cancelled", dialogMessage());
		assertFalse(d.isFinishing());
	}
}
