/*
 * Robolectric tests for the Help section of the main screen and for Deals. fromHelp opens the main
 * screen at drawer position 5, taps a row, and builds the activity that row started from the very
 * intent it sent. It returns the controller so a test can drive that activity's lifecycle. The
 * tests check the version text, FAQ expansion, the terms and privacy texts, feedback sending and
 * validation, both deal tabs, a deal's photo, and the link it opens.
 */
package com.dorretra.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.dorretra.android.R;
import com.dorretra.android.model.User;
import com.dorretra.android.ui.adapter.TabAdapter;
import com.dorretra.android.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Help (version, FAQ, terms, privacy, feedback) and Deals. */
public class HelpAndDealsJobsTest extends UiTestSupport {

	/** Taps a row of the Help screen and opens the screen it starts. */
	private static <T extends BaseActivity> ActivityController<T> fromHelp(int row, Class<T> screen) {
		MainActivity help = openMain(5);
		help.findViewById(row).performClick();
		// Building from the started intent means a row that starts the wrong screen fails in
		// assertStarted before any check on the screen itself.
		ActivityController<T> controller = Robolectric.buildActivity(screen, assertStarted(help, screen)).setup();
		settle();
		return controller;
	}

	@Test
	public void helpShowsTheVersion() throws Exception {
		signIn(newUser("Vera"));
		// The Help screen must show the version as a fixed string.
		assertEquals("1.2.4", text(openMain(5), R.id.app_version));
	}

	@Test
	public void faqQuestionsExpandToTheirAnswersAndTheScreenSurvivesBeingLeft() throws Exception {
		signIn(newUser("Wim"));
		ActivityController<FAQListActivity> controller = fromHelp(R.id.tv_help_faq, FAQListActivity.class);
		FAQListActivity faq = controller.get();
		ExpandableListView list = (ExpandableListView) faq.findViewById(R.id.lv_data);
		// Four FAQ groups are expected. The third question sits at child 2 while all groups are
		// collapsed.
		assertEquals(4, list.getExpandableListAdapter().getGroupCount());
		assertEquals("How do I add friends?", text(list.getChildAt(2), R.id.tv_question));
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		settle();
		assertTrue(list.isGroupExpanded(2));
		// Once group 2 expands, its answer is the next child, at index 3.
		assertTrue(text(list.getChildAt(3), R.id.tv_content).startsWith("Go to Settings, Friends"));
		// Pausing, saving state and stopping stands in for leaving the app. The screen must not
		// finish because of it.
		controller.pause().saveInstanceState(new Bundle()).stop(); // the user switches to another app
		assertFalse(faq.isFinishing());
	}

	@Test
	public void termsAndPrivacyShowTheBackendsTexts() throws Exception {
		signIn(newUser("Xia"));
		TermsActivity terms = fromHelp(R.id.tv_help_terms, TermsActivity.class).get();
		// Each screen's title comes from its own string resource, and its body must begin with the
		// text expected from the backend.
		assertEquals(terms.getString(R.string.text_terms_condition), text(terms, R.id.tv_title));
		assertTrue(text(terms, R.id.tv_privacy).startsWith("Terms of Service"));
		PrivacyActivity privacy = fromHelp(R.id.tv_help_privacy, PrivacyActivity.class).get();
		assertEquals(privacy.getString(R.string.text_privacy), text(privacy, R.id.tv_title));
		assertTrue(text(privacy, R.id.tv_privacy).startsWith("Privacy Policy"));
	}

	@Test
	public void privacyLeftWhileLoadingLoadsOnReturn() throws Exception {
		signIn(newUser("Xavi"));
		// leaveAndReturn returns the privacy body text after the screen was left during loading
		// and reopened. The text must still begin with the privacy heading.
		assertTrue(leaveAndReturn(PrivacyActivity.class, R.id.tv_privacy).startsWith("Privacy Policy"));
	}

	@Test
	public void feedbackIsSentWithThePrefilledNameAndEmail() throws Exception {
		User me = signIn(newUser("Yves"));
		FeedbackActivity feedback = fromHelp(R.id.tv_help_feedback, FeedbackActivity.class).get();
		// The name and email fields are prefilled from the signed-in user.
		assertEquals("Yves Tester", text(feedback, R.id.et_username));
		assertEquals(me.email, text(feedback, R.id.et_email));
		fill(feedback, R.id.et_feedback, "Please add bowling deals");
		click(feedback, R.id.btn_submit);
		// A sent feedback shows a toast and closes the screen.
		assertEquals(feedback.getString(R.string.text_feedback_sent), ShadowToast.getTextOfLatestToast());
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void feedbackWithoutTextOrWithABadEmailIsNotSent() throws Exception {
		signIn(newUser("Zoe"));
		FeedbackActivity feedback = fromHelp(R.id.tv_help_feedback, FeedbackActivity.class).get();
		EditText email = (EditText) feedback.findViewById(R.id.et_email);
		// An email with nothing after the "@" must be rejected.
		email.setText("zoe@");
		click(feedback, R.id.btn_submit);
		// Both fields get errors on the same submit, no toast appears, and the screen stays open.
		assertTrue(((EditText) feedback.findViewById(R.id.et_feedback)).getError().toString().contains("Feedback is required"));
		assertTrue(email.getError().length() > 0);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void dealsListBothTabsAndADealShowsItsPhotoAndOpensItsLink() throws Exception {
		signIn(newUser("Abe"));
		MainActivity main = openMain(3);
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager_tab);
		// The corporate tab's list comes from fragment 0 registered in the TabAdapter. Footers are
		// subtracted so only deals are counted, and two are expected.
		ListView corporate = (ListView) ((TabAdapter) pager.getAdapter()).getRegisteredFragment(0).getView().findViewById(R.id.lv_data);
		assertEquals(2, corporate.getCount() - corporate.getFooterViewsCount());
		assertEquals("Team Lunch Set", text(corporate.getChildAt(0), R.id.tv_title));

		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		settle();
		// Clicking tab 1 must also move the pager to page 1.
		assertEquals(1, pager.getCurrentItem());
		ListView individual = (ListView) ((TabAdapter) pager.getAdapter()).getRegisteredFragment(1).getView().findViewById(R.id.lv_data);
		assertEquals(2, individual.getCount() - individual.getFooterViewsCount());
		assertEquals("Cinema Tickets", text(individual.getChildAt(0), R.id.tv_title));
		// Clicking the first individual deal starts the detail screen with the deal's photo
		// address as an extra.
		individual.performItemClick(individual.getChildAt(0), 0, 0);
		Intent opened = assertStarted(main, DealsDetailActivity.class);
		assertEquals("http://api.sniff.example/img/deal3.png", opened.getStringExtra(Util.getIntentName("photo")));

		DealsDetailActivity deal = Robolectric.buildActivity(DealsDetailActivity.class, opened).setup().get();
		ImageView photo = (ImageView) deal.findViewById(R.id.iv_ads);
		// With native graphics, the photo view must show the expected colour.
		assertShows(0x3949AB, photo);
		photo.performClick();
		Intent link = shadowOf(deal).getNextStartedActivity();
		// Tapping the photo opens the deal's link with ACTION_VIEW, and cancel closes the detail
		// screen.
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.example.com/deals/cinema", link.getDataString());
		deal.findViewById(R.id.iv_cancel).performClick();
		assertTrue(deal.isFinishing());
	}
}
