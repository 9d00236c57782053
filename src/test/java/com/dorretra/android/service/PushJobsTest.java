/*
 * Drives push behaviour through real activities and the in-process backend. Logging in starts the
 * token registration service, incoming messages become notifications whose tap intents open detail
 * screens, and the settings switch decides whether anything is posted. The push, open, click,
 * logIn and settle helpers come from UiTestSupport, and the tests take a null result from push as
 * no notification posted. Token state lives in the default preferences read through the prefs
 * field.
 */
package com.dorretra.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorretra.android.R;
import com.dorretra.android.http.ZapConnection;
import com.dorretra.android.model.EventDetail;
import com.dorretra.android.model.EventPoll;
import com.dorretra.android.model.User;
import com.dorretra.android.ui.EventDetailActivity;
import com.dorretra.android.ui.EventPollDetailActivity;
import com.dorretra.android.ui.LoginActivity;
import com.dorretra.android.ui.MainActivity;
import com.dorretra.android.ui.ProfileActivity;
import com.dorretra.android.ui.UiTestSupport;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Push: device registration after a log in, receiving a message, turning push off. */
public class PushJobsTest extends UiTestSupport {
	/**
	 * The default preferences hold the two device tokens and the user_notif switch. The
	 * sentTokenToServer flag is kept in the app's own "sniff_pref" file instead.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());

	/**
	 * The notification's shadow unwraps its content PendingIntent into the Intent a tap would
	 * launch, so the test can open that activity itself.
	 */
	private static Intent opened(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/** Logs a new account in on LoginActivity; returns its e-mail. */
	private static String logInNewAccount(String firstName) throws Exception {
		String email = account(firstName);
		logIn(open(LoginActivity.class, null), email, "secret1");
		return email;
	}

	@Test
	public void logInRegistersBothDeviceTokensWithTheBackend() throws Exception {
		String email = logInNewAccount("Gcm");
		// Robolectric only records the started service. The test builds it from the recorded
		// intent and handles that intent directly, then settles so the token posts to the backend
		// finish. The backend lists the tokens in order, with "gcm:" and "crm:" prefixes.
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
		settle();
		String gcm = prefs.getString("user_gcmid", ""), crm = prefs.getString("user_crm_gcmid", "");
		assertFalse(gcm.isEmpty() || crm.isEmpty());
		assertEquals(Arrays.asList("gcm:" + gcm, "crm:" + crm), backend.Store.deviceTokens(email));
	}

	@Test
	public void storedButUnsentTokensAreSentAtLogInWithoutTheService() throws Exception {
		// Tokens are already in preferences before the login. The app then sends them itself,
		// starts no registration service and stores "1" as the sent flag.
		prefs.edit().putString("user_gcmid", "reg-1").putString("user_crm_gcmid", "crm-1").commit();
		String email = logInNewAccount("Kept");
		assertNull(shadowOf(app()).getNextStartedService());
		assertEquals(Arrays.asList("gcm:reg-1", "crm:crm-1"), backend.Store.deviceTokens(email));
		assertEquals("1", app().getSharedPreferences("sniff_pref", Context.MODE_PRIVATE).getString("sentTokenToServer", ""));
	}

	@Test
	public void pushStillPostsAfterALogOutAndANewLogIn() throws Exception {
		String email = logInNewAccount("Back");
		// The first push, right after a fresh login, must post. Clearing all notifications gives
		// the second check, after logging out and back in, an empty start.
		assertNotNull(push("message", "Ann invited you", "event_type", "zap", "event_id", "1", "event_option_id", "", "msg_type", "1"));
		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		click(open(ProfileActivity.class, null), R.id.btn_logout);
		logIn(open(LoginActivity.class, null), email, "secret1");
		assertNotNull(push("message", "Ann invited you", "event_type", "zap", "event_id", "1", "event_option_id", "", "msg_type", "1"));
		// Settings is drawer position 4. The switch must still read on, so a log out followed by a
		// log in does not leave notifications disabled.
		assertTrue(((CompoundButton) openMain(4).findViewById(R.id.switch_notif)).isChecked());
	}

	@Test
	public void zapPushOfType1OpensTheDetailAndConfirmingSendsTheOption() throws Exception {
		User host = signIn(newUser("Host"));
		String zapId = zap(host, "Dinner");
		ZapConnection zaps = new ZapConnection();
		// Index 1 is the zap's second option. The push names it, and after confirming it must be
		// the host's chosen option.
		String bowling = zaps.getDetail(host.id, host.appId, host.token, zapId).options.get(1).id;

		// A zap message of msg_type 1 gives a notification titled "Zap" whose tap opens
		// EventDetailActivity. That screen shows the push text as a dialog title, and yes()
		// confirms the option named in the push.
		Notification n = push("message", "Time to choose for Dinner", "event_type", "zap", "event_id", zapId,
				"event_option_id", bowling, "msg_type", "1", "type", "");
		assertEquals("Zap", shadowOf(n).getContentTitle());
		Intent intent = opened(n);
		assertEquals(EventDetailActivity.class.getName(), intent.getComponent().getClassName());

		EventDetailActivity detail = open(EventDetailActivity.class, intent);
		assertEquals("Time to choose for Dinner", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString());
		yes();
		EventDetail after = zaps.getDetail(host.id, host.appId, host.token, zapId);
		assertEquals("1", after.isConfirmed);
		assertEquals(bowling, after.event.hostOptionId);
		assertStarted(detail, MainActivity.class);

		// The same notification tapped again: the backend refuses a second confirmation, and says why.
		open(EventDetailActivity.class, intent);
		// Tapping the same intent again tries a second confirmation. The backend's refusal text
		// reaches the user in a dialog.
		yes();
		assertEquals("This zap has already been confirmed", dialogMessage());
	}

	@Test
	public void pollPushOpensThePollDetail() throws Exception {
		User me = signIn(newUser("Poller"));
		String code = privatePoll(me, "Picnic", inDays(5));
		EventPoll poll = find(me, "private", "Picnic");

		// event_type event_poll_private with msg_type 2 routes to EventPollDetailActivity. Its
		// action bar title starts with "ID: ", the poll's code and a space.
		Notification n = push("message", "Ann commented on Picnic", "event_type", "event_poll_private",
				"event_id", poll.id, "msg_type", "2", "type", "private");
		assertEquals("Event Poll Private", shadowOf(n).getContentTitle());
		Intent intent = opened(n);
		assertEquals(EventPollDetailActivity.class.getName(), intent.getComponent().getClassName());
		Activity detail = open(EventPollDetailActivity.class, intent);
		assertEquals("Picnic", ((TextView) detail.findViewById(R.id.tv_titlex)).getText().toString());
		TextView title = (TextView) ((AppCompatActivity) detail).getSupportActionBar().getCustomView().findViewById(R.id.tv_title);
		assertTrue(title.getText().toString(), title.getText().toString().startsWith("ID: " + code + " "));
	}

	@Test
	public void settingsSwitchOffIsKeptAndSilencesPushAndOnBringsItBack() throws Exception {
		signIn(newUser("Quiet"));
		MainActivity main = openMain(4);
		CompoundButton notif = (CompoundButton) main.findViewById(R.id.switch_notif);
		assertTrue(notif.isChecked());
		// The click turns the switch off. MainActivity reports this through isNotifEnabled, stores
		// user_notif as false and posts nothing for the next push. A new home screen reads the
		// stored value back as off, and a second click turns posting back on.
		notif.performClick();
		assertFalse(main.isNotifEnabled());
		assertFalse(prefs.getBoolean("user_notif", true));
		assertNull(push("message", "Ann invited you", "event_type", "zap", "event_id", "1", "event_option_id", "", "msg_type", "1"));
		notif = (CompoundButton) openMain(4).findViewById(R.id.switch_notif);
		assertFalse(notif.isChecked());
		notif.performClick();
		assertNotNull(push("message", "Ann invited you", "event_type", "zap", "event_id", "1", "event_option_id", "", "msg_type", "1"));
	}
}
