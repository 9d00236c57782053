package com.dorretra.android.ui.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorretra.android.R;
import com.dorretra.android.widget.LoadingLayout;

/**
 * List fragment with a plain list and a loading layout. Subclasses inflate layout_list, call
 * prepareView, override loadData and onListItemClick, and must call doneLoading when a load ends.
 */
public class BaseListFragment extends BaseFragment {
	protected LoadingLayout			mLoadingView;
	protected ListView				mListView;
	protected boolean				mIsLoading = false;
	protected boolean				mLoadingPaused = false;

	@Override
	public void onResume() {
		super.onResume();
		// A load cut off by onPause restarts here.
		if (!mIsLoading && mLoadingPaused) {
			loadData();
		}
	}
	
	@Override
	public void onPause() {
		if (mIsLoading) {
			mLoadingPaused = true;
			mIsLoading = false;
		}
		super.onPause();
	}
	
	/**
	 * These lists come whole, with no further page to load, so there is nothing to switch on.
	 */
	protected void enableAutoLoadMore() {
	}
	
	protected void prepareView(View root) {
		mLoadingView = (LoadingLayout) root.findViewById(R.id.layout_loading);
		mListView = (ListView) root.findViewById(R.id.lv_data);
		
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
	
	protected void doneLoading() {
		mIsLoading = false;
		mLoadingPaused = false;
	}
	
	protected void showLoading() {
		// Clearing the paused flag here stops a later onResume from starting a second load over
		// this one.
		mIsLoading = true;
		mLoadingPaused = false;
		mListView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadingView.show(getString(R.string.text_loading));
	}
	
	protected void showEmpty(String message) {
		if (mLoadingView.getVisibility() == View.VISIBLE)
			mLoadingView.hideAndEmpty(message, false);
	}
	
	protected void showList() {
		// The switch only happens while the loading view is visible, so repeated calls do nothing.
		if (mLoadingView.getVisibility() == View.VISIBLE) {
			mListView.setVisibility(View.VISIBLE);
			mLoadingView.setVisibility(View.GONE);
		}
	}
}
