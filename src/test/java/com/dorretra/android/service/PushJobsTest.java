package com.dorretra.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorretra.android.AppTest;
import com.dorretra.android.R;
import com.dorretra.android.http.EventPollConnection;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.http.ZapConnection;
import com.dorretra.android.model.EventDetail;
import com.dorretra.android.model.EventPoll;
import com.dorretra.android.model.User;
import com.dorretra.android.ui.EventDetailActivity;
import com.dorretra.android.ui.EventPollDetailActivity;
import com.dorretra.android.ui.LoginActivity;
import com.dorretra.android.ui.MainActivity;
import com.dorretra.android.ui.ProfileActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Push (issue 10): device registration after a log in, receiving a message, turning push off. */
public class PushJobsTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** The push host's part: hands a message to the listener service; returns the posted notification or null. */
	private Notification push(String... kv) {
		Bundle data = new Bundle();
		for (int i = 0; i < kv.length; i += 2) data.putString(kv[i], kv[i + 1]);
		Robolectric.buildService(SniffGCMListenerService.class).create().get().onMessageReceived("sender", data);
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1101);
	}

	private static Intent opened(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/** Registers and verifies an account (an address LoginActivity's e-mail check takes), then logs it in on LoginActivity. */
	private String logInNewAccount(String firstName) throws Exception {
		String email = firstName.toLowerCase(Locale.ROOT) + System.nanoTime() + "@mail.example.com";
		UserConnection conn = new UserConnection();
		conn.register(email, "secret1", "1", "1", firstName, "Tester");
		conn.verify(backend.Store.verifyLink(email));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_email)).setText(email);
		((EditText) login.findViewById(R.id.et_password)).setText("secret1");
		login.findViewById(R.id.btn_login).performClick();
		settle();
		return email;
	}

	/** Draws a second of frames, as the screen would (the drawer slides in computeScroll, run while drawing). */
	private static void frames(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
			decor.draw(canvas);
		}
	}

	@Test
	public void logInRegistersBothDeviceTokensWithTheBackend() throws Exception {
		String email = logInNewAccount("Gcm");
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
		settle();
		String gcm = prefs.getString("user_gcmid", ""), crm = prefs.getString("user_crm_gcmid", "");
		assertFalse(gcm.isEmpty() || crm.isEmpty());
		assertEquals(Arrays.asList("gcm:" + gcm, "crm:" + crm), backend.Store.deviceTokens(email));
	}

	@Test
	public void storedButUnsentTokensAreSentAtLogInWithoutTheService() throws Exception {
		prefs.edit().putString("user_gcmid", "reg-1").putString("user_crm_gcmid", "crm-1").commit();
		String email = logInNewAccount("Kept");
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(Arrays.asList("gcm:reg-1", "crm:crm-1"), backend.Store.deviceTokens(email));
		assertEquals("1", app.getSharedPreferences("sniff_pref", 0).getString("sentTokenToServer", ""));
	}

	@Test
	public void zapPushOfType1OpensTheDetailAndConfirmingSendsTheOption() throws Exception {
		User host = signIn(newUser("Host"));
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 5 * 86400000L));
		ZapConnection zaps = new ZapConnection();
		String zapId = zaps.testCreate(host.id, host.appId, host.token, "Dinner", day, "19:00:00", day, "12:00:00",
				new String[] {"Noodles", "Pizza"}, new String[] {"10", "12"}, new String[] {"Main St", "High St"},
				new String[] {"", ""}, new String[] {"", ""});
		String pizza = zaps.getDetail(host.id, host.appId, host.token, zapId).options.get(1).id;

		Notification n = push("message", "Time to choose for Dinner", "event_type", "zap", "event_id", zapId,
				"event_option_id", pizza, "msg_type", "1", "type", "");
		assertEquals("Zap", shadowOf(n).getContentTitle());
		Intent intent = opened(n);
		assertEquals(EventDetailActivity.class.getName(), intent.getComponent().getClassName());

		EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
		settle();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Time to choose for Dinner", ((TextView) confirm.findViewById(R.id.tv_title)).getText().toString());
		confirm.findViewById(R.id.btn_yes).performClick();
		settle();
		EventDetail after = zaps.getDetail(host.id, host.appId, host.token, zapId);
		assertEquals("1", after.isConfirmed);
		assertEquals(pizza, after.event.hostOptionId);
		assertEquals(MainActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		// The same notification tapped again: the backend refuses a second confirmation, and says why.
		Robolectric.buildActivity(EventDetailActivity.class, intent).setup();
		settle();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		settle();
		assertEquals("This zap has already been confirmed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void pollPushOpensThePollDetail() throws Exception {
		User me = signIn(newUser("Poller"));
		EventPollConnection polls = new EventPollConnection();
		File photo = new File(app.getCacheDir(), "poll.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		}
		String code = polls.create(me.id, me.appId, me.token, "1", "Picnic", "Park", "10", "Bring food",
				photo.getPath(), "private", "0");
		EventPoll poll = polls.getList(me.id, me.appId, me.token, "private", "1").get(0);

		Notification n = push("message", "Ann commented on Picnic", "event_type", "event_poll_private",
				"event_id", poll.id, "msg_type", "2", "type", "private");
		assertEquals("Event Poll Private", shadowOf(n).getContentTitle());
		Intent intent = opened(n);
		assertEquals(EventPollDetailActivity.class.getName(), intent.getComponent().getClassName());
		Activity detail = Robolectric.buildActivity(EventPollDetailActivity.class, intent).setup().get();
		settle();
		assertEquals("Picnic", ((TextView) detail.findViewById(R.id.tv_titlex)).getText().toString());
		TextView title = (TextView) ((AppCompatActivity) detail).getSupportActionBar().getCustomView().findViewById(R.id.tv_title);
		assertTrue(title.getText().toString(), title.getText().toString().startsWith("ID: " + code + " "));
	}

	@Test
	public void settingsSwitchOffSilencesPushAndOnBringsItBack() throws Exception {
		signIn(newUser("Quiet"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		drawer.openDrawer(Gravity.LEFT);
		frames(main);
		ListView menu = (ListView) main.findViewById(R.id.lv_data2);
		menu.performItemClick(menu.getChildAt(4), 4, 4);
		frames(main);
		settle();
		SwitchCompat notif = (SwitchCompat) main.findViewById(R.id.switch_notif);
		assertTrue(notif.isChecked());
		notif.performClick();
		assertNull(push("message", "Ann invited you", "event_type", "zap", "event_id", "1", "event_option_id", "", "msg_type", "1"));
		notif.performClick();
		assertNotNull(push("message", "Ann invited you", "event_type", "zap", "event_id", "1", "event_option_id", "", "msg_type", "1"));
	}

	@Test
	public void loggingOutSilencesPush() throws Exception {
		signIn(newUser("Leaving"));
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		profile.findViewById(R.id.btn_logout).performClick();
		settle();
		assertFalse(prefs.getBoolean("user_notif", true));
		assertNull(push("message", "Ann invited you", "event_type", "zap", "event_id", "1", "event_option_id", "", "msg_type", "1"));
	}
}
