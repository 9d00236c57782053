/*
 * Shows the privacy text fetched from the server for the current user. onCreate prepares the text
 * view and loading panel and starts DownloadTask at once, and onPause cancels it if it is still
 * loading. On success the panel hides and the text appears; otherwise the panel shows the server's
 * error message or a default failure string.
 */
package com.dorretra.android.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorretra.android.R;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.model.User;
import com.dorretra.android.widget.LoadingLayout;

import java.net.URL;

public class PrivacyActivity extends BaseActivity {

	private TextView mPrivacyTv;
	private LoadingLayout mLoadingView;
	
	private DownloadTask mDownloadTask;
	private boolean mIsLoading = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_privacy);	
		setupSubActivity(getString(R.string.text_privacy), R.drawable.ic_ab_privacy);
		setAppWallpaper();
		
		mPrivacyTv = (TextView) findViewById(R.id.tv_privacy);
		mLoadingView = (LoadingLayout) findViewById(R.id.layout_loading);
		mLoadingView.setTextColor(getResources().getColor(R.color.text_color_dark));
		
		mDownloadTask = new DownloadTask();
		mDownloadTask.execute();		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A download that onPause cancelled starts again.
		if (mDownloadTask != null && mDownloadTask.isCancelled()) {
			mDownloadTask = new DownloadTask();
			mDownloadTask.execute();
		}
	}
	
	@Override
	public void onPause() {
		 if (mIsLoading && mDownloadTask != null) {
			mDownloadTask.cancel(true);
		 }
		 super.onPause();
	}
	
	public class DownloadTask extends AsyncTask<URL, Integer, Long> {
		String error = "";
		String privacy = "";
		
		@Override
		protected void onCancelled() {
			// Cancelling only clears the flag and leaves the loading panel as it was.
			mIsLoading = false;
		}

		@Override
		protected void onPreExecute() {
			mIsLoading = true;
			mLoadingView.show();
		}

		@Override
		protected Long doInBackground(URL... urls) {
			long result = 0;
			try {
				UserConnection conn = new UserConnection();
				User user = getUserInfo();
				// result becomes 1 only when getPrivacy returns without throwing; any failure
				// keeps it at 0.
				privacy = conn.getPrivacy(user.id, user.appId, user.token);
				result = 1;
			} catch (SniffException e) {
				error = e.getError();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {	}

		@Override
		protected void onPostExecute(Long result) {
			mIsLoading = false;
			if (result == 1) {
				mLoadingView.hide();
				mPrivacyTv.setVisibility(View.VISIBLE);			
				mPrivacyTv.setText(privacy);
			} else {
				// An empty error means no SniffException supplied text, so the default failure
				// string is shown.
				error = error.equals("") ? getString(R.string.text_privacy_failed) : error;
				mLoadingView.hideAndEmpty(error, false);
			}
		}
	}

}
