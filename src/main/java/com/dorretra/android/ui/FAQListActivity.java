/*
 * Loads the FAQ entries for the signed-in user in the background and shows them in an expandable
 * list. onCreate sets up the screen and then calls loadData. loadData starts a DownloadTask, which
 * fetches the entries through UserConnection using the user's id, appId and token, and replaces
 * mFAQList with the result. onPostExecute then either builds a new FAQListAdapter over that list
 * or shows the empty view with an error message.
 */
package com.dorretra.android.ui;

import android.os.AsyncTask;
import android.os.Bundle;

import com.dorretra.android.R;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.model.Model;
import com.dorretra.android.model.User;
import com.dorretra.android.ui.adapter.FAQListAdapter;

import java.net.URL;
import java.util.ArrayList;

public class FAQListActivity extends BaseExpandableListActivity {

	private FAQListAdapter mAdapter;
	
	private DownloadTask mDownloadTask;
	
	private ArrayList<Model> mFAQList = new ArrayList<Model>();
	
	private boolean mIsLoading = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
		setupSubActivity(getString(R.string.text_faq).toUpperCase(), R.drawable.ic_ab_faq);
		setAppWallpaper();
		
		prepareView();
		mLoadingView.setTextColor(getResources().getColor(R.color.text_color_dark));
		loadData();
	}
	
	/**
	 * Keeps the launching intent's extras, if it has any (Help starts this screen without).
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    if (getIntent().getExtras() != null) savedInstanceState.putAll(getIntent().getExtras());
	}
	
	@Override
	public void onPause(){
		if(mIsLoading && mDownloadTask != null){
			mDownloadTask.cancel(true);
		}
		super.onPause();
	}

	@Override
	public void loadData(){
		mDownloadTask = new DownloadTask();
		// The URL array is empty because doInBackground ignores its arguments and reads everything
		// it needs from getUserInfo().
		mDownloadTask.execute(new URL[]{});
	}
	
	/**
	 * A new adapter is built on every successful load, so the list always shows the mFAQList that
	 * the latest task returned.
	 */
	private void updateList(){
		showList();
		mAdapter = new FAQListAdapter(this);
		mAdapter.setData(mFAQList);
		mListView.setAdapter(mAdapter);
    }

	public class DownloadTask extends AsyncTask<URL, Integer, Long> {
		
		String error = "";
		
		@Override
		protected void onCancelled(){
			doneLoading(true);
		}
		
		@Override
		protected void onPreExecute(){
			showLoading();
		}
		
		@Override
		protected Long doInBackground(URL... urls) {
			long result = 0;
			try{
				UserConnection conn = new UserConnection();
				User user = getUserInfo();
				// mFAQList is replaced on the background thread and is read back in onPostExecute,
				// where a null return is treated as a failure.
				mFAQList = conn.getFAQ(user.id, user.appId, user.token);
				result = 1;
			}
			catch(SniffException e){
				e.printStackTrace();
				// Only a SniffException supplies a message to show; any other exception leaves
				// error empty, so the generic download-failed text is used.
				error = e.getError();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
			return result;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Long result) {
			doneLoading();

			// result is 1 only when getFAQ returned without throwing.
			if(result == 1 && mFAQList != null){
				// update list
				updateList();
			}
			else{
				// For example, if error is "" the download-failed string is shown; otherwise the
				// server's message is shown.
				error = (error.equals("")) ? getString(R.string.text_download_failed) : error;
				showEmpty(error);
			}
		}
	}

	@Override
	public void onListItemClick(int position) {
		
	}
	
	
}
