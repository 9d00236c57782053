package com.dorretra.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorretra.android.R;

/**
 * Full-screen state view shown in place of a list: a spinner with a message while loading, then
 * either a message with a retry button, or an empty message with an optional icon and action
 * button. It starts in the loading state, so it shows a spinner without show() being called.
 */
public class LoadingLayout extends LinearLayout {
	private ProgressBar mProgressPb;
	private ImageView mIconIv;
	private TextView mMessageTv;
	private Button mActionBtn;
	private boolean mRetry = false;
	private LoadingLayoutListener mListener;

	public interface LoadingLayoutListener {
		void onRetryClick();
		void onActionEmptyClick();
	}

	public LoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		LayoutInflater.from(context).inflate(R.layout.view_loading, this, true);
		mProgressPb = (ProgressBar) findViewById(R.id.loading_progress);
		mIconIv = (ImageView) findViewById(R.id.loading_icon);
		mMessageTv = (TextView) findViewById(R.id.loading_message);
		mActionBtn = (Button) findViewById(R.id.loading_action);
		mActionBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One button serves both states; the last hide call decides which one it reports.
				if (mRetry)
					mListener.onRetryClick();
				else
					mListener.onActionEmptyClick();
			}
		});
	}

	public void setListener(LoadingLayoutListener listener) {
		mListener = listener;
	}

	public void setTextColor(int color) {
		mMessageTv.setTextColor(color);
	}

	public void show() {
		show(getContext().getString(R.string.text_loading));
	}

	public void show(String message) {
		setVisibility(View.VISIBLE);
		mProgressPb.setVisibility(View.VISIBLE);
		mIconIv.setVisibility(View.GONE);
		mActionBtn.setVisibility(View.GONE);
		mMessageTv.setText(message);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	/**
	 * Stops the spinner and shows the message with a retry button; the layout stays visible.
	 */
	public void hideAndRetry(String message) {
		mRetry = true;
		mProgressPb.setVisibility(View.GONE);
		mIconIv.setVisibility(View.GONE);
		mMessageTv.setText(message);
		mActionBtn.setText(R.string.list_retry);
		mActionBtn.setVisibility(View.VISIBLE);
	}

	public void hideAndEmpty(String message, boolean showAction) {
		hideAndEmpty(message, showAction, 0);
	}

	/**
	 * Stops the spinner and shows the empty message; the layout stays visible so callers can
	 * still switch to the list with showList. An icon of 0 means none.
	 */
	public void hideAndEmpty(String message, boolean showAction, int icon) {
		mRetry = false;
		mProgressPb.setVisibility(View.GONE);
		mMessageTv.setText(message);
		if (icon != 0) {
			mIconIv.setImageResource(icon);
			mIconIv.setVisibility(View.VISIBLE);
		} else {
			mIconIv.setVisibility(View.GONE);
		}
		mActionBtn.setText(R.string.list_action);
		mActionBtn.setVisibility(showAction ? View.VISIBLE : View.GONE);
	}
}
