package com.dorretra.android.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dorretra.android.R;

/**
 * "Load more" row added as the list's footer. While hidden its content is gone, so the row takes
 * no space; the row itself is not selectable, so it never reaches the list's item click.
 */
public class FooterView extends LinearLayout {
	private Button mLoadBtn;
	private ProgressBar mProgressPb;
	private boolean mShowing;
	private OnLoadClickListener mListener;

	public interface OnLoadClickListener {
		void onLoadClick();
	}

	/**
	 * Must be built before the list's setAdapter, as footers are added ahead of the adapter.
	 */
	public FooterView(Context context, ListView listView, boolean showing) {
		super(context);
		setGravity(Gravity.CENTER);
		LayoutInflater.from(context).inflate(R.layout.view_footer, this, true);
		mLoadBtn = (Button) findViewById(R.id.footer_load);
		mProgressPb = (ProgressBar) findViewById(R.id.footer_progress);
		mLoadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onLoadClick();
			}
		});
		listView.addFooterView(this, null, false);
		if (showing)
			show();
		else
			hide();
	}

	public void setOnLoadClickListener(OnLoadClickListener listener) {
		mListener = listener;
	}

	public boolean isShowing() {
		return mShowing;
	}

	public void show() {
		mShowing = true;
		mLoadBtn.setVisibility(View.VISIBLE);
		mProgressPb.setVisibility(View.GONE);
	}

	public void hide() {
		mShowing = false;
		mLoadBtn.setVisibility(View.GONE);
		mProgressPb.setVisibility(View.GONE);
	}

	public void showProgress() {
		mLoadBtn.setVisibility(View.GONE);
		mProgressPb.setVisibility(View.VISIBLE);
	}

	/**
	 * The load button comes back only while the footer is showing.
	 */
	public void hideProgress() {
		mProgressPb.setVisibility(View.GONE);
		mLoadBtn.setVisibility(mShowing ? View.VISIBLE : View.GONE);
	}
}
