/*
 * Shows the deals for one category in a list. The category string comes from saved state or from
 * the fragment arguments. Each loadData starts an AsyncTask that fetches the deals for the current
 * user's token and app id on a background thread, then replaces the adapter. Loading state goes
 * through the inherited showLoading, doneLoading, showList and showEmpty. Tapping a row opens
 * DealsDetailActivity with that deal's large photo and link.
 */
package com.dorretra.android.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorretra.android.R;
import com.dorretra.android.http.DealConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.model.Deal;
import com.dorretra.android.model.User;
import com.dorretra.android.ui.DealsDetailActivity;
import com.dorretra.android.ui.adapter.DealsListAdapter;
import com.dorretra.android.util.Util;

import java.net.URL;
import java.util.ArrayList;

public class DealListFragment extends BaseListFragment {
	private DealsListAdapter mAdapter;	
	private DownloadTask	mDownloadTask;
	private ArrayList<Deal> mDealList;
	/**
	 * onCreateView always replaces this default with the value from the bundle.
	 */
	private String mType="1";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		// Saved state wins over the arguments; onSaveInstanceState copies the arguments into it,
		// so both hold the same type key.
		if (savedInstanceState != null)
			bundle = savedInstanceState;
		mType = bundle.getString(Util.getIntentName("type"));
		View root = inflater.inflate(R.layout.layout_list, container, false);
		prepareView(root);
		enableAutoLoadMore();
		// The list is fetched each time the view is created.
		loadData();
		return root;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putAll(this.getArguments());
	}
	
	@Override
	public void onPause() {
		if (mIsLoading) {
			// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the list is
			// not updated after the fragment is paused.
			if (mDownloadTask != null)
				mDownloadTask.cancel(true);
		}
		super.onPause();
	}
	
	@Override
	public void loadData() {
		mDownloadTask = new DownloadTask();
		mDownloadTask.execute();
	}
	
	@Override
	public void onListItemClick(int position) {
		// Row positions match indexes in mDealList, because updateList gives the adapter that same
		// list.
		Deal item = mDealList.get(position);
		Intent intent = new Intent(this.getActivity(), DealsDetailActivity.class);
		intent.putExtra(Util.getIntentName("photo"), item.photoLarge);
		intent.putExtra(Util.getIntentName("link"), item.link);
		startActivity(intent);
	}
	
	private void updateList() {
		showList();
		// A new adapter each time means a reload replaces the rows instead of adding to them.
		mAdapter = new DealsListAdapter(getActivity());
		mAdapter.setData(mDealList);
		mListView.setAdapter(mAdapter);
	}
	
	public class DownloadTask extends AsyncTask<URL, Integer, Long> {
		String error="";
		@Override
		protected void onCancelled() {
			doneLoading();
		}

		@Override
		protected void onPreExecute() {
			showLoading();
		}

		@Override
		protected Long doInBackground(URL... urls) {
			// 1 means the request returned and 0 means it failed; a SniffException leaves its
			// error text in error so it can be shown.
			long result = 0;
			try {
				DealConnection conn = new DealConnection();
				User appuser = getUserInfo();
				mDealList = conn.getListByCategory(appuser.token, appuser.appId, mType);
				result = 1;
			} catch (SniffException e) {
				error = e.getError();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {			
		}

		@Override
		protected void onPostExecute(Long result) {			
			doneLoading();
			// A success with a null list shows the no-deal text. A failure shows the exception's
			// error text, or the download-failed text when error is empty.
			if (result == 1 && mDealList != null) {
				updateList();
			} else if (result == 1 && mDealList == null) {
				showEmpty(getString(R.string.text_no_deal));
			} else {
				showEmpty(error.equals("") ? getString(R.string.text_download_failed) : error);
			}
		}
	}
}
