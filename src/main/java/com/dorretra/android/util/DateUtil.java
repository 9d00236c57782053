package com.dorretra.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts of the server: "yyyy-MM-dd HH:mm:ss" unless a pattern is given. Month and am/pm
 * names are English.
 */
public class DateUtil {

	public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Milliseconds of the text, 0 when it does not match the pattern.
	 */
	public static long timeStringToMilis(String time) {
		return timeStringToMilis(time, DEFAULT_PATTERN);
	}

	public static long timeStringToMilis(String time, String pattern) {
		Date date = stringToDateTime(time, pattern);
		return date == null ? 0 : date.getTime();
	}

	public static String timeMilisToString(long milis) {
		return timeMilisToString(milis, DEFAULT_PATTERN);
	}

	public static String timeMilisToString(long milis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(milis));
	}

	/**
	 * The date of the text, null when it does not match the pattern.
	 */
	public static Date stringToDateTime(String time) {
		return stringToDateTime(time, DEFAULT_PATTERN);
	}

	public static Date stringToDateTime(String time, String pattern) {
		try {
			return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(time);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Rewrites a text of the default pattern in another pattern.
	 */
	public static String format(String time, String pattern) {
		return timeMilisToString(timeStringToMilis(time), pattern);
	}
}
