package com.dorretra.android.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorretra.android.R;
import com.dorretra.android.widget.FooterView;
import com.dorretra.android.widget.LoadingLayout;

/**
 * Activity with a plain list, a loading layout and a load-more footer. Subclasses set their own
 * layout (holding lv_data and layout_loading), call prepareView, override loadData and
 * onListItemClick, and call doneLoading when a load ends.
 */
public class BaseListActivity extends BaseActivity implements AbsListView.OnScrollListener {

	protected ListView mListView;
	protected FooterView mFooterView;
	protected ProgressDialog mProgressDlg;
	protected LoadingLayout mLoadingView;
	protected boolean mIsLoading = false;
	protected boolean mLoadMore = false;
	protected boolean mLoadingPaused = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_list);
		prepareView();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads more only when scrolling stops with the last row visible, the footer shows and no
		// load is running.
		if (mListView.getLastVisiblePosition() >= mListView.getCount() - 1
				&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (!mIsLoading && mFooterView.isShowing()) {
				loadMore();
			}
		}
	}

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

	protected void enableAutoLoadMore() {
		mListView.setOnScrollListener(this);
	}

	protected void prepareView() {
		mLoadingView = (LoadingLayout) findViewById(R.id.layout_loading);
		mListView = (ListView) findViewById(R.id.lv_data);

		mFooterView = new FooterView(getActivity(), mListView, false);
		mProgressDlg = new ProgressDialog(getActivity());
		mProgressDlg.setMessage(getString(R.string.text_loading));
		mProgressDlg.setCancelable(false);

		mFooterView.setOnLoadClickListener(new FooterView.OnLoadClickListener() {
			@Override
			public void onLoadClick() {
				loadMore();
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onListItemClick(position);
			}
		});

		mLoadingView.setListener(new LoadingLayout.LoadingLayoutListener() {
			@Override
			public void onRetryClick() {
				loadData();
			}

			@Override
			public void onActionEmptyClick() {
			}
		});
	}

	protected void loadData() {
	}

	protected void loadMore() {
		mLoadMore = true;
	}

	protected void onListItemClick(int position) {
	}

	/**
	 * Hides whichever progress indicator was shown and resets load flags; paused=true asks
	 * onResume to load again.
	 */
	protected void doneLoading(boolean paused) {
		if (mLoadMore) {
			mFooterView.hideProgress();
		}
		if (mProgressDlg.isShowing()) {
			mProgressDlg.cancel();
		}
		mIsLoading = false;
		mLoadMore = false;
		mLoadingPaused = paused;
	}

	protected void doneLoading() {
		doneLoading(false);
	}

	protected void showLoading() {
		mIsLoading = true;
		mLoadingPaused = false;
		// While the full-screen loading view is hidden the list is shown, so progress goes to the
		// footer or a dialog instead.
		if (mLoadingView.getVisibility() == View.GONE) {
			if (mLoadMore) {
				mFooterView.showProgress();
			} else {
				mProgressDlg.show();
			}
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
