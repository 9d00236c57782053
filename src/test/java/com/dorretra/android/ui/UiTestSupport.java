package com.dorretra.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorretra.android.AppTest;
import com.dorretra.android.R;
import com.dorretra.android.http.EventPollConnection;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.http.ZapConnection;
import com.dorretra.android.model.EventPoll;
import com.dorretra.android.model.EventQuestion;
import com.dorretra.android.model.User;
import com.dorretra.android.service.SniffGCMListenerService;
import com.dorretra.android.util.Util;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** What the job tests share: screens opened, tapped and read as their users do, and what other users made on the backend beforehand. */
public abstract class UiTestSupport extends AppTest {
	/** The day of the zaps made here, and their cut-off day. */
	protected static final LocalDate DAY = LocalDate.now().plusDays(5), CUT = LocalDate.now().plusDays(3);

	// ---- screens

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static String str(int id) {
		return app().getString(id);
	}

	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		return control(type, intent).get();
	}

	/** Opens the screen and keeps its controller, for a test that turns, leaves or closes it. */
	protected static <T extends Activity> ActivityController<T> control(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		settle();
		return controller;
	}

	/** Runs the main looper for this long, as the clock goes by. */
	protected static void elapse(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
	}

	/** The home screen on this drawer position (0 home, 3 deals, 4 settings, 5 help). */
	protected static MainActivity openMain(int position) {
		Intent intent = new Intent(app(), MainActivity.class);
		if (position != 0) intent.putExtra(Util.getIntentName("position"), position);
		return open(MainActivity.class, intent);
	}

	/** The screen {@code from} started last, which must be of this type. */
	protected static Intent assertStarted(Activity from, Class<? extends Activity> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Opens the screen of this type that {@code from} started last. */
	protected static <T extends Activity> T openStarted(Activity from, Class<T> type) {
		return open(type, assertStarted(from, type));
	}

	protected static <T extends Activity> T click(T activity, int id) {
		activity.findViewById(id).performClick();
		settle();
		return activity;
	}

	protected static void fill(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Opens the screen, leaves it before its text has loaded, comes back and returns the text shown then. */
	protected static String leaveAndReturn(Class<? extends Activity> type, int textId) {
		hold(); // the download is not under way yet when the user leaves
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, null).setup();
		controller.pause();
		release();
		settle();
		controller.resume();
		settle();
		return text(controller.get(), textId);
	}

	/** Taps a date or time field and sets its picker: year, month (0 to 11) and day, or hour and minute. */
	protected static void pick(Activity activity, int id, int... value) {
		click(activity, id);
		DialogInterface dialog = (DialogInterface) ShadowDialog.getLatestDialog();
		if (dialog instanceof DatePickerDialog) {
			((DatePickerDialog) dialog).updateDate(value[0], value[1], value[2]);
			((DatePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		} else {
			((TimePickerDialog) dialog).updateTime(value[0], value[1]);
			((TimePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		settle();
	}

	/** The message of the info or error dialog on show. */
	protected static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getMessage().toString();
	}

	/** The titles of the markers on the map screen. */
	@SuppressWarnings("unchecked")
	protected static List<String> markerTitles(MapActivity map) throws Exception {
		GoogleMap m = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.fragment_map)).getMap();
		Field markers = GoogleMap.class.getDeclaredField("markers");
		markers.setAccessible(true);
		List<String> titles = new ArrayList<String>();
		for (Object marker : (List<Object>) markers.get(m)) {
			Field title = marker.getClass().getDeclaredField("title");
			title.setAccessible(true);
			titles.add((String) title.get(marker));
		}
		return titles;
	}

	/** Taps yes on the confirm dialog. */
	protected static void yes() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		settle();
	}

	/** The row the list's adapter draws for this position. */
	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The text of this view in each row of the list; none while the list is hidden. */
	protected static List<String> rows(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		if (list.getVisibility() != View.VISIBLE || list.getAdapter() == null) return texts;
		assertTrue(list.isShown());
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) texts.add(text(row(list, i), textId));
		return texts;
	}

	/** The view of the screen's fragment of this class, and of this tab type when one is given. */
	protected static View fragmentView(FragmentActivity screen, Class<? extends Fragment> type, String tab) {
		for (Fragment f : screen.getSupportFragmentManager().getFragments())
			if (type.isInstance(f) && (tab == null || tab.equals(f.getArguments().getString(Util.getIntentName("type")))))
				return f.getView();
		throw new AssertionError("no " + type.getSimpleName() + " " + tab);
	}

	/** Waits for the image view to show a picture whose middle has this colour (RGB), within the loss of a 16-bit decode. */
	protected static void assertShows(int rgb, ImageView view) throws InterruptedException {
		for (int i = 0; i < 200 && !shows(rgb, view.getDrawable()); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(shows(rgb, view.getDrawable()));
	}

	private static boolean shows(int rgb, Drawable d) {
		if (!(d instanceof BitmapDrawable)) return false;
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		for (int shift = 0; shift <= 16; shift += 8)
			if (Math.abs((c >> shift & 0xFF) - (rgb >> shift & 0xFF)) > 8) return false;
		return true;
	}

	// ---- accounts, friends, zaps and polls, made beforehand as other users would have made them

	/** Registers and verifies an account that has never logged in; returns its e-mail. */
	protected static String account(String firstName) throws Exception {
		String email = firstName.toLowerCase() + System.nanoTime() + "@example.com";
		UserConnection conn = new UserConnection();
		conn.register(email, "secret1", "1", "1", firstName, "Tester");
		conn.verify(backend.Store.verifyLink(email));
		return email;
	}

	protected static void logIn(Activity login, String email, String password) {
		fill(login, R.id.et_email, email);
		fill(login, R.id.et_password, password);
		click(login, R.id.btn_login);
	}

	protected static void befriend(User host, User... friends) throws Exception {
		UserConnection c = new UserConnection();
		for (User f : friends) {
			c.requestFriend(host.id, host.appId, host.token, f.id);
			c.accept(f.id, f.appId, f.token, host.id, "1");
		}
	}

	/** A zap on DAY (two options, no photos) with these friends invited; returns its id. */
	protected static String zap(User host, String title, User... invitees) throws Exception {
		ZapConnection zaps = new ZapConnection();
		String id = zaps.createMultipart(host.id, host.appId, host.token, title, DAY.toString(), "19:30:00", CUT.toString(), "12:00:00",
				new String[] {"Dinner", "Bowling"}, new String[] {"25.5", "12"}, new String[] {"2 Orchard Turn", "Sentosa"},
				new String[] {"Near the MRT", "Two lanes"}, new String[] {"", ""});
		String[] ids = new String[invitees.length];
		for (int i = 0; i < ids.length; i++) ids[i] = invitees[i].id;
		if (ids.length > 0) zaps.invite(host.id, host.appId, host.token, id, ids);
		return id;
	}

	/** A picture file as a gallery or camera leaves it. */
	protected static File picture() throws Exception {
		File file = File.createTempFile("pic", ".png");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	protected static Date inDays(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	/** A private poll on the given day and time, with one question; returns its code. */
	protected static String privatePoll(User u, String title, Date at) throws Exception {
		EventQuestion q = new EventQuestion();
		q.question = "Where?";
		q.option1 = "Beach";
		q.option2 = "Hill";
		q.option3 = "";
		ArrayList<EventQuestion> questions = new ArrayList<EventQuestion>();
		questions.add(q);
		return new EventPollConnection().create(u.id, u.appId, u.token, u.category, title, "Sentosa", "6", "Picnic",
				picture().getPath(), "private", new SimpleDateFormat("yyyy-MM-dd").format(at),
				new SimpleDateFormat("HH:mm:ss").format(at), new SimpleDateFormat("yyyy-MM-dd").format(at),
				new SimpleDateFormat("HH:mm:ss").format(at), questions, "15", 1);
	}

	/** The poll of this title in the user's list of this feature. */
	protected static EventPoll find(User u, String feature, String title) throws Exception {
		for (EventPoll p : new EventPollConnection().getList(u.id, u.appId, u.token, feature, ""))
			if (p.title.equals(title)) return p;
		throw new AssertionError(title + " not listed");
	}

	// ---- the phone

	/** The push host's part: hands a message to the listener service; returns the posted notification or null. */
	protected static Notification push(String... kv) {
		Bundle data = new Bundle();
		for (int i = 0; i < kv.length; i += 2) data.putString(kv[i], kv[i + 1]);
		Robolectric.buildService(SniffGCMListenerService.class).create().get().onMessageReceived("sender", data);
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1101);
	}

	/** A camera app on the phone, and the media store it saves to. */
	protected static void installCamera(Activity activity) {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		Robolectric.setupContentProvider(Phone.class, MediaStore.AUTHORITY);
	}

	/** The phone's providers: a phone book of one contact with one number, and the media store's file scan. */
	public static class Phone extends ContentProvider {
		/** The cursors handed out, to see that the app closes them. */
		final List<Cursor> cursors = new ArrayList<Cursor>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
				c.addRow(new Object[] { "5550101" });
				cursors.add(c);
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.HAS_PHONE_NUMBER });
			c.addRow(new Object[] { "7", "Dana", null, "1" });
			cursors.add(c);
			return c;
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
}
