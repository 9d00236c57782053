/*
 * Robolectric tests that drive the friend screens as a signed-in user. Each test makes fresh
 * accounts with unique first names and sets up state either through the screens or directly
 * through UserConnection. It opens the friends screen from the main screen's settings section and
 * checks toasts, list rows and empty-state messages. The helpers build on one another: openFriends
 * and openBlockList launch each activity from the intent the previous screen actually started.
 * friendsList and pendingList select a tab before reading its fragment's list. searchAndPick,
 * swipeLeft and tap act on the views the way a user would. The static sCount counter is shared by
 * every call to unique across all tests.
 */
package com.dorretra.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorretra.android.R;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.model.User;
import com.dorretra.android.ui.fragment.FriendListFragment;
import com.dorretra.android.ui.fragment.FriendPendingListFragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

/** Friends list, search and request, accept and deny, block and unblock (Settings → Friends). */
public class FriendJobsTest extends UiTestSupport {

	@Test
	public void friendsTabListsAcceptedFriends() throws Exception {
		// Unique first names keep a search from matching accounts left behind by other tests. A
		// user's row text is expected to be the first name followed by " Tester".
		User ann = newUser(unique("Ann")), bob = newUser(unique("Bob"));
		befriend(ann, bob);
		FriendListActivity screen = openFriends(ann);
		// The list must hold exactly one row, the friend, and not the viewer.
		assertEquals(Arrays.asList(bob.firstName + " Tester"), rows(friendsList(screen), R.id.tv_name));
	}

	@Test
	public void searchPickAndAddSendsRequestTheOtherSeesInPendingAndHome() throws Exception {
		User ann = newUser(unique("Ann")), bob = newUser(unique("Bob"));
		FriendListActivity screen = openFriends(ann);
		searchAndPick(screen, bob.firstName, bob.firstName + " Tester");
		click(screen, R.id.iv_add);
		assertEquals(str(R.string.text_request_sent), ShadowToast.getTextOfLatestToast());
		// After a request is sent, the search box is expected to be cleared.
		assertEquals("", text(screen, R.id.et_search));

		// The same flow is checked from the receiver's side: the newest home notification comes
		// first, and the pending tab shows the sender.
		signIn(bob);
		MainActivity home = openMain(0);
		assertEquals(ann.firstName + " Tester sent you a friend request",
				rows((ListView) home.findViewById(R.id.lv_data), R.id.tv_content).get(0));
		FriendListActivity bobs = openFriends(bob);
		assertEquals(Arrays.asList(ann.firstName + " Tester"), rows(pendingList(bobs), R.id.tv_name));
	}

	@Test
	public void acceptFromPendingTabMakesThemFriendsOfEachOther() throws Exception {
		User ann = newUser(unique("Ann")), bob = newUser(unique("Bob"));
		// The request is made directly as ann through UserConnection, so only bob's side is driven
		// through the screens.
		new UserConnection().requestFriend(ann.id, ann.appId, ann.token, bob.id);
		FriendListActivity screen = openFriends(bob);
		ListView pending = pendingList(screen);
		// The accept button is found inside the first visible pending row. confirm then checks the
		// dialog's question and answers yes.
		shownRow(pending, 0).findViewById(R.id.btn_accept).performClick();
		confirm(R.string.text_confirm_accept);
		assertEquals(str(R.string.text_accept_success), ShadowToast.getTextOfLatestToast());
		// An emptied pending tab shows the same text_no_friends message as an empty friends tab.
		assertEquals(str(R.string.text_no_friends), emptyText(fragmentView(screen, FriendPendingListFragment.class, null)));
		assertEquals(Arrays.asList(ann.firstName + " Tester"), rows(friendsList(screen), R.id.tv_name));
		// Friendship must hold both ways, so ann's friends tab is reopened and must show bob.
		assertEquals(Arrays.asList(bob.firstName + " Tester"), rows(friendsList(openFriends(ann)), R.id.tv_name));
	}

	@Test
	public void swipeBlockMovesFriendToBlockListAndTapUnblocks() throws Exception {
		User ann = newUser(unique("Ann")), bob = newUser(unique("Bob"));
		befriend(ann, bob);
		FriendListActivity screen = openFriends(ann);
		// The swipe menu is hidden at first, so "Block" is not yet among the row's views.
		assertNull(menuItem(friendsList(screen), 0, "Block"));
		swipeLeft(friendsList(screen), 0);
		View block = menuItem(friendsList(screen), 0, "Block");
		assertTrue(block != null && block.isShown());
		// The Block item is pressed with touch events sent to its centre, not with performClick.
		tap(block);
		assertEquals(str(R.string.text_block_success), ShadowToast.getTextOfLatestToast());
		assertEquals(str(R.string.text_no_friends), emptyText(fragmentView(screen, FriendListFragment.class, null)));

		// The blocked user now appears on the block list reached from the toolbar, and tapping
		// that row asks to unblock.
		BlockListActivity blocks = openBlockList(screen);
		ListView list = (ListView) blocks.findViewById(R.id.lv_data);
		assertEquals(Arrays.asList(bob.firstName + " Tester"), rows(list, R.id.tv_name));
		shadowOf(list).performItemClick(0);
		confirm(R.string.text_confirm_unblock);
		assertEquals(str(R.string.text_unblock_success), ShadowToast.getTextOfLatestToast());
		// The block list has no fragment, so its empty message is read from the whole window.
		assertEquals(str(R.string.text_no_blocked_friends), emptyText(blocks.getWindow().getDecorView()));
	}

	@Test
	public void blockListBlocksUserPickedBySearch() throws Exception {
		User ann = newUser(unique("Ann")), bob = newUser(unique("Bob"));
		// A fresh account starts with an empty block list. Pressing add before picking anyone only
		// shows a warning.
		BlockListActivity blocks = openBlockList(openFriends(ann));
		assertEquals(str(R.string.text_no_blocked_friends), emptyText(blocks.getWindow().getDecorView()));
		blocks.findViewById(R.id.iv_add).performClick();
		assertEquals(str(R.string.text_search_friend_warn), ShadowToast.getTextOfLatestToast());
		searchAndPick(blocks, bob.firstName, bob.firstName + " Tester");
		click(blocks, R.id.iv_add);
		assertEquals(str(R.string.text_block_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(bob.firstName + " Tester"), rows((ListView) blocks.findViewById(R.id.lv_data), R.id.tv_name));
	}

	// Rules, branches and error paths the jobs rest on.

	@Test
	public void addWithoutPickWarnsAndShortKeywordDoesNotSearch() throws Exception {
		FriendListActivity screen = openFriends(newUser(unique("Ann")));
		screen.findViewById(R.id.iv_add).performClick();
		assertEquals(str(R.string.text_search_friend_warn), ShadowToast.getTextOfLatestToast());
		// A two-letter keyword with a trailing space is expected not to start a search, so the
		// loading indicator stays GONE.
		fill(screen, R.id.et_search, "Bo ");
		assertEquals(View.GONE, screen.findViewById(R.id.pb_loading).getVisibility());
	}

	@Test
	public void searchWithoutMatchSaysNotFound() throws Exception {
		FriendListActivity screen = openFriends(newUser(unique("Ann")));
		// A random name matches no account, so the search ends in the not-found toast.
		fill(screen, R.id.et_search, unique("Nobody"));
		settle();
		assertEquals(str(R.string.text_friend_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void suggestionsShownBeforeASearchWithoutMatchCanStillBePicked() throws Exception {
		User ann = newUser(unique("Ann")), bob = newUser(unique("Bob"));
		FriendListActivity screen = openFriends(ann);
		// A first search for bob loads suggestions. The next search uses a keyword that matches no
		// one, yet bob must still be in the dropdown and can be picked.
		fill(screen, R.id.et_search, bob.firstName);
		settle();
		searchAndPick(screen, unique("Nobody"), bob.firstName + " Tester");
		click(screen, R.id.iv_add);
		assertEquals(str(R.string.text_request_sent), ShadowToast.getTextOfLatestToast());

		// The same rule is checked on the block list's own search box.
		BlockListActivity blocks = openBlockList(screen);
		fill(blocks, R.id.et_search, bob.firstName);
		settle();
		searchAndPick(blocks, unique("Nobody"), bob.firstName + " Tester");
		click(blocks, R.id.iv_add);
		assertEquals(str(R.string.text_block_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void secondRequestShowsServerMessage() throws Exception {
		User ann = newUser(unique("Ann")), bob = newUser(unique("Bob"));
		FriendListActivity screen = openFriends(ann);
		// Two rounds of search and add. The first sends the request, and the second must show the
		// server's own message text.
		for (int i = 0; i < 2; i++) {
			searchAndPick(screen, bob.firstName, bob.firstName + " Tester");
			click(screen, R.id.iv_add);
		}
		assertEquals("You have already sent a friend request to " + bob.firstName + " Tester",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void denyClearsRequestWithoutFriendship() throws Exception {
		User ann = newUser(unique("Ann")), bob = newUser(unique("Bob"));
		new UserConnection().requestFriend(ann.id, ann.appId, ann.token, bob.id);
		FriendListActivity screen = openFriends(bob);
		ListView pending = pendingList(screen);
		// Declining uses the row's decline button and its own confirmation question.
		shownRow(pending, 0).findViewById(R.id.btn_decline).performClick();
		confirm(R.string.text_confirm_deny);
		assertEquals(str(R.string.text_deny_success), ShadowToast.getTextOfLatestToast());
		assertEquals(str(R.string.text_no_friends), emptyText(fragmentView(screen, FriendPendingListFragment.class, null)));
		// After denying, neither tab lists ann.
		assertEquals(str(R.string.text_no_friends), emptyText(fragmentView(screen, FriendListFragment.class, null)));
	}

	@Test
	public void blockedUserCanNeitherBeAcceptedNorFound() throws Exception {
		User ann = newUser(unique("Ann")), bob = newUser(unique("Bob"));
		new UserConnection().requestFriend(ann.id, ann.appId, ann.token, bob.id);
		FriendListActivity screen = openFriends(bob);
		// Ann blocks bob through the connection after bob's screen has loaded. The pending row
		// therefore still offers a request the server no longer holds.
		new UserConnection().block(ann.id, ann.appId, ann.token, bob.id, "-2");
		ListView pending = pendingList(screen);
		shownRow(pending, 0).findViewById(R.id.btn_accept).performClick();
		confirm(R.string.text_confirm_accept);
		// Accepting that stale request fails with the server's message shown in a dialog.
		assertEquals("There is no friend request from this user", dialogMessage());
		fill(screen, R.id.et_search, ann.firstName);
		settle();
		// A blocked user is also left out of search results.
		assertEquals(str(R.string.text_friend_not_found), ShadowToast.getTextOfLatestToast());
	}

	// Helpers

	private static int sCount;

	/** A first name no other account has, so that a search finds just this user. */
	private static String unique(String base) {
		// Adding the counter, scaled, to nanoTime keeps two calls in the same nanosecond from
		// producing the same name.
		long n = System.nanoTime() + 7919L * sCount++;
		StringBuilder b = new StringBuilder(base);
		// Appends seven lowercase letters, the base-26 digits of n from the lowest up. For
		// example, n = 27 gives 'b' (27 % 26 = 1), then 'b' (1 % 26), then five 'a's, so "Ann"
		// becomes "Annbbaaaaa".
		for (int i = 0; i < 7; i++, n /= 26) b.append((char) ('a' + n % 26));
		return b.toString();
	}

	/** Settings (drawer position 4) → Friends, as the signed-in user. */
	private static FriendListActivity openFriends(User me) {
		// Signs in first, so the main screen and the friends screen act as this user.
		signIn(me);
		MainActivity main = openMain(4);
		main.findViewById(R.id.tv_settings_friends).performClick();
		// The activity is built from the intent the main screen really started, as returned by
		// assertStarted. A wrong or missing launch fails here.
		FriendListActivity screen = Robolectric.buildActivity(FriendListActivity.class, assertStarted(main, FriendListActivity.class))
				.setup().windowFocusChanged(true).get();
		settle();
		return screen;
	}

	/** The toolbar's block-list action. */
	private static BlockListActivity openBlockList(FriendListActivity screen) {
		// The block-list action is found by its visible text in the toolbar. Exactly one match is
		// required, so the click cannot land on another view.
		ArrayList<View> found = new ArrayList<View>();
		screen.findViewById(R.id.toolbar).findViewsWithText(found, "Block List", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		found.get(0).performClick();
		BlockListActivity blocks = Robolectric.buildActivity(BlockListActivity.class, assertStarted(screen, BlockListActivity.class))
				.setup().windowFocusChanged(true).get();
		settle();
		return blocks;
	}

	/**
	 * Tab 0 is the friends tab. It is clicked before its fragment's view is read.
	 */
	private static ListView friendsList(FriendListActivity screen) {
		((TabHost) screen.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(0).performClick();
		settle();
		return visibleList(fragmentView(screen, FriendListFragment.class, null));
	}

	private static ListView pendingList(FriendListActivity screen) {
		((TabHost) screen.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		settle();
		return visibleList(fragmentView(screen, FriendPendingListFragment.class, null));
	}

	private static ListView visibleList(View root) {
		// The list must be VISIBLE, so a screen showing only its empty state fails here instead of
		// returning a hidden list.
		ListView list = (ListView) root.findViewById(R.id.lv_data);
		assertEquals(View.VISIBLE, list.getVisibility());
		return list;
	}

	/** The row the list shows for the given position. */
	private static View shownRow(ListView list, int position) {
		// A ListView's children are only the rows on screen, headers included. The child index is
		// therefore the header count plus the position minus the first visible position: with one
		// header, position 0 and first visible 0, that is child 1.
		View row = list.getChildAt(list.getHeaderViewsCount() + position - list.getFirstVisiblePosition());
		assertTrue(row != null && row.isShown());
		return row;
	}

	private static String emptyText(View root) {
		// The empty state lives in layout_loading, which must be shown. Its message text is what
		// callers compare.
		View loading = root.findViewById(R.id.layout_loading);
		assertTrue(loading.isShown());
		return text(loading, R.id.loading_message);
	}

	/** Types the keyword in the search box, waits for the suggestions and taps the named one. */
	private static void searchAndPick(Activity a, String keyword, String name) {
		AutoCompleteTextView box = (AutoCompleteTextView) a.findViewById(R.id.et_search);
		// The box is focused before the keyword is set.
		box.requestFocus();
		box.setText(keyword);
		settle();
		// Under Robolectric a window reports itself GONE, so the box's own filter never opens the
		// dropdown it opens on a device; it is opened here instead.
		box.showDropDown();
		settle();
		assertTrue(box.isPopupShowing());
		// The suggestions are read from the latest list popup. Its adapter items are User objects,
		// matched on their full name.
		ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((User) list.getAdapter().getItem(i)).name.equals(name)) {
				// Clicking the matching row must put the picked name into the box.
				list.performItemClick(row(list, i), i, list.getAdapter().getItemId(i));
				assertEquals(name, box.getText().toString());
				return;
			}
		// Reached only when no suggestion carries the name.
		throw new AssertionError(name + " not among the suggestions");
	}

	/** A finger's swipe to the left across the given row, sent to the row's window. */
	private static void swipeLeft(ListView list, int position) {
		// The swipe runs along the row's vertical centre from 80% to 20% of its width, in window
		// coordinates.
		View row = shownRow(list, position), window = list.getRootView();
		int[] at = new int[2];
		row.getLocationInWindow(at);
		float y = at[1] + row.getHeight() / 2f, from = at[0] + row.getWidth() * 0.8f, to = at[0] + row.getWidth() * 0.2f;
		long t = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		// Five moves 10 ms apart step evenly toward the target. For a row at x 0 that is 100 wide,
		// they land on 68, 56, 44, 32 and 20, and the up event follows at 60 ms.
		for (int i = 1; i <= 5; i++)
			window.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
		settle();
	}

	/** A finger's tap on the view, sent to its window. */
	private static void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Touches the centre of the view in window coordinates.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		// A zero-sized view has no area to touch, so the view must already be laid out.
		assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
		long t = SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event comes 50 ms after the down, at the same point.
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** The item with the given title in a row's swipe menu, or null while that menu is hidden. */
	private static View menuItem(ListView list, int position, String title) {
		ArrayList<View> found = new ArrayList<View>();
		// Searches only the given row's views, so another row's menu cannot match.
		shownRow(list, position).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Checks the confirm dialog's question and taps yes. */
	private static void confirm(int question) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's title view holds the question. It must equal the expected string before yes
		// is tapped.
		assertEquals(str(question), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
		yes();
	}
}
