/*
 * Asks the server to start a password reset for an entered email address. The send button runs
 * validation on the email field. On success, ResetTask sends the trimmed address through
 * UserConnection.forgotPassword; this call needs no signed-in user. Results are shown both in the
 * note TextView and as a toast. After a success the button is relabelled for resending, and the
 * same validate-then-send path is used again.
 */
package com.dorretra.android.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.dorretra.android.R;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.util.StringUtil;

import java.net.URL;
import java.util.List;

public class ForgotPasswordActivity extends BaseActivity implements Validator.ValidationListener{

	/**
	 * No custom messages are given, so the validator's default texts appear through setError.
	 */
	@Email @NotEmpty
	private EditText mEmailEt;
	
	private ResetTask mResetTask;
	
	private boolean mIsLoading = false;
	
	private Validator validator;
	
	private TextView mNoteTv;
	
	private Button mSendBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// The validator is only asked to run when the send button is clicked.
		validator = new Validator(this);
		validator.setValidationListener(this);
		
		setContentView(R.layout.activity_forgot_password);
		
		mEmailEt = (EditText) findViewById(R.id.et_email);
		mNoteTv = (TextView) findViewById(R.id.tv_note);
		mSendBtn = (Button) findViewById(R.id.btn_send);
		
		TextView contactTv = (TextView) findViewById(R.id.tv_login_contact);
		
		mSendBtn.setTransformationMethod(null);
		
		mSendBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				validator.validate();
			}
			
		});
		
		// The contact link is underlined, but its click listener is empty, so tapping it does
		// nothing.
		StringUtil.underline(contactTv, getString(R.string.text_contact_us));
		contactTv.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
			}
			
		});
	}
	
	@Override
	public void onPause(){
		// mIsLoading is set only while ResetTask runs, so only a pending reset request is
		// cancelled.
		if(mIsLoading && mResetTask != null){
			mResetTask.cancel(true);
		}
		super.onPause();
	}
	
    /**
     * The note starts hidden and is made visible by the first message; later messages replace its
     * text.
     */
    private void displayInfo(String msg){
        mNoteTv.setText(msg);
        mNoteTv.setVisibility(View.VISIBLE);
    }
	
	public void onValidationSucceeded() {
    	mResetTask = new ResetTask(mEmailEt.getText().toString().trim());
    	mResetTask.execute(new URL[]{});
    }
 
    public void onValidationFailed(List<ValidationError> errors) {
      for (ValidationError error : errors) {
        View view = error.getView();
        String message = error.getCollatedErrorMessage(this);
 
        // Display error messages ;)
        if (view instanceof EditText) {
          ((EditText) view).setError(message);
        }
      }
    }
    
	public class ResetTask extends AsyncTask<URL, Integer, Long> {
		
		String error = "";
		
		ProgressDialog progressDialog;
		
		String email;
		
		/**
		 * The dialog can't be cancelled by the user, so it closes only in onPostExecute or
		 * onCancelled.
		 */
		public ResetTask(String email){
			this.email = email;
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.text_sending));
			progressDialog.setCancelable(false);
		}
		
		@Override
		protected void onCancelled(){
			mIsLoading = false;
			// Dialog.cancel() also dismisses the dialog, so the screen is freed after a cancel
			// from onPause.
			progressDialog.cancel();
		}
		
		@Override
		protected void onPreExecute(){
			mIsLoading = true;
			progressDialog.show();
		}
		
		@Override
		protected Long doInBackground(URL... urls) {
			long result = 0;
			try{
				UserConnection conn = new UserConnection();
				// Only the email is sent; no id or token is needed.
				conn.forgotPassword(email);
				result = 1;
			}
			catch(SniffException e){
				e.printStackTrace();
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
			mIsLoading = false;
			progressDialog.dismiss();
			
			// A success fills the note, shows a toast and changes the button text; pressing it
			// again sends another reset through the same path.
			if(result == 1){
				displayInfo(getString(R.string.text_forgot_success));
				showToast(getString(R.string.text_forgot_success));
				mSendBtn.setText(getString(R.string.text_resend_verification));
			}
			else{
				// An empty error falls back to the forgot-failed string, which is shown in both
				// the note and a toast.
				error = (error.equals("")) ? getString(R.string.text_forgot_failed) : error;
				displayInfo(error);
				showToast(error);
			}
		}
	}

}
