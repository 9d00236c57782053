/*
 * Lets the user edit their profile. Email, interests, sports and date of birth are prefilled from
 * the stored user. The date of birth is shown as dd/MM/yyyy while its yyyy-MM-dd form is kept in
 * the TextView's tag. DatePickerFragment writes both the tag and the text, and the update button
 * reads the tag. Update needs a non-empty email and then runs UpdateTask. That task shows a
 * blocking progress dialog and calls UserConnection.edit off the UI thread. On success it saves
 * interests, sports and date of birth locally and leaves the screen. On failure it shows the
 * server error or a generic message.
 */
package com.dorretra.android.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.dorretra.android.R;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.model.User;
import com.dorretra.android.util.DateUtil;
import com.dorretra.android.util.StringUtil;

import java.net.URL;
import java.util.Calendar;

public class EditProfileActivity extends BaseActivity {
	
	private TextView mDobTv;
	private EditText mInterestEt;
	private EditText mSportEt;
	private EditText mEmailEt;
	
	private UpdateTask mUpdateTask;
	
	/**
	 * True from onPreExecute until onPostExecute or onCancelled.
	 */
	private boolean mIsLoading = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        setupSubActivity(getString(R.string.text_profile), R.drawable.ic_ab_pencil);
        setAppWallpaper();
        
        mEmailEt = (EditText) findViewById(R.id.et_email);
        mInterestEt = (EditText) findViewById(R.id.et_interests);
        mSportEt = (EditText) findViewById(R.id.et_sports);
        mDobTv = (TextView) findViewById(R.id.tv_dob);
        DatePickerFragment shownPicker = (DatePickerFragment) getSupportFragmentManager().findFragmentByTag("DatePicker");
        if (shownPicker != null) shownPicker.setView(mDobTv);
        
        final User user = getUserInfo();
        
        mEmailEt.setText(user.email);
        mInterestEt.setText(user.interests);
        mSportEt.setText(user.sports);
        
        // The tag is always a string, even an empty one, so getTag().toString() on update never
        // meets a null tag.
        mDobTv.setTag(user.dob != null && !user.dob.equals("") ? user.dob : "");
		if(!TextUtils.isEmpty(user.dob)) {
			
			mDobTv.setTag(user.dob);
			// The stored value is read with pattern yyyy-MM-dd and shown with pattern dd/MM/yyyy,
			// while the tag keeps the stored form.
			mDobTv.setText(DateUtil.timeMilisToString(DateUtil.timeStringToMilis(user.dob, 
					"yyyy-MM-dd"), "dd/MM/yyyy"));
		}
        
        mDobTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				DatePickerFragment newFragment = new DatePickerFragment();
    			// Must be set before show, because onDateSet writes to this view.
    			newFragment.setView(mDobTv);
    			newFragment.show(getActivity().getSupportFragmentManager(), "DatePicker");
			}
		});
        
        Button updateBtn = (Button) findViewById(R.id.btn_update);
        updateBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String email = mEmailEt.getText().toString();
				// Takes the date from the tag in its yyyy-MM-dd form, not from the displayed text.
				String dob = mDobTv.getTag().toString();
				String interests = mInterestEt.getText().toString();
				String sports = mSportEt.getText().toString();
				
				// Email is the only required field; the others may be empty.
				if(email.equals("")) {
					showToast(getString(R.string.text_incomplete_form));
				}
				else { 
					mUpdateTask = new UpdateTask(email, dob, interests, sports); 
					mUpdateTask.execute(); 
					}
			}
		});
        // Removes the button's text transformation, such as all-caps, so the label shows as
        // written.
        updateBtn.setTransformationMethod(null);
	}
	
	/**
	 * Returns 1 when edit completes without throwing and 0 otherwise. The URL parameters are never
	 * used.
	 */
	public class UpdateTask extends AsyncTask<URL, Integer, Long> {
		
		String email;
		String dob; 
		String interests; 
		String sports;
		ProgressDialog progressDialog;
		/**
		 * Stays empty unless a SniffException supplies a message, and onPostExecute uses that to
		 * choose between the server text and the generic string.
		 */
		String error = "";

		public UpdateTask(String email, String dob, String interests, String sports) {
			
			this.email = email;
			this.dob = dob;
			this.interests = interests;
			this.sports = sports;
			
			// Built in the constructor, so the task has to be created while the activity is
			// available.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.text_sending));
			progressDialog.setCancelable(false);
		}

		@Override
		protected void onCancelled() {

			mIsLoading = false;
			progressDialog.dismiss();
		}

		protected void onPreExecute() {
			
			mIsLoading = true;
			progressDialog.show();
		}

		protected Long doInBackground(URL... urls) {
			long result = 0;
			try {

				UserConnection userCon = new UserConnection();
				
				User user = getUserInfo();
				// Id, app id and token come from the stored user. Of the form values, interests,
				// sports and date of birth are passed; the remaining arguments are empty strings.
				userCon.edit(user.id, user.appId, user.token, interests, sports, "", "", dob, "", "");
				result = 1;
			}catch(SniffException e) {
			    
				error = e.getError();
			}catch(Exception e) {
			    
				// Any other failure leaves both result and error at their defaults, so the user
				// sees the generic failure text.
				e.printStackTrace();
			} 

			return result;
		}

		protected void onProgressUpdate(Integer... progress) { }

		protected void onPostExecute(Long result) {
			
			mIsLoading = false;
			progressDialog.dismiss();
			
			if(result == 1) {
				
				// The local copy is updated only after the server accepted the change.
				saveProfile(interests, sports);
				mSharedPref.edit().putString("userdob", dob).commit();
				showToast(getString(R.string.text_profile_updated));
				back();
			}
			else {
				showInfo(error.equals("") ? 
						getString(R.string.text_profile_failed) : error);
			}
		}
	}
	
	/**
	 * Static, so the fragment manager can recreate it without an outer activity instance.
	 */
	public static class DatePickerFragment extends DialogFragment implements 
	                DatePickerDialog.OnDateSetListener {
	            
	    TextView textview;
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        
	        // The picker always opens at today's date, not at the current date of birth.
	        final Calendar calendar = Calendar.getInstance();
	        int yy = calendar.get(Calendar.YEAR);
	        int mm = calendar.get(Calendar.MONTH);
	        int dd = calendar.get(Calendar.DAY_OF_MONTH);

	        return new DatePickerDialog(getActivity(), this, yy, mm, dd);
	    }  

	    public void setView(TextView v)  { textview = v; }
	    
	    public void onDateSet(DatePicker view, int yy, int mm, int dd) {
	        
	        // The month from the picker is zero-based, so 1 is added. For example, year 1990,
	        // month 3 and day 7 give the tag "1990-04-07". In the text the month goes through
	        // StringUtil.pad while the day is written as is.
	        textview.setTag(String.format("%02d-%02d-%02d", yy, mm + 1, dd));
	        textview.setText(String.valueOf(dd) + "/" + StringUtil.pad(mm + 1) + "/" + 
	        String.valueOf(yy));
	    }
	}
}
