/*
 * Registration step that shows the downloaded privacy text and asks the user to accept or decline
 * it. Both buttons finish with RESULT_OK and carry the choice in the accept extra, so the caller
 * must read that boolean rather than the result code. The text loads through DownloadTask, which
 * shows the loading panel, then either the text or an error message, and is cancelled in onPause
 * while still loading.
 */
package com.dorretra.android.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorretra.android.R;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.model.User;
import com.dorretra.android.util.Util;
import com.dorretra.android.widget.LoadingLayout;

import java.net.URL;

public class PrivacyRegActivity extends BaseActivity {

	private DownloadTask mDownloadTask;
	
	private TextView mPrivacyTv;
	private LoadingLayout mLoadingView;
	
	private boolean mIsLoading = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_privacy_reg);	
		setupSubActivity(getString(R.string.text_privacy), R.drawable.ic_ab_privacy);
		setAppWallpaper();
		
		// Setup buttons
		Button declineButton = (Button) findViewById(R.id.btn_decline);
		Button acceptButton = (Button) findViewById(R.id.btn_accept);
		
		// With no transformation method, the button labels are shown as written rather than
		// restyled, for example in all caps.
		declineButton.setTransformationMethod(null);
		declineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				// Decline still reports RESULT_OK; only the false extra tells it apart from
				// accept.
				intent.putExtra(Util.getIntentName("accept"), false);
				setResult(RESULT_OK, intent);	
				finish();
			}
		});
		acceptButton.setTransformationMethod(null);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.putExtra(Util.getIntentName("accept"), true);
				setResult(RESULT_OK, intent);	
				finish();				
			}
		});
		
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
		 // The buttons are not disabled while the text loads, so the user can answer before it
		 // arrives; leaving the screen cancels the download.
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
			// Only the flag is reset; the loading panel is left as it was.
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
				// result becomes 1 only if getPrivacy returns without throwing.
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
				// With no server message, text_privacy_failed is shown in the emptied loading
				// panel.
				error = error.equals("") ? getString(R.string.text_privacy_failed) : error;
				mLoadingView.hideAndEmpty(error, false);
			}
		}
	}

}
