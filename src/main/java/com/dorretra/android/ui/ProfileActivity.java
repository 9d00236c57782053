/*
 * Shows the stored user (Settings, Profile): photo, name, email, date of birth, interests and
 * sports. Its buttons open EditProfileActivity and ChangePasswordActivity, and log out through
 * BaseActivity.logout(). The views are filled in onResume, so the interests and sports that
 * EditProfileActivity saves before it closes show on return.
 */
package com.dorretra.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorretra.android.R;
import com.dorretra.android.model.User;
import com.dorretra.android.util.DateUtil;
import com.dorretra.android.widget.CircleTransform;

/**
 * Holds no state beyond the view references below and reads the stored user again on every resume,
 * so the screen reflects whatever the last save left.
 */
public class ProfileActivity extends BaseActivity {

	/**
	 * Looked up once in onCreate and only read afterwards by showProfile; Android runs onCreate
	 * before the first onResume, so they are set by the time they are filled.
	 */
	private ImageView mPhotoIv;
	private TextView mNameTv;
	private TextView mEmailTv;
	private TextView mDobTv;
	private TextView mInterestsTv;
	private TextView mSportsTv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		setupSubActivity(getString(R.string.text_profile), R.drawable.ic_ab_profile);
		setAppWallpaper();

		mPhotoIv = (ImageView) findViewById(R.id.iv_photo);
		mNameTv = (TextView) findViewById(R.id.tv_name);
		mEmailTv = (TextView) findViewById(R.id.tv_email);
		mDobTv = (TextView) findViewById(R.id.tv_dob);
		mInterestsTv = (TextView) findViewById(R.id.tv_interests);
		mSportsTv = (TextView) findViewById(R.id.tv_sports);

		Button editBtn = (Button) findViewById(R.id.btn_edit_profile);
		// Clearing the transformation method stops the theme's button style from rewriting the
		// label (for example to all caps), so the text shows as the string resource spells it; the
		// other two buttons get the same treatment.
		editBtn.setTransformationMethod(null);
		editBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started without asking for a result: coming back from the editor runs onResume,
				// which redraws the profile from what was saved.
				startActivity(new Intent(getActivity(), EditProfileActivity.class));
			}
		});

		Button passwordBtn = (Button) findViewById(R.id.btn_change_password);
		passwordBtn.setTransformationMethod(null);
		passwordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), ChangePasswordActivity.class));
			}
		});

		Button logoutBtn = (Button) findViewById(R.id.btn_logout);
		logoutBtn.setTransformationMethod(null);
		logoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logging out is left wholly to BaseActivity; this screen does nothing more after
				// the call.
				logout();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// This also runs on first display, since onResume follows onCreate, which is why onCreate
		// itself never fills the views.
		showProfile();
	}

	private void showProfile() {
		User user = getUserInfo();

		// First and last name are joined with one space, so Ana and Lee give Ana Lee; interests
		// and sports are set as single texts, unchanged.
		mNameTv.setText(user.firstName + " " + user.lastName);
		mEmailTv.setText(user.email);
		mInterestsTv.setText(user.interests);
		mSportsTv.setText(user.sports);
		// Stored as yyyy-MM-dd and shown as dd/MM/yyyy, as EditProfileActivity shows it.
		mDobTv.setText(TextUtils.isEmpty(user.dob) ? "" : DateUtil.timeMilisToString(
				DateUtil.timeStringToMilis(user.dob, "yyyy-MM-dd"), "dd/MM/yyyy"));

		// The default avatar shows while the photo loads and stays if the load fails;
		// CircleTransform, built with this activity as context, crops the result round before it
		// goes into the view.
		Glide.with(getActivity())
				.load(user.photo)
				.placeholder(R.drawable.ic_user_default)
				.error(R.drawable.ic_user_default)
				.transform(new CircleTransform(getActivity()))
				.into(mPhotoIv);
	}
}
