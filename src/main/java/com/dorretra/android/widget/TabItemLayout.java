package com.dorretra.android.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorretra.android.R;

/**
 * Tab indicator: a tab layout holding a tv_title TextView, over a background that shows the
 * selected state.
 */
public class TabItemLayout extends LinearLayout {

	public TabItemLayout(Context context, String title, int background) {
		this(context, title, R.layout.item_tab, background);
	}

	public TabItemLayout(Context context, String title, int layout, int background) {
		super(context);
		setGravity(Gravity.CENTER);
		LayoutInflater.from(context).inflate(layout, this, true);
		((TextView) findViewById(R.id.tv_title)).setText(title);
		setBackgroundResource(background);
	}
}
