/*
 * Checks DateUtil's conversions between server date texts and epoch milliseconds, and EventPoll's
 * sort date, against one fixed instant T. Text in the default pattern must round-trip both ways.
 * Text in another layout must give 0 or null rather than throw. A public poll's postTime and a
 * hosted poll's separate date and time must both resolve to T.
 */
package com.dorretra.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorretra.android.model.EventPoll;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Server date texts ("yyyy-MM-dd HH:mm:ss" by default) to times and back. */
@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {
	/**
	 * Calendar.MARCH is needed because GregorianCalendar months start at zero; T is built in the
	 * default time zone, so these equalities hold only if DateUtil uses that zone too.
	 */
	private static final long T = new GregorianCalendar(2016, Calendar.MARCH, 5, 21, 30, 0).getTimeInMillis();

	@Test
	public void defaultPatternRoundTrips() {
		assertEquals(T, DateUtil.timeStringToMilis("2016-03-05 21:30:00"));
		assertEquals("2016-03-05 21:30:00", DateUtil.timeMilisToString(T));
		assertEquals(T, DateUtil.stringToDateTime(DateUtil.timeMilisToString(T)).getTime());
		assertEquals("05 Mar", DateUtil.format("2016-03-05 21:30:00", "dd MMM"));
		// hh.mma renders 21:30 as 09.30PM, the layout a public poll's postTime uses below.
		assertEquals("05 Mar 2016, 09.30PM", DateUtil.timeMilisToString(T, "dd MMM yyyy, hh.mma"));
		assertEquals("1990-04-07", DateUtil.timeMilisToString(DateUtil.timeStringToMilis("1990-04-07", "yyyy-MM-dd"), "yyyy-MM-dd"));
	}

	@Test
	public void textNotMatchingThePatternGivesZeroOrNull() {
		assertEquals(0, DateUtil.timeStringToMilis("05/03/2016"));
		assertNull(DateUtil.stringToDateTime("05/03/2016"));
	}

	@Test
	public void pollSortDateReadsBothPostTimeAndDateTime() {
		EventPoll pub = new EventPoll();
		pub.type = "public";
		pub.postTime = "05 Mar 2016, 09.30PM";
		assertEquals(T, pub.getEventDate().getTime());
		EventPoll hosted = new EventPoll();
		hosted.type = "hosted";
		hosted.date = "2016-03-05";
		hosted.time = "21:30:00";
		assertEquals(T, hosted.getEventDate().getTime());
	}
}
