/*
 * Shows a registration form whose fields are checked by Saripaar annotations when the register
 * button is pressed. Only after those checks pass, and both the terms and privacy boxes are
 * ticked, does a background task send the details through UserConnection. The task's numeric
 * result picks the outcome: the form is replaced by a success note, an error line is shown, or a
 * login screen is opened for an account flagged by RegisteredFbException. The terms and privacy
 * screens return an accept flag that sets the matching box, and an OK from login closes this
 * screen with RESULT_OK. mIsLoading and mRegisterTask are shared with onPause so that a running
 * request is cancelled when the screen is paused.
 */
package com.dorretra.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.dorretra.android.R;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.http.exception.RegisteredException;
import com.dorretra.android.http.exception.RegisteredFbException;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.util.StringUtil;
import com.dorretra.android.util.Util;

import java.net.URL;
import java.util.List;

public class RegisterActivity extends BaseActivity implements Validator.ValidationListener {
	/**
	 * Request codes for the screens started for result; onActivityResult tells their replies apart
	 * by these values.
	 */
	private static final int REQ_TERMS = 1000;
	private static final int REQ_PRIVACY = 1001;
	private static final int REQ_LOGIN = 1002;
	
	private TextView mTitleTv, mNotesTv, mWarningTv, mTermsTv, mPrivacyTv;
	/**
	 * Saripaar reads these annotations when validate() runs; a field failing any rule is reported
	 * to onValidationFailed instead of reaching onValidationSucceeded.
	 */
	@Email(message="Please enter valid email")	
	@NotEmpty(message="Email is required") 
	private EditText mEmailEt;
	@Password
	@NotEmpty(message="Password is required")
	private EditText mPasswordEt;
	@ConfirmPassword(message="Confirm password does not match")
	@NotEmpty(message="Confirm password is required")	
	private EditText mConfirmPasswordEt;
	@NotEmpty(message="First name is required")	
	private EditText etFirstName;
	@NotEmpty(message="Last name is required")	
	private EditText etLastName;
	private CheckBox mTermsCb, mPrivacyCb;
	private Button mRegBtn;
	
	private RegisterTask mRegisterTask;
	/**
	 * True from onPreExecute until onPostExecute or onCancelled; onPause cancels the task only
	 * while this is set.
	 */
	private boolean mIsLoading = false;
	private Validator validator;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is set before any click can happen, because validate() reports only through
		// this activity's callbacks.
		validator = new Validator(this);
		validator.setValidationListener(this);
		
		setContentView(R.layout.activity_register);
		setupSubActivity(getString(R.string.text_register),R.drawable.ic_ab_profile);
		
		mTitleTv = (TextView)findViewById(R.id.tv_reg_title);
		mNotesTv = (TextView)findViewById(R.id.tv_notes);
		mWarningTv = (TextView)findViewById(R.id.tv_warning);
		
		mTermsTv = (TextView)findViewById(R.id.tv_terms);
		mPrivacyTv = (TextView)findViewById(R.id.tv_privacy);
		
		mEmailEt = (EditText)findViewById(R.id.et_email);
		mPasswordEt = (EditText)findViewById(R.id.et_password);
		mConfirmPasswordEt = (EditText)findViewById(R.id.et_confirm_password);
		mTermsCb = (CheckBox)findViewById(R.id.cb_terms);
		mPrivacyCb = (CheckBox)findViewById(R.id.cb_privacy);
		
		etLastName = (EditText)findViewById(R.id.et_lastName);
		etFirstName = (EditText)findViewById(R.id.et_firstName);
		
		mRegBtn = (Button)findViewById(R.id.btn_register);
		// A null transformation method shows the label as written, rather than transformed by the
		// theme (for example forced to upper case).
		mRegBtn.setTransformationMethod(null);
		mRegBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does not register directly; the outcome arrives in onValidationSucceeded or
				// onValidationFailed.
				validator.validate();
			}
		});
		
		StringUtil.underline(mTermsTv, getString(R.string.text_terms_conditionu));
		mTermsTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getActivity(), TermsRegActivity.class), REQ_TERMS);
			}
		});
		
		StringUtil.underline(mPrivacyTv, getString(R.string.text_privacyu));
		mPrivacyTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getActivity(), PrivacyRegActivity.class), REQ_PRIVACY);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// The terms and privacy screens return their choice in an accept extra; a missing extra
		// counts as false and unticks the box.
		if(requestCode == REQ_TERMS && resultCode == RESULT_OK) {
			boolean action = data.getBooleanExtra(Util.getIntentName("accept"), false);
			mTermsCb.setChecked(action);
		}
		else if(requestCode == REQ_PRIVACY && resultCode == RESULT_OK) {
			boolean action = data.getBooleanExtra(Util.getIntentName("accept"), false);
			mPrivacyCb.setChecked(action);
		}
		else if (requestCode == REQ_LOGIN && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
		else {
            super.onActivityResult(requestCode, resultCode, data);
        }
	}
	
	@Override
    public void onPause() {
		// Cancelling routes the task to onCancelled, which clears the flag and dismisses the
		// dialog, instead of onPostExecute updating a paused screen.
		if(mIsLoading && mRegisterTask != null)
			mRegisterTask.cancel(true);
		
    	super.onPause();
    }
	
	/**
	 * The notes and warning lines take turns: showing an error hides the notes, and the message is
	 * prefixed with an asterisk.
	 */
	private void displayError(String error) {
		mNotesTv.setVisibility(View.GONE);
		mWarningTv.setVisibility(View.VISIBLE);
		mWarningTv.setText("* " + error);
	}
	
	/**
	 * Hides every input and control so the form cannot be sent again, leaving only the title and
	 * the success note.
	 */
	private void displaySuccess() {
		mNotesTv.setVisibility(View.VISIBLE);
		mNotesTv.setText(getString(R.string.text_register_success));
		mWarningTv.setVisibility(View.GONE);
		mEmailEt.setVisibility(View.GONE);
		mPasswordEt.setVisibility(View.GONE);
		mConfirmPasswordEt.setVisibility(View.GONE);
		etFirstName.setVisibility(View.GONE);
		etLastName.setVisibility(View.GONE);
		mTermsCb.setVisibility(View.GONE);
		mPrivacyCb.setVisibility(View.GONE);
		mTermsTv.setVisibility(View.GONE);
		mPrivacyTv.setVisibility(View.GONE);
		mRegBtn.setVisibility(View.GONE);
		mTitleTv.setText("Registration Successful");
	}

	/**
	 * Runs the register call off the main thread. The outcome is a code: 1 for success, 2 for
	 * already registered, 3 for an account flagged by RegisteredFbException, and 0 for any other
	 * failure. Any server message is kept in error.
	 */
	public class RegisterTask extends AsyncTask<URL, Integer, Long> {
		String email, password,terms,privacy,firstName,lastName;
	    ProgressDialog progressDialog;
	    String error = "";

	    public RegisterTask(String email, String password,String terms,String privacy,String firstName,String lastName) {
	        this.email = email;
	        this.password = password;
	        this.terms= terms;
	        this.privacy= privacy;
	        this.firstName= firstName;
	        this.lastName= lastName;
	        // The dialog is built here but shown only in onPreExecute; the user cannot cancel it,
	        // so only onPostExecute or onCancelled closes it.
	        progressDialog = new ProgressDialog(getActivity());
	        progressDialog.setMessage(getString(R.string.text_sending));
	        progressDialog.setCancelable(false);
	    }

	    @Override
	    protected void onCancelled(){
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
	    		UserConnection conn = new UserConnection();
	    		conn.register(email, password, terms, privacy, firstName, lastName);
	    		result = 1; 
	    	}
	    	catch(RegisteredException e) {
	    		result = 2;
	    		error = e.getError();
	    	}
	    	catch(RegisteredFbException e) {
	    		result = 3;
	    		error = e.getError();
	    	}
	    	catch(SniffException e) {
	    		error = e.getError();
	    	}
	    	catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    	return result;
	    }
	    
	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	    }

	    protected void onPostExecute(Long result) {
	    	mIsLoading = false;
	        progressDialog.dismiss();
	        
	        if (result == 1) {
	        	displaySuccess();
	        }
	        else if (result == 2) {
	        	displayError(error);
	        }
	        else if (result == 3) {
	        	//registered with fb
	        	showToast(error);
	        	// After the toast, login opens with the fb extra set to true; its OK result is
	        	// handled under REQ_LOGIN.
	        	Intent i = new Intent(getActivity(), LoginActivity.class);
	        	i.putExtra(Util.getIntentName("fb"), true);
	        	startActivityForResult(i, REQ_LOGIN);
	        }
	        else {
	        	displayError((error.equals(""))?getString(R.string.text_register_failed):error);
	        }
	    }
	}

	@Override
	public void onValidationSucceeded() {
		// First and last names are trimmed, but email and password are passed exactly as typed;
		// each box becomes the string "1" or "0" for the request.
		String 
		email = mEmailEt.getText().toString(),
		password = mPasswordEt.getText().toString(),
		firstName = etFirstName.getText().toString().trim(),
		lastName = etLastName.getText().toString().trim(),
		terms= (mTermsCb.isChecked())?"1":"0",
		privacy= (mPrivacyCb.isChecked())?"1":"0";
		
		// Terms are checked before privacy, so with both boxes unticked only the terms message
		// shows.
		if(!mTermsCb.isChecked())
			displayError(getString(R.string.text_accept_terms));
		else if(!mPrivacyCb.isChecked()) {
			displayError(getString(R.string.text_accept_privacy));
		}
		else {
			// A new task is made for each attempt, as an AsyncTask can be executed only once.
			mRegisterTask = new RegisterTask(email,password,terms,privacy,firstName,lastName);
	    	mRegisterTask.execute();
		}
	}

	@Override
	public void onValidationFailed(List<ValidationError> errors) {
		// Each failing EditText gets its collated message as an inline error in red font; errors
		// on other view types are skipped.
		for (ValidationError error : errors) {
		    View view = error.getView();
		    String message = error.getCollatedErrorMessage(this);

		    if (view instanceof EditText) {
		    	((EditText) view).setError(Html.fromHtml("<font color='red'> " + message + "</font>"));
		    }
		}
	}
}
