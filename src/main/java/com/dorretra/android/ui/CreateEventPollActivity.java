/*
 * Creates an event poll, or edits one when the detail screen passes it in the "event" extra. The
 * form holds the kind (public, hosted, private), title, location (typed or picked in MapActivity),
 * number of people, cost per person, description and a photo (camera or gallery, then
 * CropperActivity). A private poll also takes a date, time, cut-off date and time, its questions
 * with up to three options each, and whether invitees may edit it. As in CreateZapActivity, each
 * date and time field shows display text and keeps the server format in its tag. A new poll's
 * returned code opens the event-poll section on the poll's tab; a saved edit returns RESULT_OK so
 * the detail screen reloads.
 */
package com.dorretra.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.bumptech.glide.Glide;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.dorretra.android.R;
import com.dorretra.android.http.EventPollConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.model.EventPoll;
import com.dorretra.android.model.EventQuestion;
import com.dorretra.android.model.User;
import com.dorretra.android.ui.fragment.EventPollFragment;
import com.dorretra.android.util.ImageUriUtil;
import com.dorretra.android.util.Util;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Pressing submit runs the Saripaar validator. On success, onValidationSucceeded adds the photo
 * and private-poll checks and starts CreateTask. The task's result either reopens MainActivity or
 * finishes with RESULT_OK.
 */
@SuppressWarnings("deprecation")
public class CreateEventPollActivity extends BaseActivity implements
		Validator.ValidationListener, View.OnClickListener {
	@NotEmpty
	private EditText mTitleEt;
	@NotEmpty
	private EditText mLocationEt;
	@NotEmpty
	private EditText mPaxEt;
	@NotEmpty
	private EditText mCostEt;
	@NotEmpty
	private EditText mDescriptionEt;
	/**
	 * Private polls only: text "dd/MM/yyyy" or "hh:mm aa", tag "yyyy-MM-dd" or "HH:mm:ss".
	 */
	private EditText mDateTv;
	/**
	 * The time, cut-off and cut-off time fields follow the same text/tag scheme, each with the
	 * date or time formats that match it.
	 */
	private EditText mTimeTv;
	private EditText mCutOffTv;
	private EditText mCutOffTimeTv;
	/**
	 * The checked radio id maps to a FEATURES entry through the parallel FEATURE_IDS array in
	 * featureIndex.
	 */
	private RadioGroup mFeatureRg;
	private View mPrivateLayout;
	/** One list_item_poll_question row per question. */
	private LinearLayout mQuestionsLayout;
	private CheckBox mCanEditCb;
	private ImageView mPhotoIv;
	/**
	 * The cropped local file; empty until one is picked. In edit mode an empty path keeps the
	 * poll's current photo.
	 */
	private String mPhotoPath = "";
	/**
	 * This is the file given to the camera as EXTRA_OUTPUT. It is saved in the state bundle so the
	 * path survives if the activity is recreated while the camera app is open.
	 */
	private Uri mImageCaptureUri;
	/** The poll being edited; null when creating. */
	private EventPoll mEvent;
	private CreateTask mCreateTask;
	/**
	 * True from onPreExecute until onPostExecute or onCancelled; onPause uses it to decide whether
	 * to cancel.
	 */
	private boolean mIsLoading = false;
	private Validator validator;

	/** Tab order of EventPollFragment, matched by the radio buttons below. */
	private static final String[] FEATURES = new String[] { EventPollFragment.EP_TYPE_PUBLIC,
			EventPollFragment.EP_TYPE_HOSTED, EventPollFragment.EP_TYPE_PRIVATE };
	/**
	 * Must stay in the same order as FEATURES: index 2 is the private kind, which the checks in
	 * onValidationSucceeded and CreateTask rely on.
	 */
	private static final int[] FEATURE_IDS = new int[] { R.id.rb_public, R.id.rb_hosted,
			R.id.rb_private };
	/**
	 * The four request codes are distinct so onActivityResult can route each result.
	 */
	private static final int PICK_FROM_CAMERA = 1;
	private static final int PICK_FROM_FILE = 2;
	private static final int REQ_MAP = 1002;
	private static final int REQ_CROP = 1003;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_event_poll);
		setupSubActivity(getString(R.string.text_eventpoll).toUpperCase(), R.drawable.ic_ab_pencil);
		setAppWallpaper();

		// A missing extra leaves mEvent null, which puts the screen in create mode.
		mEvent = getIntent().getParcelableExtra(Util.getIntentName("event"));

		mTitleEt = (EditText) findViewById(R.id.et_title);
		mLocationEt = (EditText) findViewById(R.id.et_location);
		mPaxEt = (EditText) findViewById(R.id.et_pax);
		mCostEt = (EditText) findViewById(R.id.et_cost);
		mDescriptionEt = (EditText) findViewById(R.id.et_description);
		mDateTv = (EditText) findViewById(R.id.tv_date);
		mTimeTv = (EditText) findViewById(R.id.tv_time);
		mCutOffTv = (EditText) findViewById(R.id.tv_cutoff);
		mCutOffTimeTv = (EditText) findViewById(R.id.tv_cutoff_time);
		mFeatureRg = (RadioGroup) findViewById(R.id.rg_feature);
		mPrivateLayout = findViewById(R.id.layout_private);
		mQuestionsLayout = (LinearLayout) findViewById(R.id.layout_questions);
		mCanEditCb = (CheckBox) findViewById(R.id.cb_can_edit);
		mPhotoIv = (ImageView) findViewById(R.id.iv_photo);

		validator = new Validator(this);
		validator.setValidationListener(this);

		Button submitBtn = (Button) findViewById(R.id.btn_submit);
		submitBtn.setOnClickListener(this);
		// A null transformation shows the button label in its own case instead of the theme's
		// transformed text.
		submitBtn.setTransformationMethod(null);
		mPhotoIv.setOnClickListener(this);
		findViewById(R.id.iv_location).setOnClickListener(this);
		findViewById(R.id.tv_add_question).setOnClickListener(this);
		// Every field gets a non-null tag because getTag().toString() is called on all of them
		// when saving state and when reading the date fields; an empty tag means nothing has been
		// picked.
		for (EditText field : fields()) {
			field.setTag("");
		}
		// Tapping these four fields opens a picker through onClick.
		for (EditText field : new EditText[] { mDateTv, mTimeTv, mCutOffTv, mCutOffTimeTv }) {
			field.setOnClickListener(this);
		}

		// Only a private poll shows its date, time, cut-off, questions and the invitees' edit flag.
		mFeatureRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mPrivateLayout.setVisibility(checkedId == R.id.rb_private ? View.VISIBLE : View.GONE);
			}
		});

		// State is restored before the edit prefill, so after a rotation the user's changes are
		// kept rather than reloaded from mEvent.
		if (savedInstanceState != null) {
			EditText[] fields = fields();
			for (int i = 0; i < fields.length; i++) {
				// Keys "text0" to "text8" and "tag0" to "tag8" are indexes into fields(), so that
				// array's order must match between save and restore.
				fields[i].setText(savedInstanceState.getString(Util.getIntentName("text" + i)));
				fields[i].setTag(savedInstanceState.getString(Util.getIntentName("tag" + i)));
			}
			// The saved value is a radio id; when nothing was checked it is -1, and check(-1)
			// leaves the group cleared.
			mFeatureRg.check(savedInstanceState.getInt(Util.getIntentName("feature")));
			mCanEditCb.setChecked(savedInstanceState.getBoolean(Util.getIntentName("canedit")));
			mPhotoPath = savedInstanceState.getString(Util.getIntentName("photo"));
			String captureUri = savedInstanceState.getString(Util.getIntentName("capture"));
			if (captureUri != null) mImageCaptureUri = Uri.parse(captureUri);
			// Rows are rebuilt from the questions read at save time; selected is not carried over
			// because readQuestion never sets it.
			ArrayList<EventQuestion> questions = savedInstanceState
					.getParcelableArrayList(Util.getIntentName("questions"));
			for (EventQuestion question : questions) {
				addQuestionRow(question);
			}
		} else if (mEvent != null) {
			// Edit: the poll's values fill the form, dates and times in both their formats.
			mFeatureRg.check(FEATURE_IDS[featureIndex(mEvent.feature)]);
			mTitleEt.setText(mEvent.title);
			mLocationEt.setText(mEvent.location);
			mPaxEt.setText(mEvent.pax);
			mCostEt.setText(String.valueOf(mEvent.costPerPax));
			mDescriptionEt.setText(mEvent.description);
			setDateField(mDateTv, mEvent.date, "yyyy-MM-dd", "dd/MM/yyyy");
			// setDateField turns e.g. "18:30:00" into "06:30 PM" for display while the tag keeps
			// "18:30:00".
			setDateField(mTimeTv, mEvent.time, "HH:mm:ss", "hh:mm aa");
			setDateField(mCutOffTv, mEvent.cutOffDate, "yyyy-MM-dd", "dd/MM/yyyy");
			setDateField(mCutOffTimeTv, mEvent.cutOffTime, "HH:mm:ss", "hh:mm aa");
			// Only the exact string "1" ticks the box, and the constant-first equals copes with a
			// null canEdit.
			mCanEditCb.setChecked("1".equals(mEvent.canEdit));
			if (mEvent.questions != null) {
				for (EventQuestion question : mEvent.questions) {
					addQuestionRow(question);
				}
			}
		}
		// The kind of an existing poll stays as it is.
		if (mEvent != null) mFeatureRg.setVisibility(View.GONE);
		// A locally cropped photo, including one restored after rotation, takes precedence over
		// the poll's photo on the server.
		if (!mPhotoPath.equals("")) {
			Glide.with(getActivity()).load(mPhotoPath).into(mPhotoIv);
		} else if (mEvent != null) {
			Glide.with(getActivity()).load(mEvent.photo).placeholder(R.drawable.ic_default)
					.error(R.drawable.ic_default).into(mPhotoIv);
		}
		// Needed because the listener fires only on a check change; a new poll with nothing
		// checked never triggers it.
		mPrivateLayout.setVisibility(mFeatureRg.getCheckedRadioButtonId() == R.id.rb_private
				? View.VISIBLE : View.GONE);
	}

	@Override
	public void onPause() {
		// cancel(true) makes onCancelled run instead of onPostExecute, so the dialog closes and
		// the activity neither navigates nor finishes.
		if (mIsLoading && null != mCreateTask) {
			mCreateTask.cancel(true);
		}
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		EditText[] fields = fields();
		for (int i = 0; i < fields.length; i++) {
			outState.putString(Util.getIntentName("text" + i), fields[i].getText().toString());
			// This relies on the non-null tags set in onCreate.
			outState.putString(Util.getIntentName("tag" + i), fields[i].getTag().toString());
		}
		outState.putInt(Util.getIntentName("feature"), mFeatureRg.getCheckedRadioButtonId());
		outState.putBoolean(Util.getIntentName("canedit"), mCanEditCb.isChecked());
		outState.putString(Util.getIntentName("photo"), mPhotoPath);
		if (mImageCaptureUri != null)
			outState.putString(Util.getIntentName("capture"), mImageCaptureUri.toString());
		outState.putParcelableArrayList(Util.getIntentName("questions"), readQuestions());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both image sources end in the cropper, whose saved crop becomes the photo sent.
		if ((requestCode == PICK_FROM_CAMERA || requestCode == PICK_FROM_FILE)
				&& resultCode == RESULT_OK) {
			// The camera path comes from mImageCaptureUri because the camera writes to the
			// EXTRA_OUTPUT file; the gallery path is derived from the returned Uri.
			String filePath = (requestCode == PICK_FROM_FILE)
					? ImageUriUtil.getPath(getActivity(), data.getData())
					: mImageCaptureUri.getPath();
			Intent intent = new Intent(getActivity(), CropperActivity.class);
			intent.putExtra(Util.getIntentName("photo"), filePath);
			startActivityForResult(intent, REQ_CROP);
		} else if (requestCode == REQ_MAP && resultCode == RESULT_OK) {
			mLocationEt.setText(data.getStringExtra(Util.getIntentName("address")));
		} else if (requestCode == REQ_CROP && resultCode == RESULT_OK) {
			// An empty or missing crop result leaves the current photo unchanged.
			if (!TextUtils.isEmpty(data.getStringExtra(Util.getIntentName("photo")))) {
				mPhotoPath = data.getStringExtra(Util.getIntentName("photo"));
				Glide.with(getActivity()).load(mPhotoPath).into(mPhotoIv);
			}
		} else {
			// Cancelled results and any other request codes go to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			checkBack();
			break;
		}
		// Returns false for every item, including home.
		return false;
	}

	@Override
	public void onBackPressed() {
		checkBack();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_date) {
			CreateZapActivity.DatePickerFragment newFragment = new CreateZapActivity.DatePickerFragment();
			newFragment.setView(mDateTv);
			newFragment.show(getSupportFragmentManager(), "DatePicker");
		} else if (v.getId() == R.id.tv_time || v.getId() == R.id.tv_cutoff_time) {
			CreateZapActivity.TimePickerFragment newFragment = new CreateZapActivity.TimePickerFragment();
			// The cast reuses one picker for both time fields, bound to whichever field was
			// tapped.
			newFragment.setView((EditText) v);
			newFragment.show(getSupportFragmentManager(), "TimePicker");
		} else if (v.getId() == R.id.tv_cutoff) {
			// As in CreateZapActivity: the cut-off needs the event date, and an event today or
			// tomorrow leaves no day to pick, so the cut-off becomes today.
			if (TextUtils.isEmpty(mDateTv.getTag().toString())) {
				showToast("Please pick date first");
			} else if (isTodayOrTomorrow()) {
				// Both formats are taken from the current time, so the text and the tag name the
				// same day.
				mCutOffTv.setText(new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
				mCutOffTv.setTag(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			} else {
				CreateZapActivity.CutOffDatePickerFragment newFragment = new CreateZapActivity.CutOffDatePickerFragment();
				newFragment.setView(mCutOffTv);
				// The picker is given the display text of the event date in dd/MM/yyyy form, not
				// its tag.
				newFragment.setDate(mDateTv.getText().toString());
				newFragment.show(getSupportFragmentManager(), "DatePicker");
			}
		} else if (v.getId() == R.id.tv_add_question) {
			addQuestionRow(null);
		} else if (v.getId() == R.id.iv_photo) {
			showChooserDialog();
		} else if (v.getId() == R.id.iv_location) {
			String address = mLocationEt.getText().toString().trim();
			// Only letters, digits, spaces and . , ' - / are allowed. For example, "12 Main St,
			// Unit 3/4" passes and "#5 Main" fails on '#'. An empty string also matches, so the
			// map still opens.
			if (!address.matches("[a-zA-Z0-9.,'\\-/ ]*")) {
				mLocationEt.setError(Html.fromHtml("<font color='red'>Please enter a valid address</font>"));
			} else {
				Intent intent = new Intent(getActivity(), MapActivity.class);
				intent.putExtra(Util.getIntentName("req"), "address");
				intent.putExtra(Util.getIntentName("address"), address);
				intent.putExtra(Util.getIntentName("action"), true);
				startActivityForResult(intent, REQ_MAP);
			}
		} else if (v.getId() == R.id.btn_submit) {
			// validate() calls back either onValidationSucceeded or onValidationFailed.
			validator.validate();
		}
	}

	/**
	 * The common fields passed the validator; here the photo (a new poll must send one) and, for
	 * a private poll, its dates, times and questions are checked before sending.
	 */
	@Override
	public void onValidationSucceeded() {
		// complete collects every problem, so all missing parts are flagged in one pass instead of
		// stopping at the first.
		boolean complete = true;
		// In edit mode the photo may stay empty.
		if (mEvent == null && mPhotoPath.equals("")) {
			showToast(getString(R.string.text_poll_photo_required));
			complete = false;
		}
		// Index 2 means the private button is checked; with nothing checked, featureIndex returns
		// 0 and the poll is treated as public.
		if (featureIndex(null) == 2) {
			String[] names = new String[] { "Date", "Time", "Cut off date", "Cut off time" };
			EditText[] fields = new EditText[] { mDateTv, mTimeTv, mCutOffTv, mCutOffTimeTv };
			for (int i = 0; i < fields.length; i++) {
				// The tag is tested, not the text, because the tag holds the value that is sent.
				if (TextUtils.isEmpty(fields[i].getTag().toString())) {
					fields[i].setError(Html.fromHtml("<font color='red'>" + names[i] + " is required</font>"));
					complete = false;
				}
			}
			if (mQuestionsLayout.getChildCount() == 0) {
				showToast(getString(R.string.text_poll_question_required));
				complete = false;
			}
			// Each question needs its text and at least two options.
			for (int i = 0; i < mQuestionsLayout.getChildCount(); i++) {
				View row = mQuestionsLayout.getChildAt(i);
				EventQuestion question = readQuestion(row);
				// Counts the non-empty options. For example, "Yes", "" and "No" give 2 and pass,
				// so a gap in the middle is allowed.
				int options = (question.option1.equals("") ? 0 : 1)
						+ (question.option2.equals("") ? 0 : 1) + (question.option3.equals("") ? 0 : 1);
				// The question text is checked first, so a row missing both its text and its
				// options shows only the question error.
				if (question.question.equals("")) {
					((EditText) row.findViewById(R.id.et_question))
							.setError(Html.fromHtml("<font color='red'>Question is required</font>"));
					complete = false;
				} else if (options < 2) {
					((EditText) row.findViewById(R.id.et_option2))
							.setError(Html.fromHtml("<font color='red'>Two options are required</font>"));
					complete = false;
				}
			}
		}

		if (!complete) {
			showToast(getString(R.string.text_incomplete_form));
		} else {
			// A new task is made on each submit because an AsyncTask can be executed only once.
			mCreateTask = new CreateTask();
			mCreateTask.execute();
		}
	}

	@Override
	public void onValidationFailed(List<ValidationError> errors) {
		// Only EditText views get an inline error; the toast below appears in every case.
		for (ValidationError error : errors) {
			View view = error.getView();
			if (view instanceof EditText) {
				((EditText) view).setError(Html.fromHtml("<font color='red'>"
						+ error.getCollatedErrorMessage(this) + "</font>"));
			}
		}
		showToast(getString(R.string.text_incomplete_form));
	}

	/**
	 * Sends the form in the background: create (short form for public and hosted, full form for
	 * private) returns the poll's code; edit sends edit_event_poll. The form is read on the UI
	 * thread when the task is made.
	 */
	public class CreateTask extends AsyncTask<URL, Integer, Long> {
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		String error = "";
		String code = "";
		/**
		 * tab is fixed when the task is made, so changing the kind after submit affects neither
		 * the call made nor the tab opened.
		 */
		int tab = featureIndex(null);
		String title = mTitleEt.getText().toString().trim();
		String location = mLocationEt.getText().toString().trim();
		String pax = mPaxEt.getText().toString().trim();
		String cost = mCostEt.getText().toString().trim();
		String description = mDescriptionEt.getText().toString().trim();
		/**
		 * These four are sent only by edit and by the private create; the short create leaves them
		 * out.
		 */
		String date = mDateTv.getTag().toString();
		String time = mTimeTv.getTag().toString();
		String cutoff = mCutOffTv.getTag().toString();
		String cutoffTime = mCutOffTimeTv.getTag().toString();
		ArrayList<EventQuestion> questions = readQuestions();
		int canEdit = mCanEditCb.isChecked() ? 1 : 0;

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
			// result becomes 1 only after the connection call returns without throwing.
			long result = 0;
			try {
				EventPollConnection connection = new EventPollConnection();
				User user = getUserInfo();
				// tab is always 0 to 2, because featureIndex returns only those values.
				String feature = FEATURES[tab];
				if (mEvent != null) {
					// Edit uses the poll's id and leaves code empty.
					connection.edit(user.id, user.appId, user.token, user.category, mEvent.id,
							title, location, pax, description, mPhotoPath, feature, date, time,
							cutoff, cutoffTime, questions, cost, canEdit);
				} else if (tab == 2) {
					code = connection.create(user.id, user.appId, user.token, user.category,
							title, location, pax, description, mPhotoPath, feature, date, time,
							cutoff, cutoffTime, questions, cost, canEdit);
				} else {
					code = connection.create(user.id, user.appId, user.token, user.category,
							title, location, pax, description, mPhotoPath, feature, cost);
				}
				result = 1;
			} catch (SniffException e) {
				// The server's error text is shown later; other exceptions leave error empty, so
				// the generic message is used.
				error = e.getError();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Long result) {
			mIsLoading = false;
			progressDialog.dismiss();

			if (result == 1 && mEvent != null) {
				showToast(getString(R.string.text_poll_updated));
				setResult(RESULT_OK);
				finish();
			} else if (result == 1) {
				// The event-poll section opens on the new poll's tab with its code.
				Intent intent = new Intent(getActivity(), MainActivity.class);
				// CLEAR_TOP brings an existing MainActivity to the top and closes the activities
				// above it, this one included.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(Util.getIntentName("menu"), 2);
				intent.putExtra(Util.getIntentName("submenu"), tab);
				intent.putExtra(Util.getIntentName("code"), code);
				startActivity(intent);
				finish();
			} else {
				// The fallback message depends on the mode: create failed or edit failed.
				showInfo(!error.equals("") ? error : getString(mEvent == null
						? R.string.text_create_event_failed : R.string.text_poll_edit_failed));
			}
		}
	}

	/** The text fields, in the order their values are saved and restored. */
	private EditText[] fields() {
		// The order matters because the indexes form the saved-state keys.
		return new EditText[] { mTitleEt, mLocationEt, mPaxEt, mCostEt, mDescriptionEt,
				mDateTv, mTimeTv, mCutOffTv, mCutOffTimeTv };
	}

	/** The tab of the given feature, or of the checked kind when feature is null; 0 if unknown. */
	private int featureIndex(String feature) {
		for (int i = 0; i < FEATURES.length; i++) {
			// With a null feature the match is by checked radio id, otherwise by feature string.
			if (feature == null ? mFeatureRg.getCheckedRadioButtonId() == FEATURE_IDS[i]
					: FEATURES[i].equals(feature)) return i;
		}
		// Also returned when no radio is checked or the feature is unknown.
		return 0;
	}

	/** Sets the tag to the server value and the text to its display form. */
	private void setDateField(EditText field, String value, String from, String to) {
		// The tag is set before parsing, so the server value survives a failed parse; null becomes
		// "".
		field.setTag(value == null ? "" : value);
		try {
			// A null or malformed value throws here, and the field then shows the raw value.
			field.setText(new SimpleDateFormat(to).format(new SimpleDateFormat(from).parse(value)));
		} catch (Exception e) {
			field.setText(value);
		}
	}

	private boolean isTodayOrTomorrow() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		// Compares the display text, so it depends on mDateTv holding dd/MM/yyyy.
		String date = mDateTv.getText().toString();
		// Joda's plusDays(1) rolls over month and year ends correctly.
		return date.equals(sdf.format(new Date()))
				|| date.equals(sdf.format(new DateTime().plusDays(1).toDate()));
	}

	/** Adds a question row, filled from question when it is not null; its cross removes it. */
	private void addQuestionRow(EventQuestion question) {
		// Inflating with the parent but without attaching gives the row its layout params; addView
		// at the end adds it.
		final View row = LayoutInflater.from(this).inflate(R.layout.list_item_poll_question,
				mQuestionsLayout, false);
		if (question != null) {
			((EditText) row.findViewById(R.id.et_question)).setText(question.question);
			((EditText) row.findViewById(R.id.et_option1)).setText(question.option1);
			((EditText) row.findViewById(R.id.et_option2)).setText(question.option2);
			((EditText) row.findViewById(R.id.et_option3)).setText(question.option3);
		}
		// row is final, so each delete icon removes its own row.
		row.findViewById(R.id.iv_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuestionsLayout.removeView(row);
			}
		});
		mQuestionsLayout.addView(row);
	}

	private EventQuestion readQuestion(View row) {
		EventQuestion question = new EventQuestion();
		// The texts are trimmed, so an option of only spaces counts as empty in the option count.
		question.question = ((EditText) row.findViewById(R.id.et_question)).getText().toString().trim();
		question.option1 = ((EditText) row.findViewById(R.id.et_option1)).getText().toString().trim();
		question.option2 = ((EditText) row.findViewById(R.id.et_option2)).getText().toString().trim();
		question.option3 = ((EditText) row.findViewById(R.id.et_option3)).getText().toString().trim();
		return question;
	}

	private ArrayList<EventQuestion> readQuestions() {
		ArrayList<EventQuestion> questions = new ArrayList<EventQuestion>();
		// Rows are read in view order, so the questions keep their on-screen order.
		for (int i = 0; i < mQuestionsLayout.getChildCount(); i++) {
			questions.add(readQuestion(mQuestionsLayout.getChildAt(i)));
		}
		return questions;
	}

	private void showChooserDialog() {
		String[] options = new String[] { getString(R.string.text_camera),
				getString(R.string.text_gallery) };
		new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.text_choose_photo))
				.setItems(options, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int position) {
						// Position 0 is the camera and 1 the gallery, following the options array.
						if (position == 0) {
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// Checking for a camera app first avoids the exception that
							// startActivityForResult throws when no activity can handle the
							// intent.
							if (getPackageManager().queryIntentActivities(intent,
									PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
								// The millisecond timestamp gives each capture its own file name.
								mImageCaptureUri = Uri.fromFile(new File(Util.getAppDir(),
										"sniff" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
								intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
								startActivityForResult(intent, PICK_FROM_CAMERA);
							} else {
								showToast("Sorry, camera is not available");
							}
						} else {
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");
							startActivityForResult(Intent.createChooser(intent,
									"Complete action using"), PICK_FROM_FILE);
						}
					}
				}).create().show();
	}

	/** Leaves at once only when nothing was entered; otherwise asks first. */
	private void checkBack() {
		// Counts as empty only with no photo, no question rows and all nine text fields blank; the
		// kind and the checkbox are not considered.
		boolean empty = mPhotoPath.equals("") && mQuestionsLayout.getChildCount() == 0;
		for (EditText field : fields()) {
			empty = empty && field.getText().toString().equals("");
		}
		if (empty) {
			back();
		} else {
			// Leaving happens only when the user confirms with Ok.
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
	}
}
