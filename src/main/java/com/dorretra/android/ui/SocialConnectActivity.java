/*
 * Opened by LoginActivity after a user's first login, in place of MainActivity, which it does not
 * start then. It welcomes the user by name and leads on to MainActivity, either at once or after
 * a visit to FriendListActivity to find friends. LoginActivity and the splash screen have closed
 * by now, so this screen offers no way back.
 */
package com.dorretra.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorretra.android.R;

public class SocialConnectActivity extends BaseActivity {

	private static final int REQ_FRIENDS = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_connect);
		setupSubActivity(getString(R.string.app_name), R.drawable.ic_ab_home);
		// Login and the splash screen have closed, so there is nothing to go up to.
		mActionBar.setDisplayHomeAsUpEnabled(false);
		setAppWallpaper();

		TextView welcomeTv = (TextView) findViewById(R.id.tv_welcome);
		welcomeTv.setText(getString(R.string.text_social_welcome, getUserInfo().firstName));

		Button friendsBtn = (Button) findViewById(R.id.btn_find_friends);
		friendsBtn.setTransformationMethod(null);
		friendsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getActivity(), FriendListActivity.class), REQ_FRIENDS);
			}
		});

		Button continueBtn = (Button) findViewById(R.id.btn_continue);
		continueBtn.setTransformationMethod(null);
		continueBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMainActivity();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// FriendListActivity sets no result, so any return from it goes on home.
		if (requestCode == REQ_FRIENDS) {
			openMainActivity();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void openMainActivity() {
		startActivity(new Intent(getActivity(), MainActivity.class));
		finish();
	}
}
