package com.dorretra.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorretra.android.R;
import com.dorretra.android.widget.FooterView;
import com.dorretra.android.widget.LoadingLayout;

/**
 * List fragment with a plain list, a loading layout and a load-more footer. Subclasses override
 * loadData and onListItemClick, and must call doneLoading when a load ends.
 */
public class BaseListFragment extends BaseFragment implements AbsListView.OnScrollListener {
	protected LoadingLayout			mLoadingView;
	protected ListView				mListView;
	protected FooterView			mFooterView;
	protected boolean				mIsLoading = false;
	protected boolean				mLoadingPaused = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.layout_list, container, false);
		prepareView(root);
		return root;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Load more only when the scroll has come to rest with the last item visible, the footer
		// showing and no load running.
		if (mListView.getLastVisiblePosition() >= mListView.getCount() - 1 &&
				scrollState == SCROLL_STATE_IDLE) {
			if (!mIsLoading && mFooterView.isShowing())
				loadMore();
		}
	}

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
	
	protected void enableAutoLoadMore() {
		mListView.setOnScrollListener(BaseListFragment.this);
	}
	
	protected void prepareView(View root) {
		mLoadingView = (LoadingLayout) root.findViewById(R.id.layout_loading);
		mListView = (ListView) root.findViewById(R.id.lv_data);
		// The footer is built with the list view, so mListView must be found before this line.
		mFooterView = new FooterView(getActivity(), mListView, false);
		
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
