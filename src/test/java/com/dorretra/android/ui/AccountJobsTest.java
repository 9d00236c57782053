/*
 * Runs each account job through the screens a user would touch: splash, register, verification
 * link, e-mail and social login, forgot password, profile edits, password change, log out and an
 * expired token. Everything runs against the in-process backend, whose mail store and verification
 * links the tests read. Screens started for a result are handled by hand: clickForResult captures
 * the request, the target is opened with its intent, and receiveResult hands the outcome back.
 * Social sign-in answers come from a JSON file named by the signin.file property, which
 * useAccounts sets per test and the @After method clears.
 */
package com.dorretra.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.dorretra.android.R;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.http.exception.TokenInvalidException;
import com.dorretra.android.model.User;
import com.dorretra.android.util.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs, each run from the screen where its user starts it. */
public class AccountJobsTest extends UiTestSupport {

	// --- start: the launcher

	@Test
	public void splashOffersLogInAndRegisterAndClosesWhenOneSucceeds() {
		Activity splash = open(SplashScreenActivity.class, null);
		assertEquals(View.VISIBLE, splash.findViewById(R.id.layout_buttons).getVisibility());
		assertEquals("Log In", text(splash, R.id.btn_login));
		assertEquals("Register", text(splash, R.id.btn_register));
		ImageView image = (ImageView) splash.findViewById(R.id.iv_splash);
		// The splash image loads off the main thread. The loop waits for at most 200 rounds of 10
		// ms, settling each time, and stops as soon as a drawable appears.
		for (int i = 0; i < 200 && image.getDrawable() == null; i++) {
			sleep(10);
			settle();
		}
		assertNotNull("no splash image", image.getDrawable());
		IntentForResult register = clickForResult(splash, R.id.btn_register, RegisterActivity.class);
		// A cancelled register result must leave the splash open, while an OK login result must
		// finish it.
		shadowOf(splash).receiveResult(register.intent, Activity.RESULT_CANCELED, null);
		assertFalse(splash.isFinishing());
		IntentForResult login = clickForResult(splash, R.id.btn_login, LoginActivity.class);
		shadowOf(splash).receiveResult(login.intent, Activity.RESULT_OK, null);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void splashWithAStoredUserGoesHome() throws Exception {
		// With a user already stored, the splash goes straight to MainActivity instead of offering
		// its buttons.
		signIn(newUser("Stan"));
		Activity splash = open(SplashScreenActivity.class, null);
		assertStarted(splash, MainActivity.class);
		assertTrue(splash.isFinishing());
	}

	// --- register

	@Test
	public void registerTicksTermsAndPrivacyFromTheirScreensAndSignsUp() {
		Activity splash = open(SplashScreenActivity.class, null);
		// Registration is opened with the exact intent the splash sent for a result, so its finish
		// goes back the way it would on a device.
		Activity reg = open(RegisterActivity.class, clickForResult(splash, R.id.btn_register, RegisterActivity.class).intent);
		String email = "reg" + System.nanoTime() + "@example.com";
		fillForm(reg, email, "secret1", "secret1", "Rita", "Reyes");
		// Each link opens its screen, which must show text before accepting. The accepted result
		// then ticks the matching box on the form.
		acceptFrom(reg, R.id.tv_terms, TermsRegActivity.class, R.id.tv_terms, true);
		acceptFrom(reg, R.id.tv_privacy, PrivacyRegActivity.class, R.id.tv_privacy, true);
		assertTrue(((CheckBox) reg.findViewById(R.id.cb_terms)).isChecked());
		assertTrue(((CheckBox) reg.findViewById(R.id.cb_privacy)).isChecked());
		click(reg, R.id.btn_register);
		assertEquals(str(R.string.text_register_success), text(reg, R.id.tv_notes));
		assertEquals(View.GONE, reg.findViewById(R.id.btn_register).getVisibility());
		// The backend's last mail to the new address must contain that account's verification
		// link.
		assertTrue(backend.Store.lastMail(email).contains(backend.Store.verifyLink(email)));
	}

	@Test
	public void registerChecksItsFieldsAndBoxes() {
		Activity reg = open(RegisterActivity.class, null);
		// The email, confirm-password and first-name fields each get their own error. The last
		// name is valid, so it gets none.
		fillForm(reg, "rita@", "secret1", "secret2", "", "Reyes");
		click(reg, R.id.btn_register);
		assertEquals("Please enter valid email", error(reg, R.id.et_email));
		assertEquals("Confirm password does not match", error(reg, R.id.et_confirm_password));
		assertEquals("First name is required", error(reg, R.id.et_firstName));
		// With valid fields the boxes are checked one at a time, terms first and then privacy. The
		// warning names the first box still unticked.
		fillForm(reg, "rita" + System.nanoTime() + "@example.com", "secret1", "secret1", "Rita", "Reyes");
		click(reg, R.id.btn_register);
		assertEquals("* " + str(R.string.text_accept_terms), text(reg, R.id.tv_warning));
		acceptFrom(reg, R.id.tv_terms, TermsRegActivity.class, R.id.tv_terms, true);
		click(reg, R.id.btn_register);
		assertEquals("* " + str(R.string.text_accept_privacy), text(reg, R.id.tv_warning));
		// Declining from the terms screen unticks a box that was ticked before.
		acceptFrom(reg, R.id.tv_terms, TermsRegActivity.class, R.id.tv_terms, false);
		assertFalse(((CheckBox) reg.findViewById(R.id.cb_terms)).isChecked());
	}

	@Test
	public void registerTurnsAwayAnEmailAlreadyRegistered() throws Exception {
		// newUser registers and verifies this address through the API, so the form is refused with
		// the server's message.
		String email = newUser("Ken").email;
		Activity reg = open(RegisterActivity.class, null);
		fillForm(reg, email, "secret1", "secret1", "Ken", "Tester");
		((CheckBox) reg.findViewById(R.id.cb_terms)).setChecked(true);
		((CheckBox) reg.findViewById(R.id.cb_privacy)).setChecked(true);
		click(reg, R.id.btn_register);
		assertEquals("* This e-mail is already registered", text(reg, R.id.tv_warning));

		String fbEmail = "fb" + System.nanoTime() + "@example.com";
		// Makes a member through a social login of type "fb". Registering the same address by form
		// then shows a toast and starts LoginActivity for a result with the "fb" extra set. An OK
		// result from it closes the register screen.
		new UserConnection().login(app(), "fb" + System.nanoTime(), fbEmail, "Fred", "Tester", "male", "", "fb", "", "");
		fillForm(reg, fbEmail, "secret1", "secret1", "Fred", "Tester");
		click(reg, R.id.btn_register);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("registered through Facebook"));
		IntentForResult login = shadowOf(reg).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertTrue(login.intent.getBooleanExtra(Util.getIntentName("fb"), false));
		shadowOf(reg).receiveResult(login.intent, Activity.RESULT_OK, null);
		assertTrue(reg.isFinishing());
	}

	// --- verify

	@Test
	public void verificationLinkOpensLoginAndThenTheAccountLogsIn() throws Exception {
		String email = "ver" + System.nanoTime() + "@example.com";
		new UserConnection().register(email, "secret1", "1", "1", "Vera", "Tester");
		// An ACTION_VIEW intent carrying the verification link makes LoginActivity verify the
		// account and confirm it in a dialog.
		Activity login = open(LoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(backend.Store.verifyLink(email))));
		assertEquals("Your account has been verified. Please log in.", dialogMessage());
		logIn(login, email, "secret1");
		assertEquals("Welcome Vera", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unverifiedAccountCannotLogInAndABadLinkIsRefused() throws Exception {
		String email = "unv" + System.nanoTime() + "@example.com";
		new UserConnection().register(email, "secret1", "1", "1", "Una", "Tester");
		Activity login = open(LoginActivity.class, null);
		logIn(login, email, "secret1");
		assertTrue(text(login, R.id.tv_note).startsWith("* Please verify your e-mail address first"));
		// Inserting "0" before the link's "?" alters its path, which gives a link the backend
		// refuses.
		open(LoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(backend.Store.verifyLink(email).replace("?", "0?"))));
		assertEquals("This verification link is not valid", dialogMessage());
	}

	// --- log in with e-mail

	@Test
	public void emailLoginSavesTheUserAndGoesHome() throws Exception {
		String email = newUser("Lee").email;
		// loginScreen opens login from the splash for a result, so the RESULT_OK set on success
		// can be checked here.
		Activity login = loginScreen();
		logIn(login, email, "secret1");
		assertEquals("Welcome Lee", ShadowToast.getTextOfLatestToast());
		assertStarted(login, MainActivity.class);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertFalse(prefs().getString("usertoken", "").isEmpty());
		assertEquals(email, prefs().getString("useremail", ""));
	}

	@Test
	public void emailLoginChecksItsFieldsAndShowsTheServersMessage() throws Exception {
		Activity login = loginScreen();
		// Empty fields are caught on the device. A wrong password reaches the server, whose
		// message shows in tv_note after "* ", and no token is stored.
		logIn(login, "", "");
		assertTrue(error(login, R.id.et_email).contains(str(R.string.text_email_empty)));
		assertTrue(error(login, R.id.et_password).contains("Password is required!"));
		logIn(login, newUser("Wes").email, "wrong12");
		assertEquals("* The e-mail or password is not correct", text(login, R.id.tv_note));
		assertTrue(prefs().getString("usertoken", "").isEmpty());
	}

	@Test
	public void emailLoginAsksForTermsAndPrivacyAndTheAnswersReachTheServer() throws Exception {
		String email = newUser("Ray").email;
		UserConnection conn = new UserConnection();
		// Setting both read flags to "0" on the server makes the login ask for terms, then
		// privacy. answer() is called in the same order because it takes the next started request.
		conn.updateTerms(email, "0");
		conn.updatePrivacy(email, "0");
		Activity login = loginScreen();
		logIn(login, email, "secret1");
		answer(login, TermsRegActivity.class, R.id.tv_terms, true);
		answer(login, PrivacyRegActivity.class, R.id.tv_privacy, false);
		assertStarted(login, MainActivity.class);
		// A fresh login shows the server kept the answers: 1 for accepted terms and 0 for declined
		// privacy.
		User again = conn.login(app(), email, "secret1");
		assertEquals(1, again.readTerm);
		assertEquals(0, again.readPrivacy);
	}

	@Test
	public void termsAndPrivacyLeftWhileLoadingLoadOnReturn() throws Exception {
		// Each screen must still end up with its text, starting with its heading, after it is left
		// and returned to while loading.
		assertTrue(leaveAndReturn(TermsRegActivity.class, R.id.tv_terms).startsWith("Terms of Service"));
		assertTrue(leaveAndReturn(PrivacyRegActivity.class, R.id.tv_privacy).startsWith("Privacy Policy"));
	}

	@Test
	public void firstLoginWelcomesAndOffersToFindFriends() throws Exception {
		// The first login of this new account goes to SocialConnectActivity instead of home.
		// Cancelling the friend search still leads home and closes the welcome screen.
		String email = account("Kim");
		Activity login = loginScreen();
		logIn(login, email, "secret1");
		Activity social = openStarted(login, SocialConnectActivity.class);
		assertEquals("Welcome, Kim!", text(social, R.id.tv_welcome));
		IntentForResult friends = clickForResult(social, R.id.btn_find_friends, FriendListActivity.class);
		shadowOf(social).receiveResult(friends.intent, Activity.RESULT_CANCELED, null);
		assertStarted(social, MainActivity.class);
		assertTrue(social.isFinishing());
	}

	// --- Facebook and QQ

	@Test
	public void facebookLoginSignsInThroughTermsAndPrivacyToHome() throws Exception {
		// A stand-in account of its own, so the backend makes a new member for this test.
		String email = "alex" + System.nanoTime() + "@example.com";
		// A fresh account id each run makes the backend create a new member rather than find an
		// earlier one. A unique e-mail is set on the same account.
		JSONObject accounts = ownAccount("facebook", "id", String.valueOf(System.nanoTime()));
		accounts.getJSONObject("facebook").put("email", email);
		useAccounts(accounts);
		Activity login = loginScreen();
		click(login, R.id.btn_facebook);
		// The login greets the user, asks for terms and privacy, then goes home. It stores the
		// account's type, e-mail and birthday in preferences.
		assertEquals("Welcome Alex", ShadowToast.getTextOfLatestToast());
		answer(login, TermsRegActivity.class, R.id.tv_terms, true);
		answer(login, PrivacyRegActivity.class, R.id.tv_privacy, true);
		assertStarted(login, MainActivity.class);
		assertEquals("fb", prefs().getString("usertype", ""));
		assertEquals(email, prefs().getString("useremail", ""));
		assertEquals("1990-04-23", prefs().getString("userdob", ""));
		// A second login with the same id returns the same member, whose read flags were set by
		// the two answers.
		User again = new UserConnection().login(app(), accounts.getJSONObject("facebook").getString("id"), email,
				"Alex", "Tan", "male", "", "fb", "", "");
		assertEquals(1, again.readTerm);
		assertEquals(1, again.readPrivacy);
	}

	@Test
	public void facebookLoginNeedsAConnection() {
		Activity login = loginScreen();
		// With no active network the tap is refused with a toast.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(login, R.id.btn_facebook);
		assertEquals("Please connect to the Internet to continue", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void facebookLoginThatCannotFinishDoesNotLeaveTheScreenWaiting() throws Exception {
		JSONObject accounts = ownAccount("facebook", "id", String.valueOf(System.nanoTime()));
		accounts.getJSONObject("facebook").remove("email"); // a profile that shares no e-mail
		useAccounts(accounts);
		// The controller is kept so the same activity can be paused while its request is still
		// held.
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, null).setup();
		click(login.get(), R.id.btn_facebook);
		// A profile with no e-mail cannot finish the login. The progress dialog must be gone and a
		// failure dialog shown.
		assertFalse(waiting());
		assertEquals(str(R.string.text_login_failed), dialogMessage());

		accounts.getJSONObject("facebook").put("email", "fay" + System.nanoTime() + "@example.com");
		useAccounts(accounts);
		hold(); // the backend log in is not done yet when the user leaves
		login.get().findViewById(R.id.btn_facebook).performClick();
		// Idling runs the click's main-thread work, so its task is queued while held. The activity
		// is paused before release, so the result arrives while it is paused. Even then no
		// progress dialog may stay on show.
		shadowOf(Looper.getMainLooper()).idle();
		login.pause();
		release();
		settle();
		assertFalse(waiting());
	}

	/** Whether a loading dialog is on show. */
	private static boolean waiting() {
		// Looks through every dialog shown so far, counting only a ProgressDialog that is still
		// showing.
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return true;
		return false;
	}

	@Test
	public void qqLoginSignsInAsFacebookDoesAndFindsTheSameMemberAgain() throws Exception {
		// A stand-in QQ account of its own, so the backend makes a new member for this test.
		useAccounts(ownAccount("qq", "openid", "QQ" + System.nanoTime()));
		Activity login = loginScreen();
		// btn_weebo starts the "qq" sign-in, which goes through the same terms, privacy and home
		// steps.
		click(login, R.id.btn_weebo);
		assertEquals("Welcome Mei", ShadowToast.getTextOfLatestToast());
		answer(login, TermsRegActivity.class, R.id.tv_terms, true);
		answer(login, PrivacyRegActivity.class, R.id.tv_privacy, true);
		assertStarted(login, MainActivity.class);
		assertEquals("qq", prefs().getString("usertype", ""));
		String id = prefs().getString("userid", "");
		assertFalse(id.isEmpty());

		// Only the stored id is cleared. Signing in again must bring back the same id, so the
		// backend found the existing member by its openid.
		prefs().edit().putString("userid", "").commit();
		click(open(LoginActivity.class, null), R.id.btn_weebo);
		assertEquals(id, prefs().getString("userid", ""));
	}

	// --- forgot password

	@Test
	public void forgotPasswordMailsANewPasswordThatLogsIn() throws Exception {
		String email = newUser("Fay").email;
		Activity forgot = openStarted(click(loginScreen(), R.id.tv_forgot), ForgotPasswordActivity.class);
		// The spaces around the address must not stop it from being found.
		fill(forgot, R.id.et_email, " " + email + " ");
		click(forgot, R.id.btn_send);
		assertEquals(str(R.string.text_forgot_success), text(forgot, R.id.tv_note));
		assertEquals(str(R.string.text_resend_verification), text(forgot, R.id.btn_send));
		String mail = backend.Store.lastMail(email);
		// The new password is the last space-separated word of the mail, so this works only while
		// the mail ends with it.
		String password = mail.substring(mail.lastIndexOf(' ') + 1);
		assertEquals("Fay", new UserConnection().login(app(), email, password).firstName);
	}

	@Test
	public void forgotPasswordChecksTheEmail() {
		Activity forgot = open(ForgotPasswordActivity.class, null);
		// An empty send sets an error on the field. An unknown address gets the server's message
		// in both the note and a toast.
		click(forgot, R.id.btn_send);
		assertNotNull(((EditText) forgot.findViewById(R.id.et_email)).getError());
		fill(forgot, R.id.et_email, "nobody" + System.nanoTime() + "@example.com");
		click(forgot, R.id.btn_send);
		assertEquals("This e-mail is not registered", text(forgot, R.id.tv_note));
		assertEquals("This e-mail is not registered", ShadowToast.getTextOfLatestToast());
	}

	// --- profile, edit profile, change password, log out

	@Test
	public void profileShowsTheUserAndEditSavesInterestsAndSports() throws Exception {
		User user = signIn(newUser("Pat"));
		ActivityController<ProfileActivity> profile = profile();
		assertEquals("Pat Tester", text(profile.get(), R.id.tv_name));
		assertEquals(user.email, text(profile.get(), R.id.tv_email));
		Activity edit = openStarted(click(profile.get(), R.id.btn_edit_profile), EditProfileActivity.class);
		fill(edit, R.id.et_interests, "chess");
		fill(edit, R.id.et_sports, "tennis");
		click(edit, R.id.btn_update);
		assertEquals(str(R.string.text_profile_updated), ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
		// Pausing and resuming makes the profile show the edited values. The server read
		// afterwards confirms they were saved.
		profile.pause().resume();
		assertEquals("chess", text(profile.get(), R.id.tv_interests));
		assertEquals("tennis", text(profile.get(), R.id.tv_sports));
		User server = new UserConnection().getMyProfile(app(), new User(), user.id, user.appId, user.token);
		assertEquals("chess", server.interests);
	}

	@Test
	public void editProfileKeepsItsEditsAndOpenDatePickerThroughARotationAndSendsTheBirthday() throws Exception {
		User user = signIn(newUser("Dora"));
		ActivityController<EditProfileActivity> edit = Robolectric.buildActivity(EditProfileActivity.class, null).setup();
		fill(edit.get(), R.id.et_interests, "chess");
		click(edit.get(), R.id.tv_dob);
		// recreate destroys and rebuilds the activity as a rotation would. The typed interests
		// must survive, and the picker used below is the latest dialog shown after the rebuild.
		edit.recreate(); // the phone is turned
		settle();
		assertEquals("chess", text(edit.get(), R.id.et_interests));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 3 is sent and stored as month 04 with day
		// 07, both on the server and in the activity's own user.
		picker.updateDate(1990, 3, 7);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		click(edit.get(), R.id.btn_update);
		assertEquals(str(R.string.text_profile_updated), ShadowToast.getTextOfLatestToast());
		User server = new UserConnection().getMyProfile(app(), new User(), user.id, user.appId, user.token);
		assertEquals("chess", server.interests);
		assertEquals("1990-04-07", server.dob);
		assertEquals("1990-04-07", edit.get().getUserInfo().dob);
	}

	@Test
	public void editProfileNeedsAnEmail() throws Exception {
		signIn(newUser("Eve"));
		Activity edit = open(EditProfileActivity.class, null);
		// With the e-mail cleared, the update stops at an incomplete-form toast and the screen
		// stays open.
		fill(edit, R.id.et_email, "");
		click(edit, R.id.btn_update);
		assertEquals(str(R.string.text_incomplete_form), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void changePasswordChecksItsRulesAndTheNewPasswordLogsIn() throws Exception {
		User user = signIn(newUser("Cal"));
		Activity change = openStarted(click(profile().get(), R.id.btn_change_password), ChangePasswordActivity.class);
		// Fields keep their earlier values, so each step changes only what it needs. The steps
		// are: no new password, then a mismatched confirmation, then a wrong current password, and
		// finally the right one with matching new passwords. et_new_password keeps "newpass1"
		// throughout.
		fill(change, R.id.et_password, "secret1");
		click(change, R.id.btn_submit);
		assertEquals("* " + str(R.string.text_password_empty), text(change, R.id.tv_notes));
		fill(change, R.id.et_password, "secret1");
		fill(change, R.id.et_new_password, "newpass1");
		fill(change, R.id.et_confirm_password, "newpass2");
		click(change, R.id.btn_submit);
		assertEquals("* " + str(R.string.text_password_mismatch), text(change, R.id.tv_notes));
		fill(change, R.id.et_password, "wrong12");
		fill(change, R.id.et_confirm_password, "newpass1");
		click(change, R.id.btn_submit);
		assertEquals("* Your current password is not correct", text(change, R.id.tv_notes));
		fill(change, R.id.et_password, "secret1");
		click(change, R.id.btn_submit);
		assertEquals(str(R.string.text_cpass_success), ShadowToast.getTextOfLatestToast());
		assertTrue(change.isFinishing());
		assertEquals("Cal", new UserConnection().login(app(), user.email, "newpass1").firstName);
	}

	@Test
	public void logOutEndsTheSessionAndShowsTheSplashChoices() throws Exception {
		User user = signIn(newUser("Lou"));
		Activity profile = profile().get();
		// The token is cleared locally, and assertSessionEnded shows the server no longer accepts
		// it. With no user stored, the splash shows its buttons and starts nothing.
		profile.findViewById(R.id.btn_logout).performClick();
		assertTrue(profile.isFinishing());
		// The splash opens at once, while the server log out is still under way.
		Activity shown = openStarted(profile, SplashScreenActivity.class);
		assertTrue(prefs().getString("usertoken", "").isEmpty());
		assertSessionEnded(user);
		assertEquals(View.VISIBLE, shown.findViewById(R.id.layout_buttons).getVisibility());
		assertNull(shadowOf(shown).getNextStartedActivity());
	}

	// --- an expired token

	@Test
	public void expiredTokenLogsOutToTheSplash() throws Exception {
		User user = signIn(newUser("Tom"));
		// Logging out through the API invalidates the token on the server while the copy in
		// preferences stays. Opening home then shows the invalid-token toast, goes to the splash
		// and clears the stored token.
		new UserConnection().logout(user.id, user.appId, user.token);
		Activity main = open(MainActivity.class, null);
		assertEquals(str(R.string.text_token_invalid), ShadowToast.getTextOfLatestToast());
		assertStarted(main, SplashScreenActivity.class);
		assertTrue(main.isFinishing());
		assertTrue(prefs().getString("usertoken", "").isEmpty());
	}

	// --- helpers

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences("sniff_pref", Context.MODE_PRIVATE);
	}

	/** stubs/signin.json with one field of a sign-in service's account changed. */
	private static JSONObject ownAccount(String service, String field, String value) throws Exception {
		// The file is read relative to the working directory. Only the named field of one service
		// is replaced, and every other account stays as in the file.
		JSONObject accounts = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/signin.json")), StandardCharsets.UTF_8));
		accounts.getJSONObject(service).put(field, value);
		return accounts;
	}

	/** The sign-in stand-ins answer with these accounts until the test ends. */
	private static void useAccounts(JSONObject accounts) throws Exception {
		// The JSON goes to a temporary file that is removed when the JVM exits. Only the system
		// property ties it to the sign-in code.
		File file = File.createTempFile("signin", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), accounts.toString().getBytes(StandardCharsets.UTF_8));
		System.setProperty("signin.file", file.getPath());
	}

	@After
	public void useTheStubAccountsAgain() {
		System.clearProperty("signin.file");
	}

	private static Activity loginScreen() {
		return open(LoginActivity.class, clickForResult(open(SplashScreenActivity.class, null), R.id.btn_login, LoginActivity.class).intent);
	}

	/** Settings (drawer position 4) on the home screen, then its profile row. */
	private static ActivityController<ProfileActivity> profile() {
		// The intent the settings row started is used to build the profile, then settle lets its
		// loading finish.
		Intent intent = assertStarted(click(openMain(4), R.id.tv_settings_profile), ProfileActivity.class);
		ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
		settle();
		return profile;
	}

	private static String error(Activity activity, int id) {
		CharSequence error = ((EditText) activity.findViewById(id)).getError();
		// The error text is trimmed of surrounding whitespace, and a field with no error gives
		// null.
		return error == null ? null : error.toString().trim();
	}

	private static void fillForm(Activity reg, String email, String password, String confirm, String first, String last) {
		fill(reg, R.id.et_email, email);
		fill(reg, R.id.et_password, password);
		fill(reg, R.id.et_confirm_password, confirm);
		fill(reg, R.id.et_firstName, first);
		fill(reg, R.id.et_lastName, last);
	}

	private static IntentForResult clickForResult(Activity from, int id, Class<? extends Activity> type) {
		click(from, id);
		IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		// Fails at once if the click started a different screen. The request is returned so its
		// intent can open the screen and later receive the result.
		assertEquals(type.getName(), next.intent.getComponent().getClassName());
		return next;
	}

	/** Opens the terms or privacy screen that {@code from} started, waits for its text, taps accept or decline and hands the result back. */
	private static void answer(Activity from, Class<? extends Activity> type, int textId, boolean accept) {
		// Takes the next request started for a result, so calls must follow the order in which
		// from started its screens.
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		Activity screen = open(type, started.intent);
		assertFalse(text(screen, textId).isEmpty());
		click(screen, accept ? R.id.btn_accept : R.id.btn_decline);
		// Hands back the screen's own result code and data as its button set them. Settle then
		// lets from act on them.
		shadowOf(from).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		settle();
	}

	private static void acceptFrom(Activity from, int linkId, Class<? extends Activity> type, int textId, boolean accept) {
		click(from, linkId);
		answer(from, type, textId, accept);
	}

	private static void assertSessionEnded(User user) throws Exception {
		try {
			// A TokenInvalidException is the expected outcome, and any other exception fails the
			// test.
			new UserConnection().getMyProfile(app(), new User(), user.id, user.appId, user.token);
			fail("the old token still works");
		} catch (TokenInvalidException expected) {
		}
	}
}
