/*
 * Collects the details of a new event (a topic, an event date and time, a cut-off date and time)
 * and up to three options, then sends them to the server and opens the invite screen with the
 * returned event id. Each date and time field holds two values: its visible text in display format
 * and its tag in the format sent to the server. The picker fragments write both, the save and
 * restore code carries both across recreation, and the Next button reads only the tags. Options
 * are added or edited in EventOptionActivity under one request code, stored in mOptionList and
 * redrawn by refreshEventOption. CreateTask reads the field snapshots taken in onClick, so those
 * must be set before it is executed.
 */
package com.dorretra.android.ui;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.dorretra.android.R;
import com.dorretra.android.http.ZapConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.model.EventOption;
import com.dorretra.android.model.User;
import com.dorretra.android.util.Util;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

/**
 * One activity is the click listener for every field, the add-option image and the Next button,
 * and it is also the validator's callback.
 */
@SuppressLint("ClickableViewAccessibility")
@SuppressWarnings("deprecation")
public class CreateZapActivity extends BaseActivity implements
        Validator.ValidationListener, View.OnClickListener {
    @NotEmpty
    private EditText mTopicEt;
    /**
     * The shown text is "dd/MM/yyyy", and the tag is the "yyyy-MM-dd" form that is sent to the
     * server.
     */
    @NotEmpty
    private EditText mDateTv;
    @NotEmpty
    private EditText mTimeTv;
    @NotEmpty
    private EditText mCutOffTv;
    @NotEmpty
    private EditText mCutOffTimeTv;
    /**
     * Holds one inflated row per option, then a spacer, then the add row mEventOptView at the end
     * while fewer than three options exist.
     */
    private LinearLayout mOptionsLayout;
    private ImageView addOption;
    private View mEventOptView;
    /**
     * The order of this list gives the option numbers shown and the index that the edit and delete
     * handlers use.
     */
    private ArrayList<EventOption> mOptionList = new ArrayList<EventOption>();
    private CreateTask mCreateTask;
    /**
     * Set only while CreateTask is between onPreExecute and its finish or cancel, so onPause knows
     * whether there is a request to cancel.
     */
    private boolean mIsLoading = false;
    /**
     * Snapshots taken when Next is pressed and read by CreateTask on its background thread;
     * checkBack also overwrites them.
     */
    private String mTopic;
    private String mDate;
    private String mTime;
    private String mCutoff;
    private String mCutoffTime;
    /**
     * One request code serves both adding and editing; the "item" extra in the result tells the
     * two apart.
     */
    private static final int REQ_EVENT_OPTION = 1000;
    private Validator validator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_zap);
        setupSubActivity(getString(R.string.text_zap).toUpperCase(),
                R.drawable.ic_ab_pencil);

        setAppWallpaper();
        
        mTopicEt = (EditText) findViewById(R.id.et_topic);
        mDateTv = (EditText) findViewById(R.id.tv_date);
        mTimeTv = (EditText) findViewById(R.id.tv_time);
        mCutOffTv = (EditText) findViewById(R.id.tv_cutoff);
        mCutOffTimeTv = (EditText) findViewById(R.id.tv_cutoff_time);

        mOptionsLayout = (LinearLayout) findViewById(R.id.layout_event_options);
        mEventOptView = findViewById(R.id.rl_event_option_add);
        addOption = (ImageView) findViewById(R.id.img_add_option);
        
        // Passing this activity lets the Validator find the @NotEmpty fields declared above.
        validator = new Validator(this);
        validator.setValidationListener(this);

        Button nextBtn = (Button) findViewById(R.id.btn_next);
        nextBtn.setOnClickListener(this);
        // With no transformation method, the theme cannot restyle the button label (for example,
        // upper-case it), so it shows exactly as the string is written.
        nextBtn.setTransformationMethod(null);

        addOption.setOnClickListener(this);
        mDateTv.setOnClickListener(this);
        mCutOffTv.setOnClickListener(this);
        mTimeTv.setOnClickListener(this);
        mCutOffTimeTv.setOnClickListener(this);

        // Every tag starts as an empty string so later getTag().toString() calls have a value to
        // read, and an empty tag means no value has been picked yet.
        mDateTv.setTag("");
        mTimeTv.setTag("");
        mCutOffTv.setTag("");
        mCutOffTimeTv.setTag("");

        // restore UI if necessary
        if (savedInstanceState != null) {
            // Restores the options and both the tag and the display text of each field under the
            // keys written in onSaveInstanceState, then redraws the option rows.
            mOptionList = savedInstanceState.getParcelableArrayList(Util
                    .getIntentName("options"));
            String date = savedInstanceState.getString(Util.getIntentName("date"));
            String time = savedInstanceState.getString(Util.getIntentName("time"));
            String cutoff = savedInstanceState.getString(Util.getIntentName("cutoff"));
            String cutoffTime = savedInstanceState
                    .getString(Util.getIntentName("cutofftime"));
            String dateD = savedInstanceState.getString(Util.getIntentName("dated"));
            String timeD = savedInstanceState.getString(Util.getIntentName("timed"));
            String cutoffD = savedInstanceState.getString(Util.getIntentName("cutoffd"));
            String cutoffTimeD = savedInstanceState.getString(Util
                    .getIntentName("cutofftimed"));
            String topic = savedInstanceState.getString(Util.getIntentName("topic"));

            mTopicEt.setText(topic);

            mDateTv.setTag(date);
            mDateTv.setText(dateD);
            mTimeTv.setTag(time);
            mTimeTv.setText(timeD);
            mCutOffTv.setTag(cutoff);
            mCutOffTv.setText(cutoffD);
            mCutOffTimeTv.setTag(cutoffTime);
            mCutOffTimeTv.setText(cutoffTimeD);
            refreshEventOption();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stops a running send when the activity leaves the foreground; AsyncTask then calls
     * onCancelled instead of onPostExecute, which dismisses the dialog.
     */
    @Override
    public void onPause() {
        if (mIsLoading && null != mCreateTask) {
            mCreateTask.cancel(true);
        }

        super.onPause();
    }

    /**
     * Saves each field's tag and display text under separate keys, because the text is in a
     * different format from the tag and cannot be rebuilt from it here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(Util.getIntentName("options"),
                mOptionList);
        outState.putString(Util.getIntentName("topic"), mTopicEt.getText()
                .toString());
        outState.putString(Util.getIntentName("date"), mDateTv.getTag()
                .toString());
        outState.putString(Util.getIntentName("time"), mTimeTv.getTag()
                .toString());
        outState.putString(Util.getIntentName("cutoff"), mCutOffTv.getTag()
                .toString());
        outState.putString(Util.getIntentName("cutofftime"), mCutOffTimeTv
                .getTag().toString());
        outState.putString(Util.getIntentName("dated"), mDateTv.getText()
                .toString());
        outState.putString(Util.getIntentName("timed"), mTimeTv.getText()
                .toString());
        outState.putString(Util.getIntentName("cutoffd"), mCutOffTv.getText()
                .toString());
        outState.putString(Util.getIntentName("cutofftimed"), mCutOffTimeTv
                .getText().toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result from EventOptionActivity carries back the index it was opened with: -1 for a
        // new option and a list position for an edit. If the extra is missing, index 0 is used.
        if (requestCode == REQ_EVENT_OPTION && resultCode == RESULT_OK) {

            int item = data.getIntExtra(Util.getIntentName("item"), 0);
            EventOption option = data
                    .getParcelableExtra(Util.getIntentName("eventoption"));

            // For example, editing the second row returns item 1 and replaces mOptionList[1],
            // while a new option returns -1 and is appended.
            if (item != -1) {
                mOptionList.set(item, option);
            } else {
                mOptionList.add(option);
            }

            refreshEventOption();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The home button goes through checkBack so that unsaved input asks for confirmation. False is
     * returned for every item, including home.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            checkBack();
            break;
        }

        return false;
    }

    /**
     * Routes clicks by view id. The date and time fields open picker dialogs that write straight
     * into the field they are given. The add image opens the option editor, and Next sends the
     * form.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_date) {
            DialogFragment newFragment = new DatePickerFragment();
            ((DatePickerFragment) newFragment).setView(mDateTv);
            newFragment.show(getActivity().getSupportFragmentManager(),
                    "DatePicker");
        }
        else if (v.getId() == R.id.tv_time) {
            DialogFragment newFragment = new TimePickerFragment();
            ((TimePickerFragment) newFragment).setView(mTimeTv);
            newFragment.show(getActivity().getSupportFragmentManager(),
                    "TimePicker");
        } else if (v.getId() == R.id.tv_cutoff) {

            // The cut-off limits are worked out from the event date's display text, so that date
            // must be picked first.
            if (TextUtils.isEmpty(mDateTv.getTag().toString())) {
                showToast("Please pick date first");
            } else {
            	
            	// When the event is today or tomorrow, the picker's maximum of the event date
            	// minus one day would fall at or before its minimum of now minus one hour, leaving
            	// no usable choice. The cut-off is therefore set to today without a dialog.
            	if(isTodayOrTomorrow()){
            		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    				mCutOffTv.setText(sdf.format(new Date()));
    				 
    				 // This uses the same yyyy-MM-dd tag format that the date pickers write.
    				 SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
    				 mCutOffTv.setTag(sdf1.format(new Date()));
            	}else{
            		// The picker receives the event date's display text, which setDate parses to
            		// set the upper limit.
            		DialogFragment newFragment = new CutOffDatePickerFragment();
            		((CutOffDatePickerFragment) newFragment).setView(mCutOffTv);
            		((CutOffDatePickerFragment) newFragment).setDate(mDateTv.getText().toString());
            		newFragment.show(getActivity().getSupportFragmentManager(),
            				"DatePicker");
            	}
            }
        } else if (v.getId() == R.id.tv_cutoff_time) {
            // The cut-off time reuses the plain time picker, since no range limit applies to it.
            DialogFragment newFragment = new TimePickerFragment();
            ((TimePickerFragment) newFragment).setView(mCutOffTimeTv);
            newFragment.show(getActivity().getSupportFragmentManager(),
                    "TimePicker");
        } else if (v.getId() == R.id.img_add_option) {
            // This limit of three matches refreshEventOption, which hides the add row once three
            // options exist.
            if (mOptionList.size() == 3) {
                showToast(getString(R.string.text_max_options));
            } else {
                Intent intent = new Intent(getActivity(),
                        EventOptionActivity.class);
                // An item of -1 tells EventOptionActivity and then onActivityResult that this is a
                // new option. The empty extras give it a blank form.
                intent.putExtra(Util.getIntentName("item"), -1);
                intent.putExtra(Util.getIntentName("title"), "");
                intent.putExtra(Util.getIntentName("price"), "");
                intent.putExtra(Util.getIntentName("address"), "");
                intent.putExtra(Util.getIntentName("description"), "");
                intent.putExtra(Util.getIntentName("photo"), "");

                startActivityForResult(intent, REQ_EVENT_OPTION);
            }
        } else if (v.getId() == R.id.btn_next) {
            // Both validator callbacks are empty, so the decision to send is made by completeForm
            // below.
            validator.validate();
            
            // Trimmed tag values are taken, so a tag made only of spaces counts as empty in
            // completeForm.
            mTopic = mTopicEt.getText().toString().trim();
            mDate = mDateTv.getTag().toString().trim();
            mTime = mTimeTv.getTag().toString().trim();
            mCutoff = mCutOffTv.getTag().toString().trim();
            mCutoffTime = mCutOffTimeTv.getTag().toString().trim();

            if (!completeForm(mTopic, mDate, mTime, mCutoff, mCutoffTime,
                    mOptionList.size())) {
                showToast(getString(R.string.text_incomplete_form));
            } else {
                mCreateTask = new CreateTask();
                mCreateTask.execute();
            }
        }
    }

    /**
     * Sends the form in the background. Its result is 1 on success and 0 otherwise, with any
     * server message kept in error.
     */
    public class CreateTask extends AsyncTask<URL, Integer, Long> {
        /**
         * The dialog cannot be cancelled, so it stays up until onPostExecute or onCancelled
         * dismisses it.
         */
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        /**
         * Stays empty unless a SniffException supplies a message; an empty value makes
         * onPostExecute fall back to the generic failure text.
         */
        String error = "";
        String eventId = "";

        public CreateTask() {
            progressDialog.setMessage(getString(R.string.text_sending));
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
                ZapConnection connection = new ZapConnection();
                User user = getUserInfo();
                int size = mOptionList.size();
                String[] optionTitles = new String[size];
                String[] prices = new String[size];
                String[] address = new String[size];
                String[] descriptions = new String[size];
                String[] photos = new String[size];

                for (int i = 0; i < size; i++) {
                    EventOption option = mOptionList.get(i);
                    optionTitles[i] = option.title;
                    prices[i] = option.price;
                    address[i] = option.address;
                    descriptions[i] = option.description;
                    photos[i] = option.photo;
                }

                // The user's id, app id and token come from getUserInfo, and the call's return
                // value becomes the event id passed to the invite screen.
                eventId = connection.createMultipart(user.id, user.appId,
                        user.token, mTopic, mDate, mTime, mCutoff, mCutoffTime,
                        optionTitles, prices, address, descriptions, photos);
                result = 1;
            } catch (SniffException e) {
                error = e.getError();
            } catch (Exception e) {
                // Any other exception only prints its stack trace, leaving result at 0 and error
                // empty, so the generic failure message is shown.
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Clears the loading flag and dismisses the dialog before acting on the result, so both
         * happen whether the send succeeded or failed.
         */
        @Override
        protected void onPostExecute(Long result) {
            mIsLoading = false;
            progressDialog.dismiss();

            if (result == 1) {

                Intent intent = new Intent(getActivity(),
                        InviteFriendsActivity.class);
                intent.putExtra(Util.getIntentName("event.id"), eventId);
                startActivity(intent);

            } else {
                // A server message from SniffException is shown when there is one; otherwise the
                // generic create-failed string is shown.
                showInfo(error.equals("") ? getString(R.string.text_create_event_failed)
                        : error);
            }
        }
    }

    @Override
    public void onValidationSucceeded() {
    	
    }

	@Override
	public void onValidationFailed(List<ValidationError> errors) {
		
	}

    /**
     * Returns false and shows the incomplete-form toast when any required value is missing. The
     * first branch fires only when all five text values are empty, and it marks no fields. The
     * second branch also catches an empty option list and puts an error on each empty field.
     */
    public boolean completeForm(String mTopic, String mDate, String mTime,
            String mCutoff, String mCutoffTime, int optionSize) {
        boolean complete = true;

        if (TextUtils.isEmpty(mTopic) && TextUtils.isEmpty(mDate)
                && TextUtils.isEmpty(mTime) && TextUtils.isEmpty(mCutoff)
                && TextUtils.isEmpty(mCutoffTime)) {
            showToast(getString(R.string.text_incomplete_form));
            complete = false;
        } else if (TextUtils.isEmpty(mTopic) || TextUtils.isEmpty(mDate)
                || TextUtils.isEmpty(mTime) || TextUtils.isEmpty(mCutoff)
                || TextUtils.isEmpty(mCutoffTime) || optionSize == 0) {
            showToast(getString(R.string.text_incomplete_form));

            // Every empty field gets requestFocus in turn, so the last empty one keeps focus. For
            // example, with the topic and cut-off date empty, both show errors and focus ends on
            // the cut-off field.
            if (TextUtils.isEmpty(mTopic)) {
                mTopicEt.requestFocus();
                mTopicEt.setError(Html
                        .fromHtml("<font color='red'>Title is required</font>"));
            }

            if (TextUtils.isEmpty(mDate)) {
                mDateTv.requestFocus();
                mDateTv.setError(Html
                        .fromHtml("<font color='red'>Date is required</font>"));
            }

            if (TextUtils.isEmpty(mTime)) {
                mTimeTv.requestFocus();
                mTimeTv.setError(Html
                        .fromHtml("<font color='red'>Time is required</font>"));
            }

            if (TextUtils.isEmpty(mCutoff)) {
                mCutOffTv.requestFocus();
                mCutOffTv.setError(Html
                        .fromHtml("<font color='red'>Cut off date is required</font>"));
            }

            if (TextUtils.isEmpty(mCutoffTime)) {
                mCutOffTimeTv.requestFocus();
                mCutOffTimeTv.setError(Html
                        .fromHtml("<font color='red'>Cut off time is required</font>"));
            }

            // An empty option list has no field to mark, so it gets a second toast of its own.
            if (optionSize == 0) {
                showToast("Event option is required");
            }

            complete = false;
        }
        return complete;
    }

    /**
     * Checks the same five values without the option count and without marking fields.
     */
    public boolean completeForm(String mTopic, String mDate, String mTime,
            String mCutoff, String mCutoffTime) {
        boolean complete = true;

        if (TextUtils.isEmpty(mTopic) || TextUtils.isEmpty(mDate)
                || TextUtils.isEmpty(mTime) || TextUtils.isEmpty(mCutoff)
                || TextUtils.isEmpty(mCutoffTime)) {
            showToast(getString(R.string.text_incomplete_form));
            complete = false;
        }

        return complete;
    }

    /**
     * Date picker for the event date; setView must be called before show, because onDateSet writes
     * into that view.
     */
    @SuppressLint("ValidFragment")
    public static class DatePickerFragment extends DialogFragment implements
            DatePickerDialog.OnDateSetListener {

        TextView textview;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Rebuilt after a turn, the fragment finds its field again by the id it saved.
            if (savedInstanceState != null)
                textview = (TextView) getActivity().findViewById(savedInstanceState.getInt("view"));
            // Use the current date as the default date in the picker
            final Calendar calendar = Calendar.getInstance();
            int yy = calendar.get(Calendar.YEAR);
            int mm = calendar.get(Calendar.MONTH);
            int dd = calendar.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
                    yy, mm, dd);
            // A minimum of one hour (3,600,000 ms) before now keeps today selectable while
            // blocking earlier days.
            dialog.getDatePicker().setMinDate(
                    System.currentTimeMillis() - 1000 * 60 * 60);

            return dialog;
        }

        public void setView(TextView v) {
            textview = v;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("view", textview.getId());
        }

        /**
         * Clearing the calendar to 0 ms first means the current clock's time fields do not carry
         * over. Only the date part is formatted, so the time never reaches the output.
         */
        private String formatDate(int year, int month, int day) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(0);
            cal.set(year, month, day);
            Date date = cal.getTime();
            SimpleDateFormat simpleDateFormat;
            simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

            return simpleDateFormat.format(date);
        }

        /**
         * The tag is year-month-day with the month index shifted by one, so a picker month of 0
         * becomes "01". The text shows the same date as dd/MM/yyyy.
         */
        public void onDateSet(DatePicker view, int yy, int mm, int dd) {
            textview.setTag(String.format("%02d-%02d-%02d", yy, mm + 1, dd));
            textview.setText(formatDate(yy, mm, dd));
        }
    }

    /**
     * Picker for the cut-off date, limited to the range from an hour before now to one day before
     * the event date.
     */
    @SuppressLint("ValidFragment")
    public static class CutOffDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        TextView textview;
        /**
         * Event date parsed by setDate at midnight; it must be set before the dialog is created
         * because onCreateDialog reads it.
         */
        Date myDate;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Rebuilt after a turn, the fragment finds its field again by the id it saved, and its
            // event date as saved.
            if (savedInstanceState != null) {
                textview = (TextView) getActivity().findViewById(savedInstanceState.getInt("view"));
                myDate = new Date(savedInstanceState.getLong("date"));
            }
            // Use the current date as the default date in the picker
            final Calendar calendar = Calendar.getInstance();
            int yy = calendar.get(Calendar.YEAR);
            int mm = calendar.get(Calendar.MONTH);
            int dd = calendar.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
                    yy, mm, dd);
            dialog.getDatePicker().setMinDate(
                    System.currentTimeMillis() - 1000 * 60 * 60);
            // Subtracting 86,400,000 ms (one day) from the event date's midnight makes the day
            // before the event the last day that can be picked.
            dialog.getDatePicker().setMaxDate(myDate.getTime() - 1000 * 60 * 60 * 24);

            return dialog;
        }

        public void setView(TextView v) {
            textview = v;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("view", textview.getId());
            outState.putLong("date", myDate.getTime());
        }

        /**
         * Parses the event field's display text, so the pattern must match the dd/MM/yyyy text
         * that DatePickerFragment writes.
         */
        public void setDate(String date) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            try {
                myDate = dateFormat.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        private String formatDate(int year, int month, int day) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(0);
            cal.set(year, month, day);
            Date date = cal.getTime();
            SimpleDateFormat simpleDateFormat;
            simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

            return simpleDateFormat.format(date);
        }

        /**
         * Writes the same tag and text formats as DatePickerFragment, so the Next button reads
         * both date fields the same way.
         */
        public void onDateSet(DatePicker view, int yy, int mm, int dd) {
            textview.setTag(String.format("%02d-%02d-%02d", yy, mm + 1, dd));
            textview.setText(formatDate(yy, mm, dd));
        }
    }

    /**
     * Time picker shared by the event time and the cut-off time fields; it starts at the current
     * time and follows the device's 12-hour or 24-hour setting.
     */
    @SuppressLint("ValidFragment")
    public static class TimePickerFragment extends DialogFragment implements
            TimePickerDialog.OnTimeSetListener {
        TextView textview;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Rebuilt after a turn, the fragment finds its field again by the id it saved.
            if (savedInstanceState != null)
                textview = (TextView) getActivity().findViewById(savedInstanceState.getInt("view"));
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        public void setView(TextView v) {
            textview = v;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("view", textview.getId());
        }

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            // The tag is 24-hour with zero seconds; for example, hour 14 and minute 5 become
            // "14:05:00".
            textview.setTag(String.format("%02d:%02d:%02d", hourOfDay, minute, 0));
            // The text uses the 12-hour "hh:mm aa" pattern, so the same input shows as 02:05 with
            // the locale's PM marker.
            textview.setText(timeFormat.format(calendar.getTime()));
        }
    }

    /**
     * Leaves at once only when every field and the option list are empty; any other state asks for
     * confirmation first. These values are not trimmed, so a topic made only of spaces still asks.
     */
    private void checkBack() {
        mTopic = mTopicEt.getText().toString();
        mDate = mDateTv.getTag().toString();
        mTime = mTimeTv.getTag().toString();
        mCutoff = mCutOffTv.getTag().toString();
        mCutoffTime = mCutOffTimeTv.getTag().toString();

        if (mTopic.equals("") && mDate.equals("") && mTime.equals("")
                && mCutoff.equals("") && mCutoffTime.equals("")
                && mOptionList.size() == 0) {
            back();
        } else {
            confirmBack();
        }
    }

    /**
     * The listener set here calls back() only through the dialog's OK callback, so cancelling
     * keeps the user on the form.
     */
    private void confirmBack() {
        ConfirmDialog dialog = new ConfirmDialog(getActivity(),
                getString(R.string.text_warn_back), "Ok", "Cancel");
        dialog.setListener(new ConfirmDialog.OnOkClickListener() {
            @Override
            public void onClick() {
                back();
            }
        });

        dialog.show();
    }

    /**
     * Rebuilds the whole option list from mOptionList after each add, edit or delete. Row numbers,
     * listener indices and the add row's number are recomputed together, so they stay in step with
     * the list.
     */
    private void refreshEventOption() {

        int size = mOptionList.size();
        // removeAllViews also detaches the add row, which is added back at the end below, so it
        // always stays last.
        mOptionsLayout.removeAllViews();
        for (int i = 0; i < size; i++) {
            final EventOption option = mOptionList.get(i);
            LayoutInflater inflater = LayoutInflater.from(this);

            View optionView = inflater.inflate(
                    R.layout.list_item_event_option, null);

            TextView numberTv = (TextView) optionView
                    .findViewById(R.id.tv_number);
            TextView titleTv = (TextView) optionView.findViewById(R.id.tv_title);
            TextView addressTv = (TextView) optionView.findViewById(R.id.tv_address);
            TextView priceTv = (TextView) optionView.findViewById(R.id.tv_price);
            TextView descTv = (TextView) optionView.findViewById(R.id.tv_description);
            ImageView deleteIv = (ImageView) optionView.findViewById(R.id.iv_delete);
            ImageView editIv = (ImageView) optionView.findViewById(R.id.iv_edit);
            final ImageView photoIv = (ImageView) optionView.findViewById(R.id.iv_photo);

            // Row numbers start at 1, while j below keeps the list index that starts at 0.
            numberTv.setText(String.valueOf(i + 1));
            titleTv.setText(option.title);
            addressTv.setText(option.address);
            priceTv.setText("$" + option.price);
            descTv.setText(option.description);

            // A final copy of the index lets the anonymous listeners below capture it.
            final int j = i;

            // The editor opens with this row's values and index j, so onActivityResult replaces
            // the option in place instead of appending.
            editIv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            EventOptionActivity.class);
                    intent.putExtra(Util.getIntentName("item"), j);
                    intent.putExtra(Util.getIntentName("title"), option.title);
                    intent.putExtra(Util.getIntentName("price"), option.price);
                    intent.putExtra(Util.getIntentName("address"), option.address);
                    intent.putExtra(Util.getIntentName("description"),
                            option.description);
                    intent.putExtra(Util.getIntentName("photo"), option.photo);

                    startActivityForResult(intent, REQ_EVENT_OPTION);
                }
            });

            // Removes by index and then rebuilds, so the indices captured by the remaining rows
            // are renewed to match the shorter list.
            deleteIv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mOptionList.remove(j);
                    refreshEventOption();
                }
            });

            // option photo with rounded corners
            Glide.with(getActivity())
                    .load(option.photo)
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.drawable.ic_default)
                    .error(R.drawable.ic_default)
                    .into(new BitmapImageViewTarget(photoIv) {
                        // Wraps the loaded bitmap in a RoundedBitmapDrawable that uses the
                        // rounder_corner dimension, instead of setting the bitmap directly.
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory
                                    .create(getActivity().getResources(),
                                            resource);
                            circularBitmapDrawable.setCornerRadius(getResources()
                                    .getDimension(R.dimen.rounder_corner));
                            photoIv.setImageDrawable(circularBitmapDrawable);
                        }
                    });

            // A 10-pixel-high spacer is placed after each option row.
            View view = new View(this);
            view.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 10));

            mOptionsLayout.addView(optionView);
            mOptionsLayout.addView(view);
        }

        ((TextView) mEventOptView.findViewById(R.id.tv_number))
                .setText(String.valueOf(size + 1));

        // The add row shows the next number, size + 1, and is attached only while fewer than three
        // options exist.
        if (mOptionList.size() < 3)
            mOptionsLayout.addView(mEventOptView);
    }

    /**
     * Returns true only when the title, price, address and description are all non-empty.
     */
    private boolean checkOption(String title, String price, String address,
            String des) {
        boolean complete = true;

        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(price)
                || TextUtils.isEmpty(address) || TextUtils.isEmpty(des)) {
            complete = false;
        }
        return complete;
    }
    
    /**
     * Returns true when the event date's display text equals today's or tomorrow's date in
     * dd/MM/yyyy. For example, it is true when the event field shows tomorrow and false when it is
     * empty.
     */
    public boolean isTodayOrTomorrow(){
    	boolean setCutOfDate = false;
    	SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("dd/MM/yyyy");
		Date current = new Date();
    	String today = sdf.format(current);
    	if(today.equalsIgnoreCase(mDateTv.getText().toString())){
    		setCutOfDate = true;
    	}

    	// Joda's plusDays adds one calendar day to the current instant before formatting, so
    	// tomorrow's text is formatted in the same pattern as today's.
    	DateTime tomorrow = new DateTime(current).plusDays(1);
    	String tomorrowStr = sdf.format(tomorrow.toDate());
    	if(tomorrowStr.equalsIgnoreCase(mDateTv.getText().toString())){
    		setCutOfDate = true;
    	}

    	return setCutOfDate;
    }
}
