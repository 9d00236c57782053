/*
 * Robolectric UI tests that drive the event-poll screens end to end: the section's list tabs, the
 * create and edit form, the detail screen, the map and the share screen. Each test first sets up
 * polls, votes and comments through direct EventPollConnection calls made as particular users. It
 * then opens screens from intents with the same extras the app uses, clicks views and plays back
 * started activities with receiveResult. Finally it checks view texts, toasts and server state
 * read back through getDetail. Titles carry a System.nanoTime suffix so that position finds the
 * intended row.
 */
package com.dorretra.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorretra.android.R;
import com.dorretra.android.http.EventPollConnection;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.model.EventPoll;
import com.dorretra.android.model.User;
import com.dorretra.android.ui.fragment.EventPollListFragment;
import com.dorretra.android.ui.fragment.ShareContactListFragment;
import com.dorretra.android.ui.fragment.ShareFriendListFragment;
import com.dorretra.android.util.Util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Event polls: each job from the event-poll section, against the backend replacement. */
public class EventPollJobsTest extends UiTestSupport {
	/**
	 * One connection serves every direct server call, and each call passes the user's id, app id
	 * and token explicitly rather than using whoever is signed in.
	 */
	private final EventPollConnection polls = new EventPollConnection();

	/**
	 * Extras are named through Util.getIntentName, so intents built and read here use the same
	 * keys as the app.
	 */
	private static String key(String name) {
		return Util.getIntentName(name);
	}

	/**
	 * Only the title and the feature ("public" or "sniff_hosted" at the call sites) vary; place,
	 * pax, description, photo and cost "20" are fixed. Callers here ignore the returned string.
	 */
	private String poll(User u, String feature, String title) throws Exception {
		return polls.create(u.id, u.appId, u.token, u.category, title, "Sentosa", "4", "Dinner out",
				picture().getPath(), feature, "20");
	}

	/** The event-poll section as the drawer opens it, on the given tab. */
	private static MainActivity section(User u, int tab) {
		// The user is signed in before the activity opens, so the section loads as that user.
		signIn(u);
		// menu 2 selects the event-poll section; submenu is the tab index, 0 public, 1
		// sniff_hosted, 2 private, as in detail().
		Intent intent = new Intent(app(), MainActivity.class)
				.putExtra(key("menu"), 2).putExtra(key("submenu"), tab);
		return open(MainActivity.class, intent);
	}

	/** The view of the section's tab of this type. */
	private static View tab(MainActivity main, String type) {
		return fragmentView(main, EventPollListFragment.class, type);
	}

	private static ListView list(MainActivity main, String type) {
		// Several tabs each hold a list with id lv_data, so the lookup is scoped to the one tab's
		// view.
		return (ListView) tab(main, type).findViewById(R.id.lv_data);
	}

	/** Position of the row titled so in a list, or -1. */
	private static int position(ListView lv, String title) {
		// Titles are matched exactly and indexOf returns the first hit, so titles must be unique
		// within a list.
		return rows(lv, R.id.tv_title).indexOf(title);
	}

	/** Takes a photo with the camera or picks one from the gallery, then crops it, as the form's chooser runs. */
	private static void pickPhoto(Activity form, boolean camera) throws Exception {
		click(form, R.id.iv_photo);
		// The chooser lists the camera as item 0 and the gallery as item 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(camera ? 0 : 1);
		Intent source = shadowOf(form).getNextStartedActivityForResult().intent;
		if (camera) {
			// For the camera, the form gives an output Uri in EXTRA_OUTPUT. The test writes a
			// 640x480 JPEG to that file before answering RESULT_OK with no data.
			Uri out = source.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
			shadowOf(form).receiveResult(source, Activity.RESULT_OK, null);
		} else {
			// The gallery path returns the picture file's Uri as the result data instead.
			shadowOf(form).receiveResult(source, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		}
		// Either source leads the form to start the cropper. The test runs it itself, taps tv_next
		// and hands its result code and intent back to the form.
		Intent crop = shadowOf(form).getNextStartedActivityForResult().intent;
		CropperActivity cropper = open(CropperActivity.class, crop);
		click(cropper, R.id.tv_next);
		shadowOf(form).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
	}

	private EventPoll detailOf(User u, String feature, String title) throws Exception {
		// find resolves the poll id from its title; getDetail then reads server state to check
		// effects the screens do not show.
		return polls.getDetail(u.id, u.appId, u.token, find(u, feature, title).id, feature);
	}

	/** Opens the poll's detail from its row in the section's tab, as its user does. */
	private static EventPollDetailActivity detail(User u, String type, String title) {
		// The type's index in this list is the tab index, so "private" opens tab 2; an unknown
		// type would give -1.
		MainActivity main = section(u, Arrays.asList("public", "sniff_hosted", "private").indexOf(type));
		ListView lv = list(main, type);
		int at = position(lv, title);
		lv.performItemClick(row(lv, at), at, 0);
		return openStarted(main, EventPollDetailActivity.class);
	}

	@Test
	public void createPrivatePollOpensItsTabWithCode() throws Exception {
		User olive = newUser("Olive");
		MainActivity main = section(olive, 0);
		// The edit action on the main screen starts the form for a result.
		shadowOf(main).clickMenuItem(R.id.action_edit_event);
		CreateEventPollActivity form = open(CreateEventPollActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);

		click(form, R.id.rb_private);
		// Choosing private is what reveals the private-only layout.
		assertEquals(View.VISIBLE, form.findViewById(R.id.layout_private).getVisibility());
		fill(form, R.id.et_title, "Beach picnic");
		fill(form, R.id.et_location, "Sentosa");
		click(form, R.id.iv_location);
		// The map picker is accepted as opened, and its result is fed back to the form.
		Intent map = shadowOf(form).getNextStartedActivityForResult().intent;
		MapActivity mapActivity = open(MapActivity.class, map);
		shadowOf(mapActivity).clickMenuItem(R.id.action_accept);
		shadowOf(form).receiveResult(map, shadowOf(mapActivity).getResultCode(), shadowOf(mapActivity).getResultIntent());
		fill(form, R.id.et_pax, "8");
		fill(form, R.id.et_cost, "12");
		fill(form, R.id.et_description, "Bring snacks");
		pickPhoto(form, false);
		// The event is 10 days ahead at 18:30 and the cutoff 3 days earlier, at 12:00, so the
		// cutoff falls before the event. Calendar.MONTH is zero-based and is passed as is.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 10);
		pick(form, R.id.tv_date, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		pick(form, R.id.tv_time, 18, 30);
		day.add(Calendar.DAY_OF_MONTH, -3);
		pick(form, R.id.tv_cutoff, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		pick(form, R.id.tv_cutoff_time, 12, 0);
		click(form, R.id.tv_add_question);
		fill(form, R.id.et_question, "Which food?");
		fill(form, R.id.et_option1, "Sandwiches");
		fill(form, R.id.et_option2, "Barbecue");
		click(form, R.id.cb_can_edit);
		click(form, R.id.btn_submit);

		// Submitting starts the main screen on menu 2, submenu 2 (the private tab), with the new
		// poll's code, and finishes the form.
		Intent next = shadowOf(form).getNextStartedActivity();
		assertEquals(2, next.getIntExtra(key("menu"), 0));
		assertEquals(2, next.getIntExtra(key("submenu"), 0));
		String code = next.getStringExtra(key("code"));
		assertTrue(form.isFinishing());
		MainActivity opened = open(MainActivity.class, next);
		ListView lv = list(opened, "private");
		assertEquals(code, text(tab(opened, "private"), R.id.et_code));
		int at = position(lv, "Beach picnic");
		assertTrue(at >= 0);
		lv.performItemClick(row(lv, at), at, 0);
		EventPollDetailActivity detail = openStarted(opened, EventPollDetailActivity.class);
		assertEquals("Beach picnic", text(detail, R.id.tv_titlex));
		// The cost "12" typed in the form shows as "Cost:$12/pax".
		assertEquals("Cost:$12/pax", text(detail, R.id.tv_cost));
		assertTrue(text(detail, R.id.tv_city).contains("Sentosa"));
		// One added question gives one child in layout_options.
		assertEquals(1, ((android.widget.LinearLayout) detail.findViewById(R.id.layout_options)).getChildCount());
	}

	@Test
	public void createFormChecksWhatIsMissing() throws Exception {
		signIn(newUser("Pia"));
		CreateEventPollActivity form = open(CreateEventPollActivity.class, new Intent());
		// An empty form gives the incomplete-form toast and an error on the title field.
		click(form, R.id.btn_submit);
		assertTrue(ShadowToast.showedToast(str(R.string.text_incomplete_form)));
		assertNotNull(((EditText) form.findViewById(R.id.et_title)).getError());

		click(form, R.id.rb_private);
		fill(form, R.id.et_title, "Quiz night");
		fill(form, R.id.et_location, "Sentosa");
		fill(form, R.id.et_pax, "5");
		fill(form, R.id.et_cost, "3");
		fill(form, R.id.et_description, "Teams of five");
		click(form, R.id.btn_submit);
		// With the text fields filled, the missing photo, question and date are each reported: two
		// toasts and an error on tv_date.
		assertTrue(ShadowToast.showedToast(str(R.string.text_poll_photo_required)));
		assertTrue(ShadowToast.showedToast(str(R.string.text_poll_question_required)));
		assertTrue(((EditText) form.findViewById(R.id.tv_date)).getError().toString().contains("Date is required"));
		// The cutoff cannot be picked until a date is set.
		click(form, R.id.tv_cutoff);
		assertEquals("Please pick date first", ShadowToast.getTextOfLatestToast());

		// Backing out of a filled form asks for confirmation instead of finishing.
		form.onBackPressed();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
		assertTrue(!form.isFinishing());
	}

	@Test
	public void editFromDetailShowsTheChange() throws Exception {
		User olive = newUser("Olive");
		String title = "Lunch " + System.nanoTime();
		privatePoll(olive, title, inDays(5));
		// The original photo is kept so the test can check that the camera shot replaced it.
		String photo = detailOf(olive, "private", title).photo;
		EventPollDetailActivity detail = detail(olive, "private", title);
		click(detail, R.id.btn_edit);
		Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
		CreateEventPollActivity form = open(CreateEventPollActivity.class, edit);
		assertEquals(title, text(form, R.id.et_title));
		// The feature choice is hidden when editing, so a poll's feature cannot change.
		assertEquals(View.GONE, form.findViewById(R.id.rg_feature).getVisibility());

		// Clearing the title must block the update just as it blocks creation.
		fill(form, R.id.et_title, "");
		click(form, R.id.btn_submit);
		assertTrue(ShadowToast.showedToast(str(R.string.text_incomplete_form)));
		fill(form, R.id.et_title, "Hill walk");
		fill(form, R.id.et_pax, "9");
		installCamera(form);
		pickPhoto(form, true);
		click(form, R.id.btn_submit);
		assertEquals(str(R.string.text_poll_updated), ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());
		// The form's result is delivered to the detail screen by hand, after which the detail
		// shows the new title and pax.
		shadowOf(detail).receiveResult(edit, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		settle();
		assertEquals("Hill walk", text(detail, R.id.tv_titlex));
		assertEquals("9 Pax", text(detail, R.id.tv_pax));
		assertTrue(!photo.equals(detailOf(olive, "private", "Hill walk").photo));
	}

	@Test
	public void hostedTabSortsByMostLiked() throws Exception {
		User olive = newUser("Olive"), bob = newUser("Bob");
		String older = "Older " + System.nanoTime(), newer = "Newer " + System.nanoTime();
		poll(olive, "sniff_hosted", older);
		// The two creations are spaced more than a second apart so that their newest-first order
		// is fixed.
		Thread.sleep(1100);
		poll(olive, "sniff_hosted", newer);
		// Voting "1" on the older poll gives it the only like.
		polls.vote(bob.id, bob.appId, bob.token, "1", find(bob, "sniff_hosted", older).id);

		MainActivity main = section(bob, 1);
		ListView lv = list(main, "sniff_hosted");
		// The default order puts the newer poll first.
		assertTrue(position(lv, newer) < position(lv, older));
		((Spinner) tab(main, "sniff_hosted").findViewById(R.id.btn_sort)).setSelection(2);
		// Spinner item 2 sorts by likes, so the older poll with one like now leads.
		settle();
		lv = list(main, "sniff_hosted");
		assertTrue(position(lv, older) < position(lv, newer));
	}

	@Test
	public void joinPrivatePollByCode() throws Exception {
		User olive = newUser("Olive"), bob = newUser("Bob");
		String title = "Secret " + System.nanoTime();
		String code = privatePoll(olive, title, inDays(3));
		MainActivity main = section(bob, 2);
		EditText codeEt = (EditText) tab(main, "private").findViewById(R.id.et_code);
		// A code that matches no poll gives a toast; the real code then adds the poll to the
		// private list.
		codeEt.setText("ZZZZZZZZ");
		codeEt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
		assertEquals("No event poll has this code", ShadowToast.getTextOfLatestToast());

		codeEt.setText(code);
		codeEt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
		assertTrue(position(list(main, "private"), title) >= 0);
	}

	@Test
	public void likeAndDislikeFromListAndDetail() throws Exception {
		User olive = newUser("Olive"), bob = newUser("Bob");
		String title = "Open air " + System.nanoTime();
		poll(olive, "public", title);
		MainActivity main = section(bob, 0);
		ListView lv = list(main, "public");
		int at = position(lv, title);
		row(lv, at).findViewById(R.id.tv_likes).performClick();
		settle();
		assertEquals("You like this event", ShadowToast.getTextOfLatestToast());
		// Liking and then disliking moves the single vote, 1 LIKES becoming 0 LIKES and 1
		// DISLIKES, so a user holds at most one of the two.
		assertEquals("1 LIKES", text(row(lv, at), R.id.tv_likes));
		row(lv, at).findViewById(R.id.tv_dislikes).performClick();
		settle();
		assertEquals("You dislike this event", ShadowToast.getTextOfLatestToast());
		assertEquals("0 LIKES", text(row(lv, at), R.id.tv_likes));
		assertEquals("1 DISLIKES", text(row(lv, at), R.id.tv_dislikes));

		// The detail screen starts from the list's dislike; liking there flips the vote back, and
		// the server then counts one like.
		lv.performItemClick(row(lv, at), at, 0);
		EventPollDetailActivity detail = openStarted(main, EventPollDetailActivity.class);
		assertEquals("1 DISLIKES", text(detail, R.id.tv_dislikes));
		click(detail, R.id.tv_likes);
		assertEquals("You liked this event", ShadowToast.getTextOfLatestToast());
		assertEquals("1 LIKES", text(detail, R.id.tv_likes));
		assertEquals("0 DISLIKES", text(detail, R.id.tv_dislikes));
		assertEquals(1, detailOf(bob, "public", title).totalLike);
	}

	@Test
	public void votesAfterTheCloseShowTheServersMessage() throws Exception {
		User olive = newUser("Olive"), bob = newUser("Bob");
		String title = "Flash " + System.nanoTime();
		long close = System.currentTimeMillis() + 3000;
		// Adding the event by its code joins the second user, so the poll lists in that user's
		// private tab.
		polls.addEventId(bob.id, bob.appId, bob.token, privatePoll(olive, title, new Date(close)));
		// The sleep lasts until one second past the close; if 200 ms have already passed, it
		// sleeps 3800 ms.
		Thread.sleep(close - System.currentTimeMillis() + 1000);
		String closed = "Voting for this event poll has closed";

		MainActivity main = section(bob, 2);
		ListView lv = list(main, "private");
		row(lv, position(lv, title)).findViewById(R.id.tv_likes).performClick();
		settle();
		assertEquals(closed, ShadowToast.getTextOfLatestToast());

		EventPollDetailActivity detail = detail(bob, "private", title);
		click(detail, R.id.tv_dislikes);
		assertEquals(closed, ShadowToast.getTextOfLatestToast());
		// The toasts are cleared so the option-click check cannot pass on the dislike's toast.
		ShadowToast.reset();
		detail.findViewById(R.id.layout_options).findViewById(R.id.tv_option1).performClick();
		settle();
		assertEquals(closed, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void detailShowsThePollAndItsPlace() throws Exception {
		User olive = newUser("Olive"), bob = newUser("Bob"), carol = newUser("Carol");
		String title = "Camp " + System.nanoTime();
		// 9 days and 18 hours away: more than half a day past the whole days.
		String code = privatePoll(olive, title, new Date(System.currentTimeMillis() + (9 * 24 + 18) * 3600000L));
		// The second user joins the poll, which lets them open its detail.
		polls.addEventId(bob.id, bob.appId, bob.token, code);
		String id = find(olive, "private", title).id;
		polls.addComment(olive.id, olive.appId, olive.token, "Tents provided", id);

		EventPollDetailActivity detail = detail(bob, "private", title);
		assertEquals("ID: " + code + " " + str(R.string.text_eventpoll), text(detail, R.id.tv_title));
		assertEquals("Olive", text(detail, R.id.tv_organised_by));
		assertEquals(title, text(detail, R.id.tv_titlex));
		assertEquals("Cost:$15/pax", text(detail, R.id.tv_cost));
		assertEquals("6 Pax", text(detail, R.id.tv_pax));
		assertEquals("0 LIKES", text(detail, R.id.tv_likes));
		assertEquals("Poll Results: ( Total 0 Likes)", text(detail, R.id.tv_poll_results));
		// The close is 9 days and 18 hours away, minus the seconds spent reaching this point. The
		// screen therefore shows "09" days and "17h:59m:" plus seconds, which holds only if under
		// a minute has passed.
		assertEquals("09", text(detail, R.id.tv_days));
		assertTrue(text(detail, R.id.tv_time_left), text(detail, R.id.tv_time_left).startsWith("09 days, 17h:59m:"));
		// The one comment added above is the only row.
		assertEquals(1, ((ListView) detail.findViewById(R.id.lv_data)).getAdapter().getCount());
		// A user who is not the organiser sees neither export nor edit.
		assertEquals(View.GONE, detail.findViewById(R.id.tv_export).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.btn_edit).getVisibility());
		// Tapping the place opens the map with the poll's address as an extra.
		click(detail, R.id.layout_city);
		Intent map = shadowOf(detail).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("Sentosa", map.getStringExtra(key("address")));

		// A user who has not joined gets the download-failed message in the loading layout.
		signIn(carol);
		Intent notJoined = new Intent().putExtra(key("eventid"), id).putExtra(key("type"), "private");
		EventPollDetailActivity other = open(EventPollDetailActivity.class, notJoined);
		assertEquals(str(R.string.text_download_failed), text(other.findViewById(R.id.layout_loading), R.id.loading_message));
	}

	@Test
	public void placeWithAmpersandIsFoundOnTheMap() throws Exception {
		User olive = newUser("Olive");
		String title = "Night out " + System.nanoTime(), place = "Bars & cafes, Sentosa";
		// The map's one marker must carry the whole place string, ampersand included; the brackets
		// come from List.toString.
		polls.create(olive.id, olive.appId, olive.token, olive.category, title, place, "4", "Drinks", picture().getPath(), "public", "20");
		EventPollDetailActivity detail = detail(olive, "public", title);
		click(detail, R.id.layout_city);
		assertEquals("[" + place + "]", markerTitles(openStarted(detail, MapActivity.class)).toString());
	}

	@Test
	public void detailWithoutTypeLeftWhileLoadingThenTurned() throws Exception {
		User olive = signIn(newUser("Olive"));
		String title = "Fair " + System.nanoTime();
		privatePoll(olive, title, inDays(6));
		// Until release(), the poll has not arrived, as the share check below relies on.
		hold();
		// opened as a push message without a poll type opens it
		ActivityController<EventPollDetailActivity> detail = control(EventPollDetailActivity.class,
				new Intent(app(), EventPollDetailActivity.class).putExtra(key("eventid"), find(olive, "private", title).id));
		shadowOf(detail.get()).clickMenuItem(R.id.action_share);
		assertNull("nothing to share before the poll is in", shadowOf(detail.get()).getNextStartedActivity());
		// The response arrives while the screen is paused, and the title appears once it resumes.
		detail.pause();
		release();
		settle();
		detail.resume();
		settle();
		assertEquals(title, text(detail.get(), R.id.tv_titlex));
		// The old instance's seconds view is kept so the test can watch it after recreate.
		TextView seconds = (TextView) detail.get().findViewById(R.id.tv_second);
		detail.recreate();
		settle();
		assertEquals(title, text(detail.get(), R.id.tv_titlex));
		// the countdown of the screen turned away has stopped
		String left = seconds.getText().toString();
		// Three seconds later the old view's text is unchanged, so the old screen's countdown is
		// no longer updating it.
		elapse(3);
		assertEquals(left, seconds.getText().toString());
		// Once the poll has loaded, share opens the share screen.
		shadowOf(detail.get()).clickMenuItem(R.id.action_share);
		assertStarted(detail.get(), ShareEventPollActivity.class);
	}

	@Test
	public void commentVoteAndReport() throws Exception {
		User olive = newUser("Olive"), bob = newUser("Bob");
		String title = "Karaoke " + System.nanoTime();
		polls.addEventId(bob.id, bob.appId, bob.token, privatePoll(olive, title, inDays(4)));

		EventPollDetailActivity detail = detail(bob, "private", title);
		// A comment of only spaces counts as blank.
		fill(detail, R.id.et_comment, "   ");
		click(detail, R.id.btn_send);
		assertEquals("Comment cannot be blank", ShadowToast.getTextOfLatestToast());
		fill(detail, R.id.et_comment, "Count me in");
		click(detail, R.id.btn_send);
		// Sending clears the input, and the comment shows as the first row.
		assertEquals("", text(detail, R.id.et_comment));
		ListView comments = (ListView) detail.findViewById(R.id.lv_data);
		assertEquals("Count me in", text(row(comments, 0), R.id.tv_comment));

		EventPollDetailActivity mine = detail(olive, "private", title);
		comments = (ListView) mine.findViewById(R.id.lv_data);
		// As organiser: an up vote succeeds, a repeat up vote is refused, and a down vote replaces
		// it, giving 0 up and 1 down.
		row(comments, 0).findViewById(R.id.iv_up).performClick();
		settle();
		assertEquals(str(R.string.text_voteup_success), ShadowToast.getTextOfLatestToast());
		row(comments, 0).findViewById(R.id.iv_up).performClick();
		settle();
		assertEquals("You already like this comment", ShadowToast.getTextOfLatestToast());
		row(comments, 0).findViewById(R.id.iv_down).performClick();
		settle();
		assertEquals(str(R.string.text_votedown_success), ShadowToast.getTextOfLatestToast());
		assertEquals("0 upvotes, 1 downvotes", text(row(comments, 0), R.id.tv_votes));
		row(comments, 0).findViewById(R.id.btn_report).performClick();
		settle();
		assertEquals(str(R.string.text_report_success), ShadowToast.getTextOfLatestToast());
		// Reporting sets the comment's reportFlag to 1 on the server.
		assertEquals(1, detailOf(olive, "private", title).comments.get(0).reportFlag);
	}

	@Test
	public void commentRowReusedForAnAuthorWithoutPhotoShowsTheDefaultPicture() throws Exception {
		User olive = newUser("Olive"), bob = newUser("Bob");
		// Only the first user gets a profile photo URL; the edit leaves the other fields blank.
		new UserConnection().edit(olive.id, olive.appId, olive.token, "", "", "", "", "", "http://api.sniff.example/img/avatar.png", "");
		String title = "Barbecue " + System.nanoTime();
		polls.addEventId(bob.id, bob.appId, bob.token, privatePoll(olive, title, inDays(4)));
		String id = find(bob, "private", title).id;
		polls.addComment(olive.id, olive.appId, olive.token, "Bring charcoal", id);
		polls.addComment(bob.id, bob.appId, bob.token, "I will", id);

		ListView comments = (ListView) detail(bob, "private", title).findViewById(R.id.lv_data);
		List<String> names = rows(comments, R.id.tv_name);
		// Author names show in upper case in the rows.
		View r = row(comments, names.indexOf("OLIVE"));
		ImageView photo = (ImageView) r.findViewById(R.id.iv_user);
		// The loop waits up to 200 × 25 ms, 5 seconds, idling the main looper, until the loaded
		// photo replaces the default bitmap.
		for (int i = 0; i < 200 && photo.getDrawable() instanceof BitmapDrawable; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse("Olive's photo is shown", photo.getDrawable() instanceof BitmapDrawable);
		// Rebinding the same row view for an author without a photo must reset it to the default
		// picture rather than keep the last photo.
		comments.getAdapter().getView(names.indexOf("BOB"), r, comments);
		assertEquals(R.drawable.ic_user_default, shadowOf(((BitmapDrawable) photo.getDrawable()).getBitmap()).getCreatedFromResId());
	}

	@Test
	public void answerPrivateQuestions() throws Exception {
		User olive = newUser("Olive"), bob = newUser("Bob");
		String title = "Outing " + System.nanoTime();
		polls.addEventId(bob.id, bob.appId, bob.token, privatePoll(olive, title, inDays(6)));

		EventPollDetailActivity detail = detail(bob, "private", title);
		View question = ((ViewGroup) detail.findViewById(R.id.layout_options)).getChildAt(0);
		assertEquals("Where?", text(question, R.id.tv_question));
		// Tapping the second option stores "2" as the selected answer on the server.
		question.findViewById(R.id.tv_option2).performClick();
		settle();
		assertEquals(str(R.string.text_vote_success), ShadowToast.getTextOfLatestToast());
		assertEquals("2", detailOf(bob, "private", title).questions.get(0).selected);
	}

	@Test
	public void organiserExportsTheResults() throws Exception {
		// Both users share a display name, so export has to tell the creator apart by more than
		// the name.
		User olive = newUser("Olive"), namesake = newUser("Olive");
		String title = "Survey " + System.nanoTime();
		polls.addEventId(namesake.id, namesake.appId, namesake.token, privatePoll(olive, title, inDays(6)));
		polls.addComment(olive.id, olive.appId, olive.token, "See you there", find(olive, "private", title).id);

		EventPollDetailActivity detail = detail(olive, "private", title);
		click(detail, R.id.tv_export);
		Intent view = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The exported sheet is read from the intent's data URL as UTF-8 and must hold the title
		// and the comment.
		String sheet = new String(IOUtils.toByteArray(new URL(view.getDataString())), "UTF-8");
		assertTrue(sheet, sheet.contains(title) && sheet.contains("See you there"));

		EventPollDetailActivity other = detail(namesake, "private", title);
		click(other, R.id.tv_export);
		assertEquals("Only the creator can export this event poll", ShadowToast.getTextOfLatestToast());
	}

	private static ListView shareList(ShareEventPollActivity share, Class<? extends Fragment> tab) {
		// Share tabs are found by fragment class alone, so no type is passed.
		return (ListView) fragmentView(share, tab, null).findViewById(R.id.lv_data);
	}

	@Test
	public void shareWithContactsAndFriends() throws Exception {
		// The phone-book provider is registered under the contacts authority and keeps its cursors
		// so the test can check they were closed.
		Phone phone = Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
		User olive = newUser("Olive"), bob = newUser("Bob");
		befriend(olive, bob);
		String title = "Party " + System.nanoTime();
		String code = privatePoll(olive, title, inDays(6));

		EventPollDetailActivity detail = detail(olive, "private", title);
		shadowOf(detail).clickMenuItem(R.id.action_share);
		ShareEventPollActivity share = openStarted(detail, ShareEventPollActivity.class);
		click(share, R.id.btn_proceed);
		// Proceeding with nothing selected gives the select-user toast.
		assertEquals(str(R.string.text_select_user), ShadowToast.getTextOfLatestToast());
		ListView contacts = shareList(share, ShareContactListFragment.class);
		assertEquals(Arrays.asList("Dana"), rows(contacts, R.id.tv_name));
		for (Cursor c : phone.cursors) assertTrue("phone book cursor closed", c.isClosed());
		// No log line may contain the contact's name or number.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, item.msg.contains("Dana") || item.msg.contains("5550101"));
		contacts.performItemClick(row(contacts, 0), 0, 0);
		click(share, R.id.btn_proceed);
		Intent sms = shadowOf(share).getNextStartedActivity();
		// The SMS goes to the contact's number, and its body ends with the event code.
		assertEquals("smsto:5550101", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").endsWith("Event ID: " + code));

		((TabHost) share.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		// After switching to the friends tab, its list and proceed button take over.
		settle();
		// The same toast text was shown before, so clearing makes the next check see a fresh
		// toast.
		ShadowToast.reset();
		click(share, R.id.btn_proceed);
		assertEquals(str(R.string.text_select_user), ShadowToast.getTextOfLatestToast());
		ListView friends = shareList(share, ShareFriendListFragment.class);
		friends.performItemClick(row(friends, 0), 0, 0);
		click(share, R.id.btn_proceed);
		// Sharing with a friend toasts success and finishes the share screen.
		assertEquals(str(R.string.text_event_shared), ShadowToast.getTextOfLatestToast());
		assertTrue(share.isFinishing());

		// The friend sees a note naming the poll on the home screen, and the poll now lists in
		// their private tab.
		signIn(bob);
		MainActivity home = openMain(0);
		ListView notes = (ListView) home.findViewById(R.id.lv_data);
		assertTrue(text(row(notes, 0), R.id.tv_content).contains(title));
		assertTrue(position(list(section(bob, 2), "private"), title) >= 0);
	}
}
