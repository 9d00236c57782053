/*
 * Shows a swipeable list of event polls. The user can sort the list, like or dislike a poll, or
 * open its details, and the private view adds a field for entering an event code. Each network
 * call runs in its own AsyncTask inner class: DownloadTask fills mEventList, VoteTask sends a vote
 * and then patches the tapped poll through updateVote, and EventIdTask submits a code and reloads
 * the list on success. updateList rebuilds the adapter from mEventList whenever the list changes,
 * and that adapter sends like and dislike taps back into new VoteTasks. The tasks share the
 * inherited mIsLoading flag, which onPause checks before cancelling them.
 */
package com.dorretra.android.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorretra.android.R;
import com.dorretra.android.http.EventPollConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.http.exception.TokenInvalidException;
import com.dorretra.android.model.EventPoll;
import com.dorretra.android.model.User;
import com.dorretra.android.ui.EventPollDetailActivity;
import com.dorretra.android.ui.adapter.EventPollListAdapter;
import com.dorretra.android.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;

public class EventPollListFragment extends BaseSwipeListFragment {
    /**
     * Action codes passed to VoteTask and updateVote; any value other than ACTION_LIKE is handled
     * as a dislike in both places.
     */
    public static final String ACTION_LIKE="1";
    public static final String ACTION_DISLIKE="0";

    private EventPollListAdapter mAdapter;

    private ArrayList<EventPoll> mEventList;
    private DownloadTask mDownloadTask;
    private VoteTask mVoteTask;
    private String mEventId = "";
    private EventIdTask mEventIdTask;
    private String mEventCode = "";

    /**
     * List type sent to getList and to the detail screen; the value "private" switches
     * onCreateView to the code-entry layout. onCreateView overwrites this default from the
     * arguments.
     */
    private String mType = "1";
    /**
     * Sort key sent to getList; it stays empty until the user picks a sort option.
     */
    private String mOrderBy = "";

    private EditText mCodeEt;
    private OnContentChangeListener mListener;
    /**
     * SORTS and ORDER_BY are parallel by index: the spinner shows SORTS and the listener sends the
     * ORDER_BY entry at the same position. For example, picking "Most Liked" at position 2 sets
     * mOrderBy to "2".
     */
    private final String[] SORTS = {"Sort By","Latest", "Most Liked","Most Commented"};
    private final String[] ORDER_BY = {"","1", "2","3"};
    private int voteFlag;

    public EventPollListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args;
        // After recreation the saved state is a copy of the arguments (see onSaveInstanceState),
        // so the same type and code keys are read from either source.
        if(savedInstanceState != null){
            args = savedInstanceState;
        }else{
            args = getArguments();
        }
        mType = args.getString(Util.getIntentName("type"));
        mEventCode = args.getString(Util.getIntentName("code"));
        View root =  inflater.inflate(R.layout.fragment_event_poll_list, container, false);
        // Only non-private lists get the sort spinner; only the private branch sets mCodeEt, and
        // hideKeyboard depends on it.
        if(!mType.equals("private")) {
            Spinner sortSp = (Spinner) root.findViewById(R.id.btn_sort);
            ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, SORTS);
            sortAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            sortSp.setAdapter(sortAdapter);
            sortSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the "Sort By" prompt, so selecting it starts no download and
                    // leaves mOrderBy unchanged.
                    if(position!=0){
                        mOrderBy= ORDER_BY[position];
                        mDownloadTask = new DownloadTask();
                        mDownloadTask.execute();
                    }


                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }else{
            root =  inflater.inflate(R.layout.fragment_event_poll_list_private, container, false);
            mCodeEt = (EditText) root.findViewById(R.id.et_code);
            mCodeEt.setText(mEventCode);
            mCodeEt.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            mCodeEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Both DONE and SEARCH submit the code; returning false leaves the editor's
                    // default handling of the action in place.
                    if (actionId == EditorInfo.IME_ACTION_DONE ||  actionId == EditorInfo.IME_ACTION_SEARCH ) {

                        mEventId = mCodeEt.getText().toString();
                        // An empty code sends no request.
                        if(!mEventId.equals("")) {
                            mEventIdTask = new EventIdTask(mEventId);
                            mEventIdTask.execute();
                        }
                    }
                    return false;
                }
            });
            mCodeEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus){
                        hideKeyboard();
                    }
                }
            });
        }
        prepareView(root);
        enableAutoLoadMore();
        loadData();
        return root;
    }

    public void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCodeEt.getWindowToken(), 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the original arguments are saved, so the restored code is the one passed in, not
        // text typed into mCodeEt since.
        outState.putAll(getArguments());
    }

    @Override
    public void onPause() {
        // Each task is cancelled only while the shared mIsLoading flag is set; VoteTask and
        // EventIdTask clear that flag again in onCancelled.
        if(mIsLoading && mDownloadTask != null){
            mDownloadTask.cancel(true);
        }
        if(mIsLoading && mVoteTask != null){
            mVoteTask.cancel(true);
        }
        if(mIsLoading && mEventIdTask!= null){
            mEventIdTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void loadData() {
        mDownloadTask = new DownloadTask();
        mDownloadTask.execute();
    }

    public void refresh(){
        loadData();
    }

    @Override
    public void onListItemClick(int position) {
        Intent intent = new Intent(getActivity(), EventPollDetailActivity.class);
        intent.putExtra(Util.getIntentName("type"),mType);
        // The position indexes mEventList, the same list updateList gave the adapter, so the
        // extras belong to the tapped row.
        intent.putExtra(Util.getIntentName("eventid"), mEventList.get(position).id);
        intent.putExtra(Util.getIntentName("voteFlag"), mEventList.get(position).voteFlag);
        startActivity(intent);
    }

    public void setOnContentChangeListener(OnContentChangeListener listener){
        mListener = listener;
    }

    /**
     * Submits a typed event code for the current user; success reloads the list, and failure shows
     * a toast with the server error or a default message.
     */
    public class EventIdTask extends AsyncTask<URL, Integer, Long> {
        String error = "";
        boolean invalidToken = false;
        int position;
        String eventId;
        public EventIdTask(String id){
            eventId = id;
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
        protected Long doInBackground(URL... urls) {
            // result stays 0 unless addEventId returns without throwing. Token and server errors
            // are recorded separately so onPostExecute can tell the three outcomes apart.
            long result = 0;
            try {
                EventPollConnection conn = new EventPollConnection();
                User user = getUserInfo();
                conn.addEventId(user.id, user.appId, user.token, eventId);

                result = 1;
            } catch (TokenInvalidException e) {
                invalidToken = true;
            } catch (SniffException e){
                error = e.getError();
            }
            catch (Exception e) {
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
            // An invalid token takes precedence over the result check.
            if(invalidToken){
                tokenInvalid();
            }else {
                if(result == 1){
                    loadData();
                } else {
                    showToast(error.equals("")?getString(R.string.text_add_eventid_failed):error);
                }
            }
        }
    }

    /**
     * Applies a confirmed vote to the local copy of the poll so the list updates without a reload.
     * A like on a disliked poll moves one count from dislike to like, so 3 likes and 5 dislikes
     * become 4 and 4. A like on an unvoted poll counts only when voteFlag is -1, and it also sets
     * voteFlag to 1; a dislike mirrors this and sets voteFlag to 0. Once voteFlag is no longer -1,
     * repeating the same vote changes nothing.
     */
    private void updateVote(int position, String action) {
        EventPoll item = mEventList.get(position);
        //if action like
        if(action.equals(ACTION_LIKE)){
            //if disliked, then update to like
            if(item.disliked == 1){
                item.liked = 1;
                item.totalLike++;
                item.totalDislike--;
                item.disliked = 0;

            } else { //if !disliked, then update to like

                //We check if voteflag == -1, basically this means that the user is allowed to vote.
                //if it is allowed to vote, we add both liked and voteflag to 1.
                if(item.voteFlag == -1) {
                    item.voteFlag = 1;
                    item.liked = 1;
                    item.totalLike++;
                }
            }

        //if action is dislike
        } else {
            //if liked, then update to dislike
            if(item.liked ==1){
                item.disliked = 1;
                item.totalLike--;
                item.totalDislike++;
                item.liked = 0;

            } else {
                if(item.voteFlag == -1) {
                    //voteFlag is 0, status is disliked
                    item.voteFlag = 0;
                    item.disliked = 1;
                    item.totalDislike++;

                }
            }
        }
        updateList();
    }

    /**
     * Builds a new adapter from mEventList each time instead of updating the old one. The new
     * adapter's click listener starts a VoteTask for the tapped position and action.
     */
    private void updateList() {

        showList();

        mAdapter = new EventPollListAdapter(getActivity(), new EventPollListAdapter.OnActionClickListener() {
            @Override
            public void onClick(int position, String action) {
                mVoteTask = new VoteTask(position, action);
                mVoteTask.execute();
            }
        });
        mAdapter.setData(mEventList, mType);
        mListView.setAdapter(mAdapter);

    }


    /**
     * Sends one like or dislike for the poll at a list position and, once the server accepts it,
     * updates that poll locally through updateVote.
     */
    public class VoteTask extends AsyncTask<URL, Integer, Long> {
        String error = "";
        boolean invalidToken = false;
        int position;
        String action;

        public VoteTask(int pos, String act){
            position = pos;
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
        protected Long doInBackground(URL... urls) {
            // Failures are split the same way as in EventIdTask: token, server error, or any other
            // exception, which leaves error empty.
            long result = 0;
            try {
                EventPollConnection conn = new EventPollConnection();
                User user = getUserInfo();
                // mEventList is read on the background thread. A download replaces it only in its
                // onPostExecute, after this task, so the position still refers to the tapped poll.
                conn.vote(user.id, user.appId, user.token, action, mEventList.get(position).id);
                result = 1;
            } catch (TokenInvalidException e) {
                invalidToken = true;
            } catch (SniffException e){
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
            if(invalidToken){
                tokenInvalid();
            }else {
                if(result == 1){
                    EventPoll item = mEventList.get(position);
                    if(action.equals(ACTION_LIKE)){
                        showToast("You like this event");
                        updateVote(position, ACTION_LIKE);

                    } else {
                        showToast("You dislike this event");
                        updateVote(position, ACTION_DISLIKE);
                    }
                    updateList();

                } else {
                    // An empty error means the call failed without a server message, so the
                    // generic vote-failed text is shown.
                    showWarning(error.equals("")?getString(R.string.text_vote_failed):error);
                }
            }
        }
    }

    public interface OnContentChangeListener{
        public void refresh();
    }

    /**
     * Fetches the polls for mType sorted by mOrderBy; it is started by loadData and by the sort
     * spinner.
     */
    public class DownloadTask extends AsyncTask<URL, Integer, Long> {
        String error = "";
        boolean invalidToken = false;
        ArrayList<EventPoll> list;
        @Override
        protected void onCancelled() {
            doneLoading();
        }

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected Long doInBackground(URL... urls) {
            long result = 0;
            try {
                EventPollConnection conn = new EventPollConnection();
                User user = getUserInfo();
                // A null list with a successful call is treated as "no polls" in onPostExecute,
                // which is a separate case from a failure. It replaces mEventList there, on the UI
                // thread, so a vote still running finds the list it was tapped on.
                list = conn.getList(user.id, user.appId, user.token, mType, mOrderBy);
                result = 1;
            } catch (TokenInvalidException e) {
                invalidToken = true;
            } catch (SniffException e){
                error = e.getError();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Long result) {

            doneLoading();
            // mEventList is replaced only on success, so a failed reload keeps the previous list
            // for clicks and votes.
            if(result == 1) mEventList = list;
            if(invalidToken){
            tokenInvalid();
        }else {
            // With result 1, a non-null list fills the adapter and a null one shows the no-polls
            // text; with result 0, the server error or the generic download message is shown.
            if(result == 1 && mEventList != null){
                updateList();
            } else if(result == 1 && mEventList == null){
                showEmpty(getString(R.string.text_no_event_poll));
                } else {
                    showEmpty(error.equals("")?getString(R.string.text_download_failed):error);
                }
        }
        }
    }

    public class CustomComparator implements Comparator<EventPoll> {
        @Override
        public int compare(EventPoll o1, EventPoll o2) {
            return o1.timeLeft.compareTo(o2.timeLeft);
        }
    }

}
