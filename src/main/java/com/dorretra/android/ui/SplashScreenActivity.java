/*
 * The launcher, and the screen logout() returns to. onCreate starts DownloadTask, which fetches
 * the splash image URL. When the task ends, a stored user goes on to MainActivity; anyone else
 * sees the splash image with a log in and a register button. Both screens are started for a
 * result, and a RESULT_OK from either closes this one: LoginActivity has opened MainActivity (or
 * SocialConnectActivity) itself by then, and RegisterActivity passes on the result of the login
 * it hands a Facebook-registered user to.
 */
package com.dorretra.android.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dorretra.android.R;
import com.dorretra.android.http.UserConnection;

import java.net.URL;

public class SplashScreenActivity extends BaseActivity {

	private static final int REQ_LOGIN = 1000;
	private static final int REQ_REGISTER = 1002;

	private ImageView mSplashIv;
	private View mButtonsLayout;

	private DownloadTask mDownloadTask;
	private boolean mIsLoading = false;
	/**
	 * Set when onPause cuts the download off, so onResume starts it again; the routing waits for
	 * it.
	 */
	private boolean mLoadingPaused = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		mSplashIv = (ImageView) findViewById(R.id.iv_splash);
		mButtonsLayout = findViewById(R.id.layout_buttons);
		Button loginBtn = (Button) findViewById(R.id.btn_login);
		Button registerBtn = (Button) findViewById(R.id.btn_register);

		loginBtn.setTransformationMethod(null);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getActivity(), LoginActivity.class), REQ_LOGIN);
			}
		});

		registerBtn.setTransformationMethod(null);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getActivity(), RegisterActivity.class), REQ_REGISTER);
			}
		});

		loadData();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!mIsLoading && mLoadingPaused) {
			loadData();
		}
	}

	@Override
	public void onPause() {
		if (mIsLoading && mDownloadTask != null) {
			mDownloadTask.cancel(true);
			mIsLoading = false;
			mLoadingPaused = true;
		}
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled login or registration leaves the user here to choose again.
		if ((requestCode == REQ_LOGIN || requestCode == REQ_REGISTER) && resultCode == RESULT_OK) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void loadData() {
		mDownloadTask = new DownloadTask();
		mDownloadTask.execute();
	}

	public class DownloadTask extends AsyncTask<URL, Integer, Long> {
		String splash = "";

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPreExecute() {
			mIsLoading = true;
			mLoadingPaused = false;
		}

		@Override
		protected Long doInBackground(URL... urls) {
			long result = 0;
			try {
				UserConnection conn = new UserConnection();
				splash = conn.getSplash();
				result = 1;
			} catch (Exception e) {
				// Without an image the buttons still show, so a failure is only logged.
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {	}

		@Override
		protected void onPostExecute(Long result) {
			mIsLoading = false;
			// The stored user is read here rather than in onCreate: logout() opens this screen
			// before its LogoutTask clears the token, and AsyncTasks run one at a time, so that
			// task's onPostExecute has run by now.
			if (isLoggedIn()) {
				startActivity(new Intent(getActivity(), MainActivity.class));
				finish();
			} else {
				if (result == 1 && !splash.equals("")) {
					Glide.with(getActivity())
							.load(splash)
							.asBitmap()
							.centerCrop()
							.into(mSplashIv);
				}
				mButtonsLayout.setVisibility(View.VISIBLE);
			}
		}
	}
}
