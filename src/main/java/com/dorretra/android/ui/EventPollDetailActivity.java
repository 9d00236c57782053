/*
 * Shows the detail screen of one event poll and lets the user like or dislike it, vote on
 * comments, post and report comments, choose poll options and export results. onCreate reads the
 * event id, type and vote flag, sets up the static views and starts DownloadTask. When
 * DownloadTask has stored the fetched EventPoll in mEventDetail, its onPostExecute calls
 * updateView, which fills every view and binds the click handlers. Each action runs as an
 * AsyncTask that calls EventPollConnection or UserConnection on a background thread, then updates
 * mEventDetail, the views or a toast on the main thread. All tasks share mIsLoading, which onPause
 * checks before cancelling them.
 */
package com.dorretra.android.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorretra.android.R;
import com.dorretra.android.http.EventPollConnection;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.http.exception.TokenInvalidException;
import com.dorretra.android.model.Comment;
import com.dorretra.android.model.EventPoll;
import com.dorretra.android.model.EventQuestion;
import com.dorretra.android.model.User;
import com.dorretra.android.ui.adapter.CommentListAdapter;
import com.dorretra.android.util.DateUtil;
import com.dorretra.android.util.Debug;
import com.dorretra.android.util.Util;
import com.dorretra.android.widget.ExpandableHeightListView;
import com.dorretra.android.widget.LoadingLayout;

import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;

public class EventPollDetailActivity extends BaseActivity {
	
	/**
	 * Vote states compared with a comment's voteFlag and with voteCommentFlag; the action strings
	 * "1" and "0" sent to the server line up with VOTE_UP and VOTE_DOWN.
	 */
	public static final int NOT_VOTE = -1;
	public static final int VOTE_DOWN = 0;
	public static final int VOTE_UP = 1;
	
	/**
	 * Millisecond units used to split the countdown into fields; DAY_MILLIS works out to
	 * 86,400,000.
	 */
	public static final long SECOND_MILLIS = 1000;
	public static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;
	public static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
	public static final long DAY_MILLIS = 24 * HOUR_MILLIS;
	
	/**
	 * Both come from the extras and are sent with server requests; mType also decides how
	 * updateView builds the date header.
	 */
	private String mEventId = "", mType = "";
	/**
	 * One flag shared by every task: each sets it in onPreExecute and clears it when it ends or is
	 * cancelled, whichever task that is.
	 */
	private boolean mIsLoading = false;
	/**
	 * Set when onPause cancels an unfinished download, so onResume starts it again.
	 */
	private boolean mLoadingPaused = false;
	private long mCurrentTime = System.currentTimeMillis();
	private CountDownTimer mTimer;
	private View mContentLayout, mHeaderLayout;
	private LinearLayout mOptionsLayout;
	private TextView mSecondTv, mMinuteTv, mHourTv, mDateTv, mLikesTv, mDislikeTv, mExportTv, mCostTv;
	private EventPoll mEventDetail;
	private LoadingLayout mLoadingLayout, mLoadingLayout2;
	/**
	 * Event-level vote state from the extras; Bundle.getInt gives 0 when the key is absent.
	 * updateVote counts a fresh like or dislike only while this is -1.
	 */
	private int voteFlag;
	/**
	 * Vote state of the comment last clicked, copied before voteComment runs and read again in
	 * VoteCommentTask.onPostExecute to decide whether an opposite vote must be taken back.
	 */
	private int voteCommentFlag;
	private EditText commentPrivate;
	private Button btEdit;
	
	/**
	 * References kept so onPause can cancel the tasks; starting a task of the same kind replaces
	 * the stored reference.
	 */
	private DownloadTask mDownloadTask;
	private VoteTask mVoteTask;
	private VoteCommentTask mVoteCommentTask;
	private CommentTask mCommentTask;
	private ExportTask mExportTask;
	private ReportTask mReportTask;
	private VotePrivateTask mVotePrivateTask;
	
	private ExpandableHeightListView mCommentLv;
	private CommentListAdapter mAdapter;
	private EditText mCommentEt;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = null;
		// A restored state bundle is read instead of the intent extras, so both must carry the
		// same keys built by Util.getIntentName.
		if (savedInstanceState != null){
			extras = savedInstanceState;
		} else {
			extras = getIntent().getExtras();
		}
		mEventId = extras.getString(Util.getIntentName("eventid"));
		mType = extras.getString(Util.getIntentName("type"));
		voteFlag = extras.getInt(Util.getIntentName("voteFlag"));
		
		setContentView(R.layout.activity_event_poll_detail);
		setupSubActivity(getString(R.string.text_eventpoll), R.drawable.ic_ab_eventpoll);
		setAppWallpaper();
		
		mHeaderLayout = findViewById(R.id.layout_header);
		mContentLayout = findViewById(R.id.layout_content);
		mLoadingLayout = (LoadingLayout) findViewById(R.id.layout_loading);
		mLoadingLayout2 = (LoadingLayout) findViewById(R.id.layout_loading2);
		mOptionsLayout = (LinearLayout) findViewById(R.id.layout_options);
		mCommentLv = (ExpandableHeightListView) findViewById(R.id.lv_data);
		mExportTv = (TextView) findViewById(R.id.tv_export);
		
		// Header and content stay hidden behind the main loading view until DownloadTask succeeds
		// and updateView makes them visible.
		mHeaderLayout.setVisibility(View.GONE);
		mContentLayout.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.VISIBLE);
		// mLoadingLayout2 belongs to the comments area; updateView either hides it or uses it for
		// the "No comments yet" message.
		mLoadingLayout2.setVisibility(View.GONE);
		mLoadingLayout2.setTextColor(getResources().getColor(R.color.text_color_white));

		// Starts ExportTask; updateView shows this view only for private polls whose creator name
		// matches the current user's first name.
		mExportTv.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mExportTask = new ExportTask();
				mExportTask.execute();
			}
		});
		
		// The adapter reports list positions, which index straight into mEventDetail.comments;
		// this holds because updateView sorts that same list and hands it to the adapter.
		mAdapter = new CommentListAdapter(getActivity(), new CommentListAdapter.OnActionClickListener(){
			
			@Override
			public void onReportClick(int position) {
				Comment comment = mEventDetail.comments.get(position);
				String name = getUserInfo().firstName;
				// Matches by the current user's first name; reporting a comment whose user equals
				// that name does nothing.
				if (!comment.user.equals(name)) {
					mReportTask = new ReportTask(comment.id);
					mReportTask.execute();
				}
			}
			
			@Override
			public void onVoteUpClick(int position) {
				Comment comment = mEventDetail.comments.get(position);
				// Copied before voteComment so VoteCommentTask can later tell whether to remove an
				// earlier opposite vote from the counts.
				voteCommentFlag = comment.voteFlag;
				voteComment(position, comment, "1");
			}
			
			@Override
			public void onVoteDownClick(int position) {
				Comment comment = mEventDetail.comments.get(position);
				voteCommentFlag = comment.voteFlag;
				voteComment(position, comment, "0");
			}
		});

		mDateTv = (TextView) findViewById(R.id.tv_days);
		mHourTv = (TextView) findViewById(R.id.tv_hour);
		mMinuteTv = (TextView) findViewById(R.id.tv_minute);
		mSecondTv = (TextView) findViewById(R.id.tv_second);
		mCostTv = (TextView) findViewById(R.id.tv_cost);
		
		mDownloadTask = new DownloadTask();
		mDownloadTask.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A saved edit reloads the poll so the detail shows the change.
		if (requestCode == REQ_POLL && resultCode == RESULT_OK) {
			mDownloadTask = new DownloadTask();
			mDownloadTask.execute();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Decides whether a server call is needed: an unvoted comment takes either vote, a like can
	 * switch to a dislike and a dislike to a like, and repeating the same vote only shows a toast.
	 * Example: voteCommentFlag VOTE_UP (1) with action "1" falls to the last branch and shows "You
	 * already like this comment".
	 */
	public void voteComment(int commPos, Comment comment, String action) {
		if (voteCommentFlag == NOT_VOTE) {
			new VoteCommentTask(comment, action, commPos).execute();
		} else if (voteCommentFlag == VOTE_UP && action.equals("0")) { 
			new VoteCommentTask(comment, action, commPos).execute();
		} else if (voteCommentFlag == VOTE_DOWN && action.equals("1")) {
			new VoteCommentTask(comment, action, commPos).execute();
		} else {
			String msg = action.equals("1") ?
					"You already like this comment" : "You already dislike this comment";
			showToast(msg);
		}
	}

	@Override
	public void onPause(){
		// Each task is cancelled only while mIsLoading is true; cancel(true) may interrupt the
		// background thread, and the task's onCancelled then clears mIsLoading and dismisses any
		// progress dialog instead of onPostExecute running.
		if (mIsLoading && mDownloadTask != null){
			mLoadingPaused = mDownloadTask.getStatus() != AsyncTask.Status.FINISHED;
			mDownloadTask.cancel(true);
		}
		if (mIsLoading && mVoteTask != null) {
			mVoteTask.cancel(true);
		}
		if (mIsLoading && mVoteCommentTask != null) {
			mVoteCommentTask.cancel(true);
		}
		if (mIsLoading && mCommentTask != null) {
			mCommentTask.cancel(true);
		}
		if (mIsLoading && mReportTask != null) {
			mReportTask.cancel(true);
		}
		if (mIsLoading && mExportTask != null) {
			mExportTask.cancel(true);
		}
		if (mIsLoading && mVotePrivateTask != null) {
			mVotePrivateTask.cancel(true);
		}
		super.onPause();
	}

	@Override
	public void onResume(){
		super.onResume();
		if (mLoadingPaused) {
			mLoadingPaused = false;
			mDownloadTask = new DownloadTask();
			mDownloadTask.execute();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys onCreate reads back from a restored bundle.
		outState.putString(Util.getIntentName("eventid"), mEventId);
		outState.putString(Util.getIntentName("type"), mType);
		outState.putInt(Util.getIntentName("voteFlag"), voteFlag);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps the share item from being added again each time the menu is
		// prepared.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_share, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case android.R.id.home:
	            back();
	            break;
			case R.id.action_share:
				// Reads mEventDetail.code, so this does nothing until DownloadTask has loaded the
				// detail; mEventDetail is null until then.
				if (mEventDetail == null) break;
				Intent intent = new Intent(getActivity(), ShareEventPollActivity.class);
				intent.putExtra(Util.getIntentName("eventid"), mEventId);
				intent.putExtra(Util.getIntentName("eventcode"), mEventDetail.code);
				startActivity(intent);
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Fills all views from mEventDetail and rebinds their click handlers; runs after each
	 * successful DownloadTask, including the reload that follows a posted comment, so it must cope
	 * with being called more than once.
	 */
	private void updateView(){
		// Private polls get a custom title that includes the poll's code.
		if ("private".equals(mType)) {
			String customTitle = "ID: " + mEventDetail.code + " " + getString(R.string.text_eventpoll);
			setupCustomView(customTitle, R.drawable.ic_ab_eventpoll);
		}
		
		// A null or empty type counts as "public" from here on, which selects the postTime branch
		// below.
		mType = mType != null && !mType.equals("") ? mType : "public";

		mHeaderLayout.setVisibility(View.VISIBLE);
		mContentLayout.setVisibility(View.VISIBLE);
		
		ImageView badgeIv = (ImageView) findViewById(R.id.iv_badge);
		View separator = findViewById(R.id.iv_separator4);
		ImageView photoIv = (ImageView) findViewById(R.id.iv_photo);
		TextView organiseByTv = (TextView) findViewById(R.id.tv_organised_by);
		TextView datetimeTv = (TextView) findViewById(R.id.tv_datetime);
		TextView titleTv = (TextView) findViewById(R.id.tv_titlex);
		TextView timeLeftTv = (TextView) findViewById(R.id.tv_time_left);
		TextView paxTv = (TextView) findViewById(R.id.tv_pax);
		TextView descTv = (TextView) findViewById(R.id.tv_description);
		TextView pollTv = (TextView) findViewById(R.id.tv_poll_results);
		TextView maleTv = (TextView) findViewById(R.id.tv_male_voters);
		TextView femaleTv = (TextView) findViewById(R.id.tv_female_voters);
		TextView selectOneTv = (TextView) findViewById(R.id.tv_options);
		TextView cityTv = (TextView) findViewById(R.id.tv_city);
		btEdit = (Button) findViewById(R.id.btn_edit);
		mLikesTv = (TextView) findViewById(R.id.tv_likes);
		mDislikeTv = (TextView) findViewById(R.id.tv_dislikes);
		mCommentEt = (EditText) findViewById(R.id.et_comment);
		commentPrivate = (EditText) findViewById(R.id.et_comment_private);
		
		// Users in category "2" type into the separate private comment field; the send handler and
		// CommentTask read and clear whichever field isPrivateUser selects.
		if(isPrivateUser()){
			commentPrivate.setVisibility(View.VISIBLE);
			mCommentEt.setVisibility(View.GONE);
		}
		
		String datetimeStr;
		long time = 0l ;
		// Non-public polls build the header from date plus time, parsed to milliseconds; that
		// value also drives the time-left text. Public polls leave time at 0.
		if (!mType.equals("public")){
			datetimeStr = mEventDetail.date + " " + mEventDetail.time;
			time = DateUtil.timeStringToMilis(datetimeStr);
			datetimeStr = DateUtil.timeMilisToString(time, "dd MMM yyyy, hh.mma");
		} else {
			// postTime is "<date>,<hh>:<mm><am/pm>"; convert the hour to 12-hour form
			String[] part = mEventDetail.postTime.split(",");
			// With spaces removed, the first two characters are the hour and the next four after
			// the colon are the minutes plus am/pm. Example: " 14:30PM" becomes "14:30PM", hour
			// "14" and minutes "30PM". The hour must be two digits, or Integer.valueOf throws.
			part[1] = part[1].replace(" ", "") ;
			String hour = part[1].substring(0, 2);
			String minutes = part[1].substring(3,7);
			
			Debug.i("--- " + hour);

			int x = Integer.valueOf(hour);
			// Hours 13 to 23 become 1 to 11, so "14" turns into "2" and the text reads "<date>,
			// 2.30pm"; 12 and 00 are left unchanged.
			if (x > 12){
				x = x - 12;
			}
			
			hour = String.valueOf(x);
			datetimeStr = part[0] + ", " + hour + "." + minutes.toLowerCase();
		}
		
		
		long currTime =  System.currentTimeMillis();
		
		String timeleft = "-";
		// Only a future time fills this in; public polls keep "-" because their time stays 0.
		if (time - currTime > 0){
			DecimalFormat dF = new DecimalFormat("00");
			DecimalFormat dF2 = new DecimalFormat("000");
			// sisa is the remaining days as a fraction; the whole days dd are formatted with pattern
			// "00" (or "000" from 100 days up). The split below works on whole
			// seconds: left 93,784 gives dd 1, hh 2, mm 3, ss 4.
			double sisa = (double)(time - currTime) / DAY_MILLIS ;
			long left=(time - currTime) / SECOND_MILLIS; // remaining time in seconds
			int dd=(int) (left/86400);
			int hh=(int) ((left-(dd*86400))/3600);
			int mm=(int) ((left-(dd*86400)-(hh*3600))/60);        
			int ss=(int) (left%60);   
			timeleft =( sisa >= 100 ? dF2.format(dd) : dF.format(dd) )  + " days, " + dF.format(hh)+ "h:"+dF.format(mm)+"m:"+dF.format(ss)+"s";
		}
		
		organiseByTv.setText(mEventDetail.user);
		datetimeTv.setText(datetimeStr);
		mCostTv.setText("Cost:$" + mEventDetail.costPerPax + "/pax");
		titleTv.setText(mEventDetail.title);
		timeLeftTv.setText(timeleft);
		paxTv.setText(mEventDetail.pax + " Pax");
		descTv.setText(mEventDetail.description);
		cityTv.setText(mEventDetail.location);
		findViewById(R.id.layout_city).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MapActivity.class);
				intent.putExtra(Util.getIntentName("req"), "address");
				intent.putExtra(Util.getIntentName("address"), mEventDetail.location);
				intent.putExtra(Util.getIntentName("action"), false);
				startActivity(intent);
			}
			
		});
		
		// An empty action changes no counts; it only paints the like and dislike buttons and their
		// totals from the loaded detail.
		updateVote("");
		
		// The gender percentages are shares of likes only: totalLike 3 with 2 male and 1 female
		// gives round(66.67)=67% and round(33.33)=33%. The zero check avoids dividing by zero, and
		// rounding can make the pair add up to something other than 100.
		int totalVotes = mEventDetail.totalLike + mEventDetail.totalDislike;
		int totalGenderVote = mEventDetail.totalLike;
		if (totalGenderVote > 0){
			long percentMale = Math.round((double) mEventDetail.totalLikeMale / (double) totalGenderVote * 100);
			long percentFemale = Math.round((double) mEventDetail.totalLikeFemale / (double) totalGenderVote * 100);
			maleTv.setText(String.valueOf(percentMale) + "%");
			femaleTv.setText(String.valueOf(percentFemale) + "%");
		} else {
			maleTv.setText("0%");
			femaleTv.setText("0%");
		}
		
		
		
		// The total shown is likes plus dislikes.
		String pollText = "Poll Results: ( Total " + String.valueOf(totalVotes) + " Likes)";
		pollTv.setText(pollText);
		
		mLikesTv.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				// A like is sent only when the event is not already liked; the dislike handler
				// below follows the same rule for disliked.
				if (mEventDetail.liked != 1){
					mVoteTask = new VoteTask("1");
					mVoteTask.execute();
				}
			}
		});
		mDislikeTv.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				if (mEventDetail.disliked != 1){
					mVoteTask = new VoteTask("0");
					mVoteTask.execute();
				}
			}
		});
		
		if (mEventDetail.comments != null && mEventDetail.comments.size() > 0){
			mLoadingLayout2.setVisibility(View.GONE);
			mCommentLv.setVisibility(View.VISIBLE);
			
			// most liked comments first
			Collections.sort(mEventDetail.comments, new Comparator<Comment>() {
			     @Override   
			     public int compare(final Comment comment2, final Comment comment1) {
			    	 return comment1.like - comment2.like;
			     }
			});
			
			mAdapter.setData(mEventDetail.comments);
			mCommentLv.setAdapter(mAdapter);
			mCommentLv.setExpanded(true);
		}else{
			mLoadingLayout2.hideAndEmpty("No comments yet", false);
		}
		
		// Edit starts hidden; it is shown for private polls and hidden again below when canEdit is
		// "0".
		btEdit.setVisibility(View.GONE);
		
		
		// Only polls whose feature is "private" show the question options, and only the creator,
		// matched by first name, sees export.
		if (mEventDetail.feature.equals("private")){
			
			mOptionsLayout.setVisibility(View.VISIBLE);
			selectOneTv.setVisibility(View.VISIBLE);
			separator.setVisibility(View.VISIBLE);
			
			if (mEventDetail.user.equals(getUserInfo().firstName)){
				mExportTv.setVisibility(View.VISIBLE);
			}
			btEdit.setVisibility(View.VISIBLE);
			btEdit.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(EventPollDetailActivity.this, CreateEventPollActivity.class);
		    		// Hands the whole detail object to the edit screen; putExtra accepts it only
		    		// because EventPoll is Serializable or Parcelable.
		    		intent.putExtra(Util.getIntentName("event"), mEventDetail);
		    		startActivityForResult(intent, REQ_POLL);

				}
				
			});
			
			// One row per question with up to three option buttons; existing rows are removed
			// first so a repeat of updateView does not duplicate them.
			if (mEventDetail.questions.size() > 0) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				mOptionsLayout.removeAllViews();
				
				for (int i = 0 ; i < mEventDetail.questions.size() ; i++) {
					View view = inflater.inflate(R.layout.list_item_options, null);
					TextView questionTv = (TextView) view.findViewById(R.id.tv_question);
					final TextView options1 = (TextView) view.findViewById(R.id.tv_option1);
					final TextView options2 = (TextView) view.findViewById(R.id.tv_option2);
					final TextView options3 = (TextView) view.findViewById(R.id.tv_option3);
					// The listeners capture this EventQuestion and write its selected field
					// directly, changing the shared object inside mEventDetail.questions that
					// VotePrivateTask sends.
					final EventQuestion question = mEventDetail.questions.get(i);
					options1.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View view) {
							// Records "1", highlights this option orange and the others black,
							// then sends every question's current selection in a new
							// VotePrivateTask.
							question.selected = "1";
							view.setBackgroundResource(R.drawable.bt_orange);
							options2.setBackgroundResource(R.drawable.bt_black);
							options3.setBackgroundResource(R.drawable.bt_black);
							mVotePrivateTask = new VotePrivateTask();
							mVotePrivateTask.execute();
						}
						
					});
					options2.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View view) {
							question.selected = "2";
							view.setBackgroundResource(R.drawable.bt_orange);
							options1.setBackgroundResource(R.drawable.bt_black);
							options3.setBackgroundResource(R.drawable.bt_black);
							mVotePrivateTask = new VotePrivateTask();
							mVotePrivateTask.execute();
						}
						
					});
					options3.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View view) {
							question.selected = "3";
							view.setBackgroundResource(R.drawable.bt_orange);
							options1.setBackgroundResource(R.drawable.bt_black);
							options2.setBackgroundResource(R.drawable.bt_black);
							mVotePrivateTask = new VotePrivateTask();
							mVotePrivateTask.execute();
						}
						
					});
					
					questionTv.setText(question.question);
					// A null or empty option hides its button. question.selected must be non-null
					// here because equals is called on it.
					if (question.option1 != null && !question.option1.equals("")){
						options1.setText(question.option1);
						if (question.selected.equals("1")){
							options1.setBackgroundResource(R.drawable.bt_orange);
						}
					} else {
						options1.setVisibility(View.GONE);
					}
					
					if (question.option2 != null && !question.option2.equals("")){
						options2.setText(question.option2);
						if (question.selected.equals("2")){
							options2.setBackgroundResource(R.drawable.bt_orange);
						}
					} else {
						options2.setVisibility(View.GONE);
					}
					
					if (question.option3 != null && !question.option3.equals("")){
						options3.setText(question.option3);
						if (question.selected.equals("3")){
							options3.setBackgroundResource(R.drawable.bt_orange);
						}
					} else {
						options3.setVisibility(View.GONE);
					}
					mOptionsLayout.addView(view);
				}
			}
			
		} else {
			mOptionsLayout.setVisibility(View.GONE);
			selectOneTv.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
			mExportTv.setVisibility(View.GONE);
		}
		

		// canEdit "0" hides edit even for private polls; a null canEdit leaves the earlier
		// visibility unchanged.
		if (mEventDetail.canEdit != null && mEventDetail.canEdit.equals("0")){
			btEdit.setVisibility(View.GONE);
		}
		
		
		
		findViewById(R.id.btn_send).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				String comment = "";
				if(!isPrivateUser()){
					comment = mCommentEt.getText().toString();
				}else{
					comment = commentPrivate.getText().toString();
				}
				
				
				// The TextUtils check plus trim rejects empty and whitespace-only text with a
				// toast.
				if (!TextUtils.isEmpty(comment) && comment.trim().length() != 0) {
					mCommentTask = new CommentTask(comment);
					mCommentTask.execute();
				} else {
					showToast("Comment cannot be blank");
				}
			}
			
		});
		
			
		// The photo loads as a bitmap, with the default drawable shown both while loading and on
		// error.
		Glide.with(getActivity())
				.load(mEventDetail.photo)
				.asBitmap()
				.placeholder(R.drawable.ic_default)
				.error(R.drawable.ic_default)
				.into(photoIv);

		
		if (mEventDetail.hasBadge == 1){
			badgeIv.setVisibility(View.VISIBLE);
		} else {
			badgeIv.setVisibility(View.GONE);
		}
		
		// Starts the countdown from the server's timeLeft each time updateView runs.
		updateTimer();

	}

	public boolean isPrivateUser() {
		// Category "2" is what marks a private user throughout this screen.
		return getUserInfo().category.equals("2");
	}
	
	/**
	 * Applies an event vote to the local counts after the server accepted it, then repaints.
	 * Switching moves one count across: liked 1 with totals 5 likes and 2 dislikes plus action "0"
	 * gives disliked 1, 4 likes and 3 dislikes. An empty action only repaints.
	 */
	private void updateVote(String action){
		if (action.equals("1")){
			if (mEventDetail.disliked == 1){
				mEventDetail.liked = 1;
				mEventDetail.totalLike = mEventDetail.totalLike + 1;
				mEventDetail.totalDislike = mEventDetail.totalDislike - 1;
				mEventDetail.disliked = 0;
			} else {
				// A like from the unvoted state is counted only while voteFlag is -1; setting it
				// to 1 stops the same fresh like from being counted twice.
				if (voteFlag == NOT_VOTE) {
					voteFlag = VOTE_UP;
					mEventDetail.liked = 1;
					mEventDetail.totalLike = mEventDetail.totalLike + 1;
				} 
			}
		} else if (action.equals("0")) {
			if (mEventDetail.liked == 1){
				mEventDetail.disliked = 1;
				mEventDetail.totalLike = mEventDetail.totalLike - 1;
				mEventDetail.totalDislike = mEventDetail.totalDislike + 1;
				mEventDetail.liked = 0;
			} else {
				if (voteFlag == NOT_VOTE){
					voteFlag = VOTE_DOWN;
					mEventDetail.disliked = 1;
					mEventDetail.totalDislike = mEventDetail.totalDislike + 1;
				}
			}
		}
		// A liked or disliked button uses text_color_brown, otherwise likes use text_color_orange
		// and dislikes text_color_black.
		int colorOrange = getResources().getColor(R.color.text_color_orange);
		int colorBlack = getResources().getColor(R.color.text_color_black);
		int colorBrown = getResources().getColor(R.color.text_color_brown);
		
		mLikesTv.setBackgroundColor(mEventDetail.liked == 1 ? colorBrown : colorOrange);
		mDislikeTv.setBackgroundColor(mEventDetail.disliked == 1 ? colorBrown : colorBlack);
		
		mLikesTv.setText(String.valueOf(mEventDetail.totalLike) + " LIKES");
		mDislikeTv.setText(String.valueOf(mEventDetail.totalDislike) + " DISLIKES");
	}
	
	public void hideKeyboard() {   
	    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Uses mCommentEt's window token, which updateView assigns, so this works only once the
	    // detail has been shown.
	    imm.hideSoftInputFromWindow(mCommentEt.getWindowToken(), 0);
	}   
	
	@SuppressWarnings("unused")
	private void openXLS(String file) {
		File xls = new File(file);
	    Uri path = Uri.fromFile(xls);
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setDataAndType(path, "application/vnd.ms-excel");
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    try {
	        startActivity(intent);
	    } 
	    catch (ActivityNotFoundException e) {
	        showToast("No Application available to view XLS"); 
	    }
	}
	
	/**
	 * Posts a comment. On success it clears the input and reloads the whole detail through a new
	 * DownloadTask, so the list shows the server's copy, including the new comment.
	 */
	public class CommentTask extends AsyncTask<URL, Integer, Long> {
		boolean invalidToken = false;
		ProgressDialog progressDialog;
		String error = "";
		String comment = "";
		
		public CommentTask(String comm){
			comment = comm;
			// Built in the constructor, so the task must be created on the main thread; the dialog
			// cannot be dismissed by the user while sending.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.text_sending));
		}
		
		@Override
		protected void onCancelled() {
			mIsLoading = false;
			progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			mIsLoading = true;
			hideKeyboard();
			progressDialog.show();
		}

		@Override
		protected Long doInBackground(URL... params) {
			// result stays 0 on any exception; invalidToken or error record what kind it was so
			// onPostExecute can pick the right response.
			long result = 0;
			try {
				EventPollConnection connection = new EventPollConnection();
				User user = getUserInfo();
				connection.addComment(user.id, user.appId, user.token, comment, mEventId);
				result = 1;
			} catch (TokenInvalidException e){
				invalidToken = true;
			} catch (SniffException e) {
				error = e.getError();
			}catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Long result) {
			mIsLoading = false;
			progressDialog.dismiss();
			if (invalidToken){
				tokenInvalid();
			} else if (result == 1){
				if(!isPrivateUser()){
					mCommentEt.setText("");
				}else{
					commentPrivate.setText("");
				}
				
				
				// The option rows are cleared here and rebuilt by updateView when the reload
				// returns.
				new DownloadTask().execute();
				mOptionsLayout.removeAllViews();
			} else {
				showToast(error.equals("") ? getString(R.string.text_comment_failed) : error);
			}
		}
	}
	
	/**
	 * Sends a comment vote, then adjusts that comment's counts locally without reloading. Example:
	 * voteCommentFlag VOTE_DOWN and action "1" gives dislike minus 1, like plus 1 and voteFlag
	 * VOTE_UP.
	 */
	public class VoteCommentTask extends AsyncTask<URL, Integer, Long> {
		boolean invalidToken = false;
		String error = "";
		String action = "";
		Comment comment;
		int position = 0;
		
		public VoteCommentTask(Comment comm, String act, int pos){
			action = act;
			comment = comm;
			position = pos;
		}
		
		@Override
		protected void onCancelled() {
			mIsLoading = false;
		}

		@Override
		protected void onPreExecute() {
			mIsLoading = true;
		}

		@Override
		protected Long doInBackground(URL... params) {
			long result = 0;
			try {
				EventPollConnection connection = new EventPollConnection();
				User user = getUserInfo();
				connection.voteComment(user.id, user.appId, user.token, action, comment.id);
				result = 1;
			} catch (TokenInvalidException e){
				invalidToken = true;
			} catch (SniffException e) {
				error = e.getError();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Long result) {
			mIsLoading = false;
			if (invalidToken){
				tokenInvalid();
			} else if (result == 1){
				if (action.equals("1")) {
					// Reads voteCommentFlag when the task finishes, so it refers to the comment
					// clicked most recently.
					if(voteCommentFlag == VOTE_DOWN) {
						mEventDetail.comments.get(position).dislike --;
					}
					mEventDetail.comments.get(position).like ++;
					mEventDetail.comments.get(position).voteFlag = VOTE_UP;
					mAdapter.notifyDataSetChanged();
					showToast(getString(R.string.text_voteup_success));
				} else {
					if(voteCommentFlag == VOTE_UP) { 
						mEventDetail.comments.get(position).like --;
					}
					mEventDetail.comments.get(position).dislike ++;
					mEventDetail.comments.get(position).voteFlag = VOTE_DOWN;
					mAdapter.notifyDataSetChanged();
					showToast(getString(R.string.text_votedown_success));
				}
			} else {
				showToast(error.equals("") ? getString(R.string.text_vote_failed) : error);
			}
		}
	}
	
	/**
	 * Sends an event-level like ("1") or dislike ("0"); updateVote then applies the same change to
	 * the local counts and colours.
	 */
	public class VoteTask extends AsyncTask<URL, Integer, Long> {
		boolean invalidToken = false;
		String error = "";
		String action = "";
		int position = 0;
		
		public VoteTask(String act){
			action = act;
		}
		
		@Override
		protected void onCancelled() {
			mIsLoading = false;
		}

		@Override
		protected void onPreExecute() {
			mIsLoading = true;
		}

		@Override
		protected Long doInBackground(URL... params) {
			long result = 0;
			try {
				EventPollConnection connection = new EventPollConnection();
				User user = getUserInfo();
				connection.vote(user.id, user.appId, user.token, action, mEventId);
				result = 1;
			} catch (TokenInvalidException e){
				invalidToken = true;
			} catch (SniffException e) {
				error = e.getError();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Long result) {
			mIsLoading = false;
			if (invalidToken){
				tokenInvalid();
			} else if (result == 1){
				if (action.equals("1")) {
					updateVote("1");
					showToast("You liked this event");
				} else {
					updateVote("0");
					showToast("You disliked this event");
				}
			} else {
				showToast(error.equals("") ? getString(R.string.text_vote_failed) : error);
			}
		}
	}
	
	/**
	 * Fetches the poll detail into mEventDetail on the background thread; onPostExecute reads it
	 * on the main thread.
	 */
	public class DownloadTask extends AsyncTask<URL, Integer, Long> {
		String error = "";
		
		@Override
		protected void onCancelled() {
			mIsLoading = false;
		}

		@Override
		protected void onPreExecute() {
			mIsLoading = true;
		}

		@Override
		protected Long doInBackground(URL... params) {
			long result = 0;
			try {
				EventPollConnection connection = new EventPollConnection();
				User user = getUserInfo();
				// Sends mType as it is at that moment; on the first load this is the raw extra,
				// because updateView's "public" default runs later.
				mEventDetail = connection.getDetail(user.id, user.appId, user.token, mEventId, mType);
				result = 1;
			} catch (SniffException e) {
				error = e.getError();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Long result) {
			mIsLoading = false;
			if (result == 1 && mEventDetail != null) {
				mLoadingLayout.hide();
				updateView();
			} else {
				// On failure the header and content stay hidden and the main loading view shows
				// the failure text.
				mLoadingLayout.hideAndEmpty(getString(R.string.text_download_failed), false);
			}
		}
	}
	
	/**
	 * Sends the selected option of every question in mEventDetail.questions; each option click
	 * starts a new task and replaces mVotePrivateTask.
	 */
	public class VotePrivateTask extends AsyncTask<URL, Integer, Long> {
		boolean invalidToken = false;
		String error = "";
		String action;
		int position;
		
		@Override
		protected void onCancelled() {
			mIsLoading = false;
		}

		@Override
		protected void onPreExecute() {
			mIsLoading = true;
		}

		@Override
		protected Long doInBackground(URL... params) {
			long result = 0;
			try {
				EventPollConnection connection = new EventPollConnection();
				User user = getUserInfo();
				connection.voteOption(user.id, user.appId, user.token, action, mEventId, mEventDetail.questions);
				result = 1;
			} catch (TokenInvalidException e){
				invalidToken = true;
			} catch (SniffException e) {
				error = e.getError();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Long result) {
			mIsLoading = false;
			if (invalidToken){
				tokenInvalid();
			} else if (result == 1){
				showToast(getString(R.string.text_vote_success));
			} else {
				showToast(error.equals("") ? getString(R.string.text_vote_failed) : error);
			}
		}
	}
	
	/**
	 * Asks the server for an export link and opens it with ACTION_VIEW, so the system chooses
	 * which app handles the returned URI.
	 */
	public class ExportTask extends AsyncTask<URL, Integer, Long> {
		boolean invalidToken = false;
		String error = "";
		ProgressDialog progressDialog;
		String filePath = "";
		
		public ExportTask(){
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.text_exporting));
		}
		
		@Override
		protected void onCancelled() {
			mIsLoading = false;
			progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			mIsLoading = true;
			hideKeyboard();
			progressDialog.show();
		}

		@Override
		protected Long doInBackground(URL... params) {
			long result = 0;
			try {
				EventPollConnection connection = new EventPollConnection();
				User user = getUserInfo();
				filePath = connection.getExportLink(user.id, user.appId, user.token, mEventId);
				result = 1;
			} catch (TokenInvalidException e){
				invalidToken = true;
			} catch (SniffException e) {
				error = e.getError();
			}catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Long result) {
			mIsLoading = false;
			progressDialog.dismiss();
			if (invalidToken){
				tokenInvalid();
			} else if (result == 1){
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(filePath));
				startActivity(i);
				
			} else {
				showToast(error.equals("") ? getString(R.string.text_export_failed) : error);
			}
		}
	}
	
	/**
	 * Reports a comment by id through UserConnection rather than EventPollConnection, then shows a
	 * success or failure toast.
	 */
	public class ReportTask extends AsyncTask<URL, Integer, Long> {
		boolean invalidToken = false;
		String error = "";
		String id = "";
		
		public ReportTask(String commentid){
			id = commentid;
		}
		
		@Override
		protected void onCancelled() {
			mIsLoading = false;
		}

		@Override
		protected void onPreExecute() {
			mIsLoading = true;
		}

		@Override
		protected Long doInBackground(URL... params) {
			long result = 0;
			try {
				UserConnection connection = new UserConnection();
				User user = getUserInfo();
				connection.reportComment(user.id, user.appId, user.token, id);
				result = 1;
			} catch (TokenInvalidException e){
				invalidToken = true;
			} catch (SniffException e) {
				error = e.getError();
			}catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Long result) {
			mIsLoading = false;
			if (invalidToken){
				tokenInvalid();
			} else if (result == 1){
				showToast(getString(R.string.text_report_success));
			} else {
				showToast(error.equals("") ? getString(R.string.text_report_failed) : error);
			}
		}
	}

	/**
	 * Runs a CountDownTimer that ticks every second over the server's timeLeft. The value must be
	 * a decimal integer string, or Integer.valueOf throws.
	 */
	private void updateTimer(){
		 // timeLeft is given in seconds; time is in milliseconds
			long time = Integer.valueOf(mEventDetail.timeLeft) * SECOND_MILLIS;
			
			// A zero time shows all fields as "00" and starts no timer.
			if (time == 0){
				mDateTv.setText("00");
				mHourTv.setText("00");
				mMinuteTv.setText("00");
				mSecondTv.setText("00");
			}else{
				Debug.i("* " + DateUtil.timeMilisToString(time));
				// A new countdown replaces the one an earlier updateView started.
				if (mTimer != null) mTimer.cancel();
			  	mTimer = new CountDownTimer(time, SECOND_MILLIS) {

				     public void onTick(long millisUntilFinished) {
				    	 // Splits the remaining milliseconds with the unit constants: 90,061,000
				    	 // ms gives 01 days, 01 h, 01 m and 01 s.
				    	 long dd=millisUntilFinished / DAY_MILLIS;
					     long hh=(millisUntilFinished%DAY_MILLIS) / HOUR_MILLIS;
					     long mm=(millisUntilFinished%DAY_MILLIS % HOUR_MILLIS) / MINUTE_MILLIS ;
					     long ss=(millisUntilFinished%DAY_MILLIS % HOUR_MILLIS % MINUTE_MILLIS) / SECOND_MILLIS ;
					     
					     mDateTv.setText(String.format("%02d", dd));
					     mHourTv.setText(String.format("%02d", hh));
					     mMinuteTv.setText(String.format("%02d", mm));
					     mSecondTv.setText(String.format("%02d", ss));
					    
				     }
				
				     @Override
				     public void onFinish() {
				    	 	mDateTv.setText("00");
					     	mHourTv.setText("00");
					     	mMinuteTv.setText("00");
					     	mSecondTv.setText("00");
				    	 
				     }
				}.start();
			}
	}

	private Handler mHandler = new Handler();
	/**
	 * When posted, advances mCurrentTime by one second, calls updateTimer and posts itself again a
	 * second later.
	 */
	private Runnable mUpdateTask = new Runnable() {
		@Override
		public void run() {
			mCurrentTime = mCurrentTime + SECOND_MILLIS;
			updateTimer();
			mHandler.postDelayed(this, SECOND_MILLIS);
		}
	};
	
	@Override
	public void onDestroy(){
		// Drops any pending run of mUpdateTask and stops the countdown so neither can touch views
		// after the activity is destroyed.
		mHandler.removeCallbacks(mUpdateTask);
		if (mTimer != null) mTimer.cancel();
		super.onDestroy();
	}

}
