package com.dorretra.android.util;

import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;

public class StringUtil {

	/**
	 * The whole stream as UTF-8 text; the stream is left open.
	 */
	public static String streamToString(InputStream is) throws IOException {
		Reader reader = new InputStreamReader(is, "UTF-8");
		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[4096];
		int count;
		while ((count = reader.read(buffer)) != -1) {
			builder.append(buffer, 0, count);
		}
		return builder.toString();
	}

	/**
	 * Shows the text underlined, like a link.
	 */
	public static void underline(TextView tv, String text) {
		SpannableString content = new SpannableString(text);
		content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
		tv.setText(content);
	}

	/**
	 * Two digits, e.g. 4 gives "04".
	 */
	public static String pad(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	/**
	 * Money text, e.g. 12.5 gives "$12.50".
	 */
	public static String formatCurrency(double value) {
		return String.format(Locale.US, "$%.2f", value);
	}
}
