/*
 * Lets the logged-in user change their password: the form is checked on the screen, then
 * ChangeTask sends the current password, the new one and its confirmation to the server together
 * with the user's id, app id, token and email. Success shows a toast and leaves the screen.
 * Failure shows the server's error, or a generic message, both inline and as a toast.
 */
package com.dorretra.android.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorretra.android.R;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.model.User;

import java.net.URL;

public class ChangePasswordActivity extends BaseActivity {
	
	/**
	 * True only while ChangeTask runs, from onPreExecute to onPostExecute or onCancelled; onPause
	 * uses it to decide whether to cancel.
	 */
	private boolean mIsLoading = false;
	private ChangeTask mChangeTask;
	
	private TextView mNotesTv;
	private EditText mPasswordEt;
	private EditText mConfirmPasswordEt;
	private EditText mNewPasswordEt;
	private Button mSubmitBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		setupSubActivity(getString(R.string.text_change_password), R.drawable.ic_ab_profile);
		
		mNotesTv = (TextView) findViewById(R.id.tv_notes);
		mPasswordEt = (EditText) findViewById(R.id.et_password);
		mConfirmPasswordEt = (EditText) findViewById(R.id.et_confirm_password);
		mNewPasswordEt = (EditText) findViewById(R.id.et_new_password);
		mSubmitBtn = (Button) findViewById(R.id.btn_submit);
		
		// Clearing the transformation shows the button label as written rather than in the
		// button's default transformed form.
		mSubmitBtn.setTransformationMethod(null);
		mSubmitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = mPasswordEt.getText().toString();
				String newpassword = mNewPasswordEt.getText().toString();
				String cpassword = mConfirmPasswordEt.getText().toString();
				
				// Mismatch is checked first, so the confirmation is never tested for emptiness on
				// its own: new "" and confirm "" pass this test and then hit the empty check,
				// while new "abc" and confirm "abd" report a mismatch even if the current password
				// is empty.
				if(!cpassword.equals(newpassword)) {
					displayError(getString(R.string.text_password_mismatch));
				} else if(password.equals("") || newpassword.equals("")) {
					displayError(getString(R.string.text_password_empty));
				} else {
					mChangeTask = new ChangeTask(newpassword, cpassword, password);
					mChangeTask.execute();
				}
			}
		});
	}
	
	@Override
	public void onPause() {
		// Leaving the screen mid-request cancels the task; onCancelled then clears the flag and
		// closes the dialog.
		if (mIsLoading && mChangeTask != null) {
			mChangeTask.cancel(true);
		}
		super.onPause();
	}
	
	/**
	 * Errors go to both the notes line, prefixed with "* ", and a toast; the notes line stays
	 * visible afterwards.
	 */
	private void displayError(String error) {
		mNotesTv.setVisibility(View.VISIBLE);
		mNotesTv.setText("* " + error);
		showToast(error);
	}

	public class ChangeTask extends AsyncTask<URL, Integer, Long> {
		ProgressDialog progressDialog;
		String password;
		String newPassword;
		String confirmNewPassword;
		String error = "";
		
		public ChangeTask(String newPassword, String confirmNewPassword, String password) {
			this.password = password;
			this.newPassword = newPassword;
			this.confirmNewPassword = confirmNewPassword;
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.text_sending));
			// Not cancelable, so the dialog stays up until the task finishes or is cancelled.
			progressDialog.setCancelable(false);
		}

		@Override
		protected void onCancelled() {
			mIsLoading = false;
			progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			mIsLoading = true;
			progressDialog.show();
		}

		@Override
		protected Long doInBackground(URL... urls) {
			long result = 0;
			try {
				UserConnection uc = new UserConnection();
				User user = getUserInfo();
				// The confirmation is sent as well, even though the click handler has already
				// checked that it matches.
				uc.changePassword(user.id, user.appId, user.token, user.email, newPassword, 
						confirmNewPassword, password);
				result = 1;
			} catch (SniffException e) {
				error = e.getError();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onProgressUpdate(Integer... progress) {

		}

		protected void onPostExecute(Long result) {
			mIsLoading = false;
			progressDialog.dismiss();
			
			if (result == 1) {
				showToast(getString(R.string.text_cpass_success));
				// On success the screen closes right after the toast; on failure it stays open
				// with the fields as typed.
				back();
			} else {
				displayError(error.equals("") ? getString(R.string.text_cpass_failed) : error);
			}
		}
	}
}
