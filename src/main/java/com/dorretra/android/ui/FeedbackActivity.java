/*
 * Collects feedback text, a user name and an email, and sends them to the server. Saripaar
 * annotations on the EditText fields define the rules. The submit button runs
 * validator.validate(), which calls back either onValidationSucceeded, which starts a SubmitTask,
 * or onValidationFailed, which marks each bad field. SubmitTask shows a progress dialog the user
 * can't cancel and sets mIsLoading, so onPause can cancel a request that is still in flight. On
 * success it shows a toast and leaves the screen; on failure it shows an info message.
 */
package com.dorretra.android.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.dorretra.android.R;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.model.User;

import java.net.URL;
import java.util.List;

public class FeedbackActivity extends BaseActivity implements Validator.ValidationListener{

	/**
	 * The validator reads these rules, and getCollatedErrorMessage returns these message strings
	 * for the failing fields.
	 */
	@NotEmpty(message="Feedback is required")
	private EditText mFeedbackEt;
	
	@NotEmpty(message="User name is required")
	private EditText mUsernameEt;
	
	@Email
	@NotEmpty(message="Email is required")
	private EditText mEmailEt;
	
	private Validator validator;
	
	private boolean mIsLoading = false;
	
	private SubmitTask mSubmitTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_feedback);
		setupSubActivity(getString(R.string.text_feedback), R.drawable.ic_ab_feedback);
		setAppWallpaper();
		
		Button submitBtn = (Button) findViewById(R.id.btn_submit);
		mUsernameEt = (EditText) findViewById(R.id.et_username);
		mEmailEt = (EditText) findViewById(R.id.et_email);
		mFeedbackEt = (EditText) findViewById(R.id.et_feedback);
		
		// The name field is filled with the first name, a space and the last name; for example,
		// "A" and "B" give "A B".
		mUsernameEt.setText(getUserInfo().firstName+" "+getUserInfo().lastName);
		mEmailEt.setText(getUserInfo().email);
		
		validator = new Validator(this);
		validator.setValidationListener(this);
		
		// A click only starts validation; the request itself is sent from onValidationSucceeded.
		submitBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View view) {
				validator.validate();
			}
			
		});
		
		// Clearing the transformation method removes any text transform, such as all caps, so the
		// label shows exactly as written.
		submitBtn.setTransformationMethod(null);
	}
	
	@Override
	public void onPause(){
		// mIsLoading is true only between onPreExecute and onPostExecute or onCancelled, so only a
		// running submit is cancelled.
		if(mIsLoading && mSubmitTask != null){
			mSubmitTask.cancel(true);
		}
		super.onPause();
	}
	
    public void onValidationSucceeded() {
    	String feedback = mFeedbackEt.getText().toString();
    	String username = mUsernameEt.getText().toString();
    	// Only the feedback and the name are sent; the email field is validated but not passed.
    	// For example, "  hi " is sent as "hi".
    	mSubmitTask = new SubmitTask(feedback.trim(), username.trim());
    	mSubmitTask.execute(new URL[]{});
    }
 
    /**
     * Each error carries its view and its collated message; only EditText views get the message,
     * through setError wrapped in red-font HTML.
     */
    public void onValidationFailed(List<ValidationError> errors) {
      for (ValidationError error : errors) {
        View view = error.getView();
        String message = error.getCollatedErrorMessage(this);
 
        // Display error messages ;)
        if (view instanceof EditText) {
          ((EditText) view).setError(Html.fromHtml("<font color='red'> "+ message+"</font>"));
        }
      }
    }

    public class SubmitTask extends AsyncTask<URL, Integer, Long> {
		
		String error = "";
		
		ProgressDialog progressDialog;
		
		String feedback = "";
		String username = "";
		
		/**
		 * The dialog is built here but shown only in onPreExecute. setCancelable(false) stops the
		 * back key from closing it while the request runs.
		 */
		public SubmitTask(String feedback, String username){
			this.feedback = feedback;
			this.username = username;
			//content is displayed in onPreExecute()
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
		protected void onPreExecute(){
			mIsLoading = true;
			progressDialog.show();
		}
		
		@Override
		protected Long doInBackground(URL... urls) {
			long result = 0;
			try{
				UserConnection conn = new UserConnection();
				User user = getUserInfo();
				// feedback throws on failure, so result stays 0 and error holds the server's
				// message when one is given.
				conn.feedback(user.id, user.appId, user.token, feedback, username);
				result = 1;
			}
			catch(SniffException e){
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
			
			if(result == 1){
				showToast(getString(R.string.text_feedback_sent));
				// On success, back() leaves the screen after the toast.
				back();
			}
			else{
				// Without a SniffException message, the generic feedback-failed text is shown
				// instead.
				error = (error.equals("")) ? getString(R.string.text_feedback_failed) : error;
				showInfo(error);
			}
		}
	}

}
