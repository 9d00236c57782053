/*
 * Base fragment for a list screen with swipe menus. It inflates a layout that holds a loading
 * panel and a SwipeMenuListView, adds a footer, and leaves loadData, loadMore, onListItemClick and
 * onActionClick for subclasses to fill in. A load is meant to call showLoading first and
 * doneLoading at the end, then showList, showEmpty or showWarning to swap the loading panel for
 * the list. Two flags, mIsLoading and mLoadingPaused, let onPause mark a load that was cut off and
 * onResume start it again. Loading more on scroll only works after enableAutoLoadMore is called.
 */
package com.dorretra.android.ui.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.dorretra.android.R;
import com.dorretra.android.widget.FooterView;
import com.dorretra.android.widget.LoadingLayout;

public class BaseSwipeListFragment extends BaseFragment implements AbsListView.OnScrollListener {
	protected LoadingLayout			mLoadingView;
	protected SwipeMenuListView			mListView;
	protected FooterView			mFooterView;
	protected ProgressDialog		mProgressDlg;
	/**
	 * Set back to 1 when the user taps retry in the loading panel.
	 */
	protected int					mPage = 1;
	protected int					mListSize = 0;
	protected boolean				mIsLoading = false;
	protected boolean				mLoadMore = false;
	/**
	 * True when onPause stopped a load, or when doneLoading(true) was called; onResume then calls
	 * loadData.
	 */
	protected boolean				mLoadingPaused = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.layout_list_swipe, container, false);		
		prepareView(root);
		return root;
	} 
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Runs only when scrolling stops with the last row visible; with 20 rows, the last visible
		// position must be 19 or more.
		if (mListView.getLastVisiblePosition() >= mListView.getCount() - 1 &&
				scrollState == SCROLL_STATE_IDLE) {
			if (!mIsLoading) {
				// No request starts while another is running, and none starts while the footer is
				// hidden; showFooterView sets whether it is hidden.
				if (mFooterView.isShowing())
					loadMore();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reload only if a load was cut off and no other load has started since.
		if (!mIsLoading && mLoadingPaused) {
			loadData();
		}
	}
	
	@Override
	public void onPause() {
		// Clearing mIsLoading here lets onResume start the load again; subclasses cancel their own
		// task before they call super.
		if (mIsLoading) {
			mLoadingPaused = true;
			mIsLoading = false;
		}
		super.onPause();
	}
	
	protected void enableAutoLoadMore() {
		// prepareView never sets a scroll listener, so loading more on scroll stays off until this
		// is called.
		mListView.setOnScrollListener(BaseSwipeListFragment.this);
	}
	
	protected void prepareView(View root) {
		mLoadingView = (LoadingLayout) root.findViewById(R.id.layout_loading);
		mListView = (SwipeMenuListView) root.findViewById(R.id.lv_data);
		mFooterView = new FooterView(getActivity(), mListView, false);
		
		mProgressDlg = new ProgressDialog(getActivity());
		mProgressDlg.setMessage(getString(R.string.text_loading));
		// The dialog can't be dismissed by the user, so it stays up until doneLoading cancels it.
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
				// Retry starts again from the first page.
				mPage = 1;
				loadData();
			}			
			@Override
			public void onActionEmptyClick() {
				onActionClick();
			}
		});
	}
	
	protected void loadData() {		
	}
	
	protected void loadMore() {		
		// The base version only records that a load-more was asked for.
		mLoadMore = true;
	}
	
	protected void onListItemClick(int position) {
	}
	
	protected void onActionClick() {
	}
	
	protected void doneLoading() {
		doneLoading(false);
	}
	
	/**
	 * Pass true to keep mLoadingPaused set so the next onResume reloads; the no-argument form
	 * passes false.
	 */
	protected void doneLoading(boolean paused) {
		if (mProgressDlg.isShowing())
			mProgressDlg.cancel();
		mIsLoading = false;
		mLoadingPaused = paused;
	}
	
	/**
	 * Clearing the paused flag stops a later onResume from starting a second load while this one
	 * is running.
	 */
	protected void showLoading() {
		mIsLoading = true;
		mLoadingPaused = false;
		mListView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadingView.show(getString(R.string.text_loading));
	}
	
	protected void showWarning(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		// The retry state only shows while the loading panel is visible; if a warning comes after
		// the list is shown, only the toast appears.
		if (mLoadingView.getVisibility() == View.VISIBLE)
			mLoadingView.hideAndRetry(message);
	}
	
	protected void showEmpty(String message) {
		if (mLoadingView.getVisibility() == View.VISIBLE)
			mLoadingView.hideAndEmpty(message, false);
	}
	
	/**
	 * Unlike showEmpty, this makes the loading panel visible first, so it also works after the
	 * list was shown.
	 */
	protected void showClearEmpty(String message) {
		mListView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadingView.hideAndEmpty(message, false);
	}
	
	protected void showEmpty(String message, boolean action) {
		showEmpty(message, action, true);
	}
	
	protected void showEmpty(String message, boolean action, boolean withtoast) {
		showEmpty(message, action, 0, withtoast);
	}
	
	/**
	 * The shorter overloads pass icon 0 and turn the toast on.
	 */
	protected void showEmpty(String message, boolean action, int icon, boolean withtoast) {
		if (withtoast)
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		if (mLoadingView.getVisibility() == View.VISIBLE)
			mLoadingView.hideAndEmpty(message, action, icon);
	}
	
	protected void showList() {
		// Only switches views while the loading panel is visible, so calling it again does
		// nothing.
		if (mLoadingView.getVisibility() == View.VISIBLE) {
			mListView.setVisibility(View.VISIBLE);
			mLoadingView.setVisibility(View.GONE);
		}
	}
	
	protected void resetList() {
		mListView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadingView.show();
	}
	
	protected void scrollMyListViewToBottom(final int sel) {
		// Posting the call sets the selection after the work already queued on the view, such as a
		// pending adapter change.
		mListView.post(new Runnable() {
		    @Override
		    public void run() {
		    	mListView.setSelection(sel);
		    }
		});
	}
	
	protected void showFooterView(boolean show) {
		// isShowing is checked first, so hide and show are called only when the state changes.
		if (!show) {
			if (mFooterView.isShowing()) 
				mFooterView.hide();
		} else {
			if (!mFooterView.isShowing()) 
				mFooterView.show();
		}
	}
	
	protected boolean isListVisible() {
		return (mListView.getVisibility() == View.VISIBLE);
	}
}
