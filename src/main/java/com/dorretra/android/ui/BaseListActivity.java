package com.dorretra.android.ui;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorretra.android.R;
import com.dorretra.android.widget.LoadingLayout;

/**
 * Activity with a plain list and a loading layout. Subclasses set their own layout (holding
 * lv_data and layout_loading), call prepareView, override loadData and onListItemClick, and call
 * doneLoading when a load ends.
 */
public class BaseListActivity extends BaseActivity {

	protected ListView mListView;
	protected ProgressDialog mProgressDlg;
	protected LoadingLayout mLoadingView;
	protected boolean mIsLoading = false;
	protected boolean mLoadingPaused = false;

	@Override
	public void onResume() {
		super.onResume();
		// Restarts a load that onPause interrupted.
		if (!mIsLoading && mLoadingPaused) {
			loadData();
		}
	}

	@Override
	public void onPause() {
		// Marks an in-flight load as paused so onResume reloads it.
		if (mIsLoading) {
			mLoadingPaused = true;
			mIsLoading = false;
		}
		super.onPause();
	}

	/**
	 * These lists come whole from the server, with no further page to load, so there is nothing
	 * to switch on.
	 */
	protected void enableAutoLoadMore() {
	}

	protected void prepareView() {
		mLoadingView = (LoadingLayout) findViewById(R.id.layout_loading);
		mListView = (ListView) findViewById(R.id.lv_data);

		mProgressDlg = new ProgressDialog(getActivity());
		mProgressDlg.setMessage(getString(R.string.text_loading));
		mProgressDlg.setCancelable(false);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onListItemClick(position);
			}
		});
	}

	protected void loadData() {
	}

	protected void onListItemClick(int position) {
	}

	/**
	 * Hides the progress dialog if shown and resets load flags; paused=true asks onResume to load
	 * again.
	 */
	protected void doneLoading(boolean paused) {
		if (mProgressDlg.isShowing()) {
			mProgressDlg.cancel();
		}
		mIsLoading = false;
		mLoadingPaused = paused;
	}

	protected void doneLoading() {
		doneLoading(false);
	}

	protected void showLoading() {
		mIsLoading = true;
		mLoadingPaused = false;
		// While the full-screen loading view is hidden the list is shown, so progress goes to a
		// dialog instead.
		if (mLoadingView.getVisibility() == View.GONE) {
			mProgressDlg.show();
		} else {
			mLoadingView.show(getString(R.string.text_loading));
		}
	}

	protected void showEmpty(String message) {
		if (mLoadingView.getVisibility() == View.VISIBLE) {
			mLoadingView.hideAndEmpty(message, false);
		}
	}

	/**
	 * Unlike showEmpty, this hides the list first, so the empty view appears even after the list
	 * has been shown.
	 */
	protected void showClearEmpty(String message) {
		mListView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadingView.hideAndEmpty(message, false);
	}

	protected void showList() {
		if (mLoadingView.getVisibility() == View.VISIBLE) {
			mListView.setVisibility(View.VISIBLE);
			mLoadingView.setVisibility(View.GONE);
		}
	}
}
