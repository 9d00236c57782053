/*
 * Shows one event fetched by its id and lets the user vote on its options, confirm an option, or
 * cancel, delete or decline the event. onCreate takes the event id, an optional option id and a
 * message from the saved state or the intent extras, then starts DownloadTask. When that succeeds,
 * updateView fills the header, action button, countdown and option list. DownloadTask then copies
 * every option into mOptionList so that a local vote can be undone later through updateOption(-2).
 * All five AsyncTask classes share mIsLoading, which onPause checks before cancelling them.
 * mLoadingPaused lets onResume restart a download that a pause interrupted.
 */
package com.dorretra.android.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorretra.android.R;
import com.dorretra.android.http.ZapConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.model.EventDetail;
import com.dorretra.android.model.EventOption;
import com.dorretra.android.model.User;
import com.dorretra.android.util.DateUtil;
import com.dorretra.android.util.StringUtil;
import com.dorretra.android.util.Util;
import com.dorretra.android.widget.CircleTransform;
import com.dorretra.android.widget.LoadingLayout;

import java.net.URL;
import java.util.ArrayList;

// START_SUPPRESS_CHECKSTYLE

public class EventDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Millisecond units used to split the remaining time in onTick and as the countdown's tick
     * interval. DAY_MILLIS is 86,400,000, which still fits in int arithmetic before it is widened
     * to long.
     */
    public static final long SECOND_MILLIS = 1 * 1000;
    public static final long MINUTE_MILLIS = 60 * 1000;
    public static final long HOUR_MILLIS = 60 * 60 * 1000;
    public static final long DAY_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * Created while the activity is being built on the main thread, so runnables posted here run
     * on the UI thread. onDestroy removes mUpdateTask from it.
     */
    private Handler mHandler = new Handler();
    /**
     * One field per task kind, each holding only the most recently started instance, so onPause
     * can cancel whichever one is still running.
     */
    private DownloadTask mDownloadTask;
    private ConfirmTask mConfirmTask;
    private CancelTask mCancelTask;
    private DeleteTask mDeleteTask;
    private AttendeCancelTask mAttendeCancelTask;
    public Context context;

    private TextView mDateTv;
    private TextView mHourTv;
    private TextView mMinuteTv;
    private TextView mSecondTv;
    private View mMainView;
    private LoadingLayout mLoadingView;
    private View mButtonsView;

    /**
     * Filled by DownloadTask on its background thread and read on the main thread from
     * onPostExecute onward. Every view method and task below dereferences it.
     */
    private EventDetail mEventDetail;
    /**
     * The three ids come from the bundle in onCreate, where getString returns null for an absent
     * key, so these "" defaults may end up replaced by null.
     */
    private String mEventId = "";
    private String mOptionId = "";
    private String mMessage = "";
    /**
     * Snapshot of each option's vote state as downloaded, built in DownloadTask.onPostExecute.
     * Index i lines up with mEventDetail.options.get(i), which updateOption(-2) relies on when
     * restoring.
     */
    private ArrayList<EventOption> mOptionList = new ArrayList<EventOption>();

    /**
     * Reference "now" for the countdown, captured when the activity object is constructed. It
     * changes only when mUpdateTask advances it by one second per run.
     */
    private long mCurrentTime = System.currentTimeMillis();
    private CountDownTimer mTimer;
    /**
     * Shared by all five tasks: set in each onPreExecute, cleared in onPostExecute and
     * onCancelled. Whichever task finishes first clears it for all of them. onPause cancels tasks
     * only while it is true.
     */
    private boolean mIsLoading = false;
    /**
     * Set when onPause cancels an unfinished download, so onResume starts it again.
     */
    private boolean mLoadingPaused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation, savedInstanceState holds the extras that onSaveInstanceState copied,
        // so both sources expose the same keys built by Util.getIntentName.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        mEventId = bundle.getString(Util.getIntentName("eventid"));
        mOptionId = bundle.getString(Util.getIntentName("optionid"));
        mMessage = bundle.getString(Util.getIntentName("message"));

		setContentView(R.layout.activity_event_detail);

		setupSubActivity(getString(R.string.text_zap));
		setAppWallpaper();

		mDateTv = (TextView) findViewById(R.id.tv_days);
		mHourTv = (TextView) findViewById(R.id.tv_hour);
		mMinuteTv = (TextView) findViewById(R.id.tv_minute);
		mSecondTv = (TextView) findViewById(R.id.tv_second);
		mMainView = findViewById(R.id.layout_main);
		mLoadingView = (LoadingLayout) findViewById(R.id.layout_loading);
		mButtonsView = findViewById(R.id.layout_buttons);

		// The gift icon opens AdvertActivity and does not depend on the downloaded event.
		ImageView giftIv = (ImageView) this.findViewById(R.id.iv_gift);
		giftIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AdvertActivity.class);
				startActivity(intent);
			}
		});

		// The content and action buttons stay hidden until updateView makes them visible after a
		// successful download. If the download fails they remain hidden behind the loading
		// layout's empty state.
		mMainView.setVisibility(View.GONE);
		mButtonsView.setVisibility(View.GONE);

        context = getApplicationContext();

        // The download starts at once. A pause before it finishes cancels it and marks it for
        // restart in onResume.
        mDownloadTask = new DownloadTask();
        mDownloadTask.execute();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Besides the view state kept by the superclass, only the original intent extras are saved.
        // Vote state and the downloaded detail are not kept and are fetched again after recreation.
        outState.putAll(getIntent().getExtras());
    }

    @Override
    public void onPause() {
        // Only the download is remembered for restart. Confirm, cancel, delete and decline tasks
        // are cancelled without a retry, and their onCancelled dismisses the progress dialog,
        // because onPostExecute does not run for a cancelled AsyncTask.
        if (mIsLoading && mDownloadTask != null) {
            // mIsLoading may be true because another task is running while the download has
            // already finished. In that case the status is FINISHED, this stays false, and
            // onResume does not fetch again.
            mLoadingPaused = mDownloadTask.getStatus() != AsyncTask.Status.FINISHED;
            mDownloadTask.cancel(true);
        }
        if (mIsLoading && mConfirmTask != null) {
            mConfirmTask.cancel(true);
        }
        if (mIsLoading && mCancelTask != null) {
            mCancelTask.cancel(true);
        }
        if (mIsLoading && mDeleteTask != null) {
            mDeleteTask.cancel(true);
        }
        if (mIsLoading && mAttendeCancelTask != null) {
            mAttendeCancelTask.cancel(true);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new DownloadTask is created because an AsyncTask instance can execute only once.
        if (mLoadingPaused) {
            mLoadingPaused = false;
            mDownloadTask = new DownloadTask();
            mDownloadTask.execute();
        }
    }

    @Override
    public void onDestroy() {
        // Removes the repeating update runnable and stops the countdown so neither touches the
        // views after the activity is gone.
        mHandler.removeCallbacks(mUpdateTask);
        if (mTimer != null) {
            mTimer.cancel();
        }

        super.onDestroy();
    }
    
    @Override
    public void onClick(View v) {
        // Only the action button uses the activity as its click listener; updateView registers it.
        if (v.getId() == R.id.btn_action) {
            confirmCancel();
        }
    }

    /**
     * Chooses the prompt from the event's type and feature and, on OK, the matching task. Hosted
     * with history leads to DeleteTask. Not hosted and pending leads to AttendeCancelTask. Any
     * other combination leads to CancelTask with the default "cancel attend" prompt. Both places
     * test the same conditions, so the prompt and the action stay matched.
     */
    private void confirmCancel() {
        String msg = getString(R.string.text_cancel_attend_event);
        if (mEventDetail.event.type.equals("hosted") && mEventDetail.event.feature.equals("history")) {
            msg = getString(R.string.text_confirm_delete_event);
        } else if (!mEventDetail.event.type.equals("hosted") && mEventDetail.event.feature.equals("pending")) {
            msg = getString(R.string.text_confirm_cancel_event);
        }

        ConfirmDialog dialog = new ConfirmDialog(getActivity(), msg);
        dialog.setListener(new ConfirmDialog.OnOkClickListener() {
            @Override
            public void onClick() {
                if (mEventDetail.event.type.equals("hosted") && mEventDetail.event.feature.equals("history")) {
                    mDeleteTask = new DeleteTask();
                    mDeleteTask.execute();
                } else if (!mEventDetail.event.type.equals("hosted") && mEventDetail.event.feature.equals("pending")) {
                    mAttendeCancelTask = new AttendeCancelTask();
                    mAttendeCancelTask.execute();
                } else {
                    mCancelTask = new CancelTask();
                    mCancelTask.execute();
                }
            }
        });
        dialog.show();
    }

    /**
     * Called right after updateOption(pos) has already marked the vote locally. OK sends that
     * option's id through ConfirmTask, and Cancel reverts the local vote with updateOption(-2).
     * pos is zero-based, so index 0 is shown as "Option 1".
     */
    public void confirmEvent(final EventOption option, final int pos) {
        ConfirmDialog dialog = new ConfirmDialog(getActivity(), "Proceed with Option " + (pos + 1) + "? Doing so will confirm the Zap and no further voting will be allowed.");
        dialog.setListener(new ConfirmDialog.OnClickListener() {
            @Override
            public void onOkClick() {
                mConfirmTask = new ConfirmTask(option.id);
                mConfirmTask.execute();
            }

            @Override
            public void onCancelClick() {
                updateOption(-2);
            }
        });
        dialog.show();
    }

    /**
     * Used when the activity was opened with an option id. It confirms that option directly with
     * mMessage as the prompt. Nothing was changed locally, so dismissing needs no rollback.
     */
    public void confirmEventDialog() {
        ConfirmDialog dialog = new ConfirmDialog(getActivity(), mMessage);
        dialog.setListener(new ConfirmDialog.OnOkClickListener() {
            @Override
            public void onClick() {
                mConfirmTask = new ConfirmTask(mOptionId);
                mConfirmTask.execute();
            }
        });
        dialog.show();
    }
    
    /**
     * Builds the whole screen from mEventDetail: title bar, organiser, date and time, pending
     * voters, the action button, the countdown and the option rows. It is called only after a
     * successful download.
     */
    private void updateView() {
        setupCustomView(mEventDetail.event.title);

        mButtonsView.setVisibility(View.VISIBLE);
        mMainView.setVisibility(View.VISIBLE);

        TextView organiseByTv = (TextView) findViewById(R.id.tv_organised_by);
        TextView datetimeTv = (TextView) findViewById(R.id.tv_datetime);
        TextView pendingTv = (TextView) findViewById(R.id.tv_pending_voters);
        Button actionBtn = (Button) findViewById(R.id.btn_action);

        // The same date-time string is formatted twice, and only the time part is lowercased. An
        // AM/PM marker from the "a" pattern therefore appears in lower case while the month
        // abbreviation keeps its case.
        String date = DateUtil.format(mEventDetail.event.date + " " + mEventDetail.event.time, "dd MMM");
        String time = DateUtil.format(mEventDetail.event.date + " " + mEventDetail.event.time, ",hh:mma");
        String dateTime = date + time.toLowerCase();

        organiseByTv.setText(mEventDetail.event.user);
        datetimeTv.setText(dateTime);
        pendingTv.setText(mEventDetail.pendingVotes);
        
        String btnStr = getString(R.string.text_imnot_going);
        if (mEventDetail.event.type.equals("hosted")) {
        	btnStr = getString(R.string.text_cancel_event);
        	if (mEventDetail.event.feature.equals("history")) {
        		btnStr = getString(R.string.text_delete_event);
        	}
        }
        actionBtn.setText(btnStr);
        actionBtn.setOnClickListener(this);
        actionBtn.setTransformationMethod(null);

        // No action buttons for main or history events
        if (mEventDetail.event.feature.equals("main") || mEventDetail.event.feature.equals("history")) {
            mButtonsView.setVisibility(View.GONE);
        }

        // updateOption(-1) only draws the rows without touching votes, so the snapshot
        // DownloadTask takes afterwards still matches the downloaded state.
        updateTimer();
        updateOption(-1);

        // This test covers both a null and an empty option id. The dialog is opened last so it
        // appears over the fully built screen.
        if (mOptionId != null && !mOptionId.equals("")) {
            confirmEventDialog();
        }
    }

    /**
     * position selects the mode. Zero or above toggles the current user's vote onto that option
     * index. -2 restores every option's votes from mOptionList. Any other negative value only
     * redraws. In every mode, all rows are removed and rebuilt from mEventDetail.options.
     */
    private void updateOption(int position) {
        int size = mEventDetail.options.size();
        LinearLayout optionLayout = (LinearLayout) findViewById(R.id.layout_event_options);
        optionLayout.removeAllViews();

        // Each option the user already voted for loses the vote and the user's entry in its voters
        // list, matched by id. The option at position gains the vote, and the user is appended to
        // its voters. Example: with a vote on option 0 and a tap on option 2, option 0 drops to
        // hasVote 0 and option 2 rises to 1. Because of the else-if, an option at position that
        // already had the vote is cleared, not re-added.
        if (position >= 0) {
            for (int i = 0; i < size; i++) {
                EventOption option = mEventDetail.options.get(i);
                if (option.hasVote == 1) {
                    option.hasVote = 0;
                    int voterCount = option.voters.size();
                    for (int j = 0; j < voterCount; j++) {
                        // The loop stops at the first id match, so at most one voter entry is
                        // removed per option.
                        if (option.voters.get(j).id.equals(getUserInfo().id)) {
                            option.voters.remove(j);
                            break;
                        }
                    }
                } else if (position == i) {
                    option.hasVote = 1;
                    option.voters.add(getUserInfo());
                }
            }
        } else {
            // The restore builds new voter lists and new User objects, so later add and remove
            // calls in the branch above change only the displayed lists. The snapshot stays intact
            // for another rollback. The snapshot must have at least as many entries as options.
            if (position == -2) {
                for (int i = 0; i < size; i++) {
                    EventOption curOption = mOptionList.get(i);
                    EventOption option = mEventDetail.options.get(i);
                    option.hasVote = curOption.hasVote;

                    option.voters = new ArrayList<User>();
                    int voterCount = curOption.voters.size();
                    if (voterCount > 0) {
                        option.voters = new ArrayList<User>();
                        for (int k = 0; k < voterCount; k++) {
                            User curVoter = curOption.voters.get(k);
                            User voter = new User();
                            voter.id = curVoter.id;
                            voter.name = curVoter.name;
                            voter.photo = curVoter.photo;
                            option.voters.add(voter);
                        }
                    }
                }
            }
        }

        for (int i = 0; i < size; i++) {
            final EventOption option = mEventDetail.options.get(i);
            // When the host has chosen an option and the event is no longer pending, only that
            // option's row is drawn. While pending, every option is shown.
            if (!TextUtils.isEmpty(mEventDetail.event.hostOptionId) && !mEventDetail.event.feature.equals("pending")) {
                if (!mEventDetail.event.hostOptionId.equals(option.id)) {
                    continue;
                }
            }

            // Kept in a final local so the vote click listener below can use this row's index.
            final int optionIndex = i;
            LayoutInflater inflater = LayoutInflater.from(this);
            View optionView = inflater.inflate(R.layout.list_item_event_option_vote, null);

            TextView numberTv = (TextView) optionView.findViewById(R.id.tv_number);
            TextView titleTv = (TextView) optionView.findViewById(R.id.tv_title);
            TextView addressTv = (TextView) optionView.findViewById(R.id.tv_address);
            TextView priceTv = (TextView) optionView.findViewById(R.id.tv_price);
            TextView descTv = (TextView) optionView.findViewById(R.id.tv_description);
            TextView votesTv = (TextView) optionView.findViewById(R.id.tv_votes);
            ImageView voteIv = (ImageView) optionView.findViewById(R.id.iv_vote);
            ImageView photoIv = (ImageView) optionView.findViewById(R.id.iv_photo);
            ProgressBar votesPb = (ProgressBar) optionView.findViewById(R.id.pb_votes);

            // The bar's maximum and progress come from the downloaded counts. A local vote changes
            // the voters list and the count text below, but not numberOfAttendee, so the bar keeps
            // showing the server's numbers.
            votesPb.setMax(mEventDetail.getTotalVotes());
            votesPb.setProgress(option.numberOfAttendee);
            votesPb.setProgressDrawable(getResources().getDrawable(R.drawable.progessbar_vote));

            // Writing the comparison this way also handles a null isConfirmed. A confirmed event
            // gets a disabled vote icon and label.
            if (mEventDetail.isConfirmed != null && mEventDetail.isConfirmed.equals("1")) {
                voteIv.setEnabled(false);
                optionView.findViewById(R.id.tv_vote).setEnabled(false);
            }

            LinearLayout votersLayout = (LinearLayout) optionView.findViewById(R.id.layout_voters);
            int voterCount = option.voters.size();
            // One circular avatar per voter, voters_width square, with a margin_voters gap on the
            // right. Glide falls back to the default user icon when a photo is missing or fails to
            // load.
            for (int k = 0; k < voterCount; k++) {
                ImageView imageView = new ImageView(getActivity());
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.voters_width), (int) getResources().getDimension(R.dimen.voters_width));
                lparams.setMargins(0, 0, (int) getResources().getDimension(R.dimen.margin_voters), 0);
                imageView.setLayoutParams(lparams);

                Glide.with(getActivity())
                        .load(option.voters.get(k).photo)
                        .placeholder(R.drawable.ic_user_default)
                        .error(R.drawable.ic_user_default)
                        .transform(new CircleTransform(getActivity()))
                        .into(imageView);

                votersLayout.addView(imageView);
            }

            // Voting is allowed only while the event is pending and this option does not already
            // hold the user's vote. updateOption rebuilds every row before the confirm dialog
            // opens, so the green check is already shown behind it.
            voteIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mEventDetail.event.feature.equals("pending") && mEventDetail.options.get(optionIndex).hasVote == 0) {
                        updateOption(optionIndex);
                        confirmEvent(option, optionIndex);
                    }
                }
            });

            voteIv.setImageResource((option.hasVote == 0) ? R.drawable.ic_check_grey : R.drawable.ic_check_green);
            // Row numbers are one-based, matching the "Option n" wording in confirmEvent.
            numberTv.setText(String.valueOf(i + 1));
            titleTv.setText(option.title);
            addressTv.setText(option.address);
            priceTv.setText(StringUtil.formatCurrency(Double.valueOf(option.price)) + "/pax");
            descTv.setText(option.description);
            votesTv.setText(String.valueOf(option.voters.size()));

            Glide.with(getActivity())
                    .load(option.photo)
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.drawable.ic_default)
                    .error(R.drawable.ic_default)
                    .into(photoIv);

            // Spacer between rows. Its height of 15 is in pixels, not dp.
            View view = new View(this);
            view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 15));

            optionLayout.addView(optionView);
            optionLayout.addView(view);

            // Tapping anywhere on a row opens a titleless dialog showing the option's description,
            // with a close button that dismisses it.
            optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(EventDetailActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_note_dialog);
                    dialog.setContentView(R.layout.dialog_note);

                    TextView etNote = (TextView) dialog.findViewById(R.id.et_note);
                    etNote.setText(option.description);

                    ImageButton close = (ImageButton) dialog.findViewById(R.id.close);
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });
        }
    }

    /**
     * Starts a new CountDownTimer from mCurrentTime to the event's date and time, stopping the one
     * an earlier call started.
     */
    private void updateTimer() {
        // Example: an event 2 d 3 h 4 m 5 s ahead gives 183,845,000 ms. onTick then computes d=2,
        // h=3, m=4, s=5 and shows "02", "03", "04", "05".
        String dateTimes = mEventDetail.event.date + " " + mEventDetail.event.time;
        long eventTime = DateUtil.timeStringToMilis(dateTimes);
        long times = eventTime - mCurrentTime;
        // Only an exact zero takes this path. A past event yields a negative value, which goes to
        // the else branch, where CountDownTimer finishes immediately and onFinish shows zeros.
        if (times == 0) {
            mDateTv.setText("00");
            mHourTv.setText("00");
            mMinuteTv.setText("00");
            mSecondTv.setText("00");
        } else {
            // The previous timer is stopped first so two countdowns never write to the same
            // fields.
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new CountDownTimer(times, SECOND_MILLIS) {

                @Override
                public void onTick(long millisUntilFinished) {
                    long d = millisUntilFinished / DAY_MILLIS;
                    long h = (millisUntilFinished % DAY_MILLIS) / HOUR_MILLIS;
                    long m = (millisUntilFinished % DAY_MILLIS) % HOUR_MILLIS / MINUTE_MILLIS;
                    long s = ((millisUntilFinished % DAY_MILLIS) % HOUR_MILLIS % MINUTE_MILLIS) / SECOND_MILLIS;

                    // %02d pads to two digits only as a minimum, so more than 99 days shows three
                    // or more digits.
                    mDateTv.setText(String.format("%02d", d));
                    mHourTv.setText(String.format("%02d", h));
                    mMinuteTv.setText(String.format("%02d", m));
                    mSecondTv.setText(String.format("%02d", s));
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

    /**
     * Each run moves the reference time forward one second, restarts the countdown from it, and
     * posts itself again one second later until onDestroy removes it.
     */
    private Runnable mUpdateTask = new Runnable() {
        @Override
        public void run() {
            mCurrentTime += SECOND_MILLIS;
            updateTimer();

            mHandler.postDelayed(this, SECOND_MILLIS);
        }
    };
    
    /**
     * Fetches the event detail for the stored event id using the current user's credentials. The
     * result is 1 on success and 0 on any exception. A SniffException's message is kept in error.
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
        protected Long doInBackground(URL... urls) {
            long result = 0;
            try {
                ZapConnection connection = new ZapConnection();

                User user = getUserInfo();
                // Assigned on the background thread. AsyncTask publishes it to onPostExecute on
                // the main thread.
                mEventDetail = connection.getDetail(user.id, user.appId, user.token, mEventId);
                result = 1;
            } catch (SniffException e) {
                error = e.getError();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            mIsLoading = false;

            // Both the success flag and a non-null detail are required before any view is filled.
            if (result == 1 && mEventDetail != null) {
                mLoadingView.hide();
                updateView();

                // Keep a copy of the original votes so they can be restored later
                int size = mEventDetail.options.size();
                // Copies each option field by field into new EventOption and User objects, so
                // local voting on mEventDetail never alters these copies. Entries are appended to
                // mOptionList.
                for (int i = 0; i < size; i++) {
                    EventOption curOption = mEventDetail.options.get(i);
                    EventOption option = new EventOption();
                    option.id = curOption.id;
                    option.title = curOption.title;
                    option.price = curOption.price;
                    option.address = curOption.address;
                    option.photo = curOption.photo;
                    option.description = curOption.description;
                    option.numberOfAttendee = curOption.numberOfAttendee;
                    option.hasVote = curOption.hasVote;

                    option.voters = new ArrayList<User>();
                    int voterCount = curOption.voters.size();
                    if (voterCount > 0) {
                        option.voters = new ArrayList<User>();
                        for (int k = 0; k < voterCount; k++) {
                            User curVoter = curOption.voters.get(k);
                            User voter = new User();
                            voter.id = curVoter.id;
                            voter.name = curVoter.name;
                            voter.photo = curVoter.photo;
                            option.voters.add(voter);
                        }
                    }
                    mOptionList.add(option);
                }
            } else {
                // On failure the loading layout shows the failure text, and the main content stays
                // hidden.
                mLoadingView.hideAndEmpty(getString(R.string.text_download_failed), false);
            }
        }
    }

    /**
     * Sends a confirmation for one option id. Hosted events use hostConfirm. Attendees use
     * attendeeConfirm, which also takes the event id.
     */
    public class ConfirmTask extends AsyncTask<URL, Integer, Long> {
        ProgressDialog progressDialog;
        String error = "", optionId;

        private ConfirmTask(String option) {
            optionId = option;

            // The dialog is built in the constructor, which runs on the main thread from a click
            // handler. It is not cancelable, so the user cannot dismiss it while the request is
            // running.
            progressDialog = new ProgressDialog(getActivity());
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
                if (mEventDetail.event.type.equals("hosted")) {
                    connection.hostConfirm(user.id, user.appId, user.token, optionId);
                } else {
                    connection.attendeeConfirm(user.id, user.appId, user.token, optionId, mEventId);
                }

                result = 1;
            } catch (SniffException e) {
                error = e.getError();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Success on a hosted event returns to MainActivity with menu 1 and submenu 0. An attendee
         * stays here with the local vote kept. On failure the server's message is preferred over
         * the generic one, and only non-hosted events have their local vote rolled back.
         */
        @Override
        protected void onPostExecute(Long result) {
            mIsLoading = false;
            progressDialog.dismiss();

            if (result == 1) {
            	showToast(getString(R.string.text_confirm_success));
                if (mEventDetail.event.type.equals("hosted")) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(Util.getIntentName("menu"), 1);
                    intent.putExtra(Util.getIntentName("submenu"), 0);
                    startActivity(intent);
                }
            } else {
                showError(error.equals("") ? getString(R.string.text_confirm_failed) : error);
                if (!mEventDetail.event.type.equals("hosted")) {
                    updateOption(-2);
                }
            }
        }
    }

    /**
     * Cancels the event by id. On success it returns to MainActivity with menu 1 and submenu 2 and
     * finishes this activity.
     */
    public class CancelTask extends AsyncTask<URL, Integer, Long> {
        ProgressDialog progressDialog;
        String error = "";

        public CancelTask() {
            progressDialog = new ProgressDialog(getActivity());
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
                connection.cancel(user.id, user.appId, user.token, mEventId);
                result = 1;
            } catch (SniffException e) {
                error = e.getError();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            mIsLoading = false;
            progressDialog.dismiss();

            if (result == 1) {
            	showToast(getString(R.string.text_cancel_success));
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(Util.getIntentName("menu"), 1);
                intent.putExtra(Util.getIntentName("submenu"), 2);
                startActivity(intent);
                finish();
            } else {
                showError(error.equals("") ? getString(R.string.text_cancel_failed) : error);
            }
        }
    }

    /**
     * Deletes a hosted past event by id. Success leads to the same MainActivity menu 1, submenu 2
     * screen as CancelTask, and this activity finishes.
     */
    public class DeleteTask extends AsyncTask<URL, Integer, Long> {
        ProgressDialog progressDialog;
        String error = "";

        public DeleteTask() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.text_deleting));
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
                connection.delete(user.id, user.appId, user.token, mEventId);
                result = 1;
            } catch (SniffException e) {
                error = e.getError();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            mIsLoading = false;
            progressDialog.dismiss();

            if (result == 1) {
            	showToast(getString(R.string.text_delete_success));
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(Util.getIntentName("menu"), 1);
                intent.putExtra(Util.getIntentName("submenu"), 2);
                startActivity(intent);
                finish();
            } else {
                showError(error.equals("") ? getString(R.string.text_delete_failed) : error);
            }
        }
    }

    /**
     * Declines a pending event as an attendee. On success it opens MainActivity with menu 1 and
     * submenu 1. It does not call finish; FLAG_ACTIVITY_CLEAR_TOP still closes this activity when
     * an existing MainActivity instance sits below it in the task.
     */
    public class AttendeCancelTask extends AsyncTask<URL, Integer, Long> {
    	ProgressDialog progressDialog;
        String error = "";

        public AttendeCancelTask() {
        	progressDialog = new ProgressDialog(getActivity());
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
                connection.attendeeCancel(user.id, user.appId, user.token, mEventId);
                result = 1;
            } catch (SniffException e) {
                error = e.getError();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            mIsLoading = false;
            progressDialog.dismiss();

            if (result == 1) {
            	showToast(getString(R.string.text_decline_success));
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(Util.getIntentName("menu"), 1);
                intent.putExtra(Util.getIntentName("submenu"), 1);
                startActivity(intent);
            } else {
                // A server error text from SniffException takes priority; otherwise the generic
                // decline-failed string is shown.
                showError(error.equals("") ? getString(R.string.text_decline_failed) : error);
            }
        }
    }
}
// END_SUPPRESS_CHECKSTYLE
