/*
 * Shows one list of events, chosen by the type string in its arguments, and keeps it in sync with
 * the server through two AsyncTasks. DownloadTask fetches the list for the current type and
 * keyword and rebuilds the adapter; DeleteTask, reachable only from the history tab's swipe menu,
 * deletes one entry and re-fetches the list into the existing adapter. Both tasks write mEventList
 * from a background thread, while click handlers read it on the UI thread by list position. The
 * search field sets mKeyword, which applies to the next fetch only, because a successful rebuild
 * resets it. Tapping a row opens the event detail screen, and the calendar button fills in a
 * calendar insert screen.
 */
package com.dorretra.android.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.dorretra.android.R;
import com.dorretra.android.http.ZapConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.http.exception.TokenInvalidException;
import com.dorretra.android.model.Event;
import com.dorretra.android.model.User;
import com.dorretra.android.ui.EventDetailActivity;
import com.dorretra.android.ui.adapter.EventListAdapter;
import com.dorretra.android.util.Util;

import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;

public class ZapListFragment extends BaseSwipeListFragment {
    /**
     * Rebuilt by every successful download in updateList; DeleteTask reuses whichever instance is
     * current and updates it in place.
     */
    private EventListAdapter mAdapter;

    private OnContentChangeListener mListener;
    private ArrayList<Event> mEventList;
    /**
     * Overwritten in onCreateView from the bundle; it picks the server list, the adapter's mode
     * and whether rows can be deleted.
     */
    private String mType = ZapFragment.ZAP_TYPE_MAIN;
    private EditText mSearchEt;
    private ImageView mClearIv;

    private DownloadTask mDownloadTask;
    private DeleteTask mDeleteTask;

    /**
     * Keyword sent with the next fetch. Example: submitting "abc" loads the filtered list,
     * updateList then resets it to "", so a later refresh fetches the unfiltered list.
     */
    private String mKeyword = "";

    /**
     * Request code used when opening the event detail screen.
     */
    private final static int REQ_CODE = 1000;
    private class MyFocusChangeListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus){
            // Only the search field is handled; focus changes on any other view are ignored.
            if(v.getId() == R.id.et_search){
                InputMethodManager imm =
                        (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromInputMethod(v.getWindowToken(), 0);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle data;

        // Saved state carries a copy of the arguments (see onSaveInstanceState), so either source
        // holds the same type key.
        if (savedInstanceState != null) {
            data = savedInstanceState;
        } else {
            data = this.getArguments();
        }

        mType = data.getString(Util.getIntentName("type"));
        View view = inflater.inflate(R.layout.fragment_event_list , container, false);

        mClearIv = (ImageView) view.findViewById(R.id.iv_clear);
        mClearIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An already-empty field is left alone; the list still reloads below.
                if (!TextUtils.isEmpty(mSearchEt.getText().toString())) {
                    mSearchEt.setText("");
                }

                // Clearing always reloads the unfiltered list, so the results of a search do not
                // stay after the keyword is gone.
                mKeyword = "";
                loadData();
            }
        });

        // Views and listeners are set up before the first load so the search field and swipe menu
        // exist when results arrive.
        prepareView(view);
        enableAutoLoadMore();

        loadData();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the arguments so the type key survives recreation and is found again in
        // onCreateView.
        outState.putAll(this.getArguments());
    }

    @Override
    public void onPause() {
        // A task still running when the screen pauses is cancelled; DownloadTask's onCancelled
        // then clears the loading state.
        if (mIsLoading && mDownloadTask != null) {
            mDownloadTask.cancel(true);
        }
        if (mIsLoading && mDeleteTask != null) {
            mDeleteTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void prepareView(View view) {
        super.prepareView(view);

        // Only the history list gets a swipe menu, with a single Delete item.
        if (mType.equals(ZapFragment.ZAP_TYPE_HISTORY)) {
            SwipeMenuCreator creator = new SwipeMenuCreator() {

                @Override
                public void create(SwipeMenu menu) {
                    SwipeMenuItem openItem = new SwipeMenuItem(getActivity());
                    openItem.setBackground(R.drawable.bg_red);
                    openItem.setWidth((int) getResources().getDimension(R.dimen.list_swipe));
                    openItem.setTitle("Delete");
                    openItem.setTitleSize(14);
                    openItem.setTitleColor(getResources().getColor(R.color.text_color_white));
                    menu.addMenuItem(openItem);
                }
            };
            mListView.setMenuCreator(creator);
            mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                    // The position indexes mEventList, the same list handed to the adapter, so it
                    // names the swiped row's event.
                    mDeleteTask = new DeleteTask(mEventList.get(position).id, mEventList.get(position).type);
                    mDeleteTask.execute();
                    return false;
                }

            });
        }

        mSearchEt = (EditText) view.findViewById(R.id.et_search);
        mSearchEt.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both the Done and Search keys submit; an empty field is ignored and the current
                // list stays as it is.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mKeyword = mSearchEt.getText().toString();
                    if(!mKeyword.equals("")){
                        loadData();
                    }
                }
                return false;
            }
        });

        mSearchEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
                // Trimmed, so text made only of spaces hides the clear icon, although submitting
                // sends the untrimmed text.
                String keyword = s.toString().trim();
                if (keyword.length() > 0) {
                    mClearIv.setVisibility(View.VISIBLE);
                } else {
                    mClearIv.setVisibility(View.GONE);
                }
            }
        });

        mSearchEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the keyboard through the window token of the search field.
                if (!hasFocus) {
                    hideKeyboard();
                }
            }
        });
    }

    @Override
    public void loadData() {
        // A new task is created on every call because an AsyncTask instance can run only once; the
        // field keeps the latest so onPause can cancel it.
        mDownloadTask = new DownloadTask();
        mDownloadTask.execute();
    }

    /**
     * Public entry point used by ZapFragment.reloadMainFragment.
     */
    public void refresh() {
        loadData();
    }

    @Override
    public void onListItemClick(int position) {
        Intent i = new Intent(getActivity(), EventDetailActivity.class);
        // Only the event id identifies the event; the option id and message are sent empty.
        i.putExtra(Util.getIntentName("eventid"), mEventList.get(position).id);
        i.putExtra(Util.getIntentName("optionid"), "");
        i.putExtra(Util.getIntentName("message"), "");
        startActivityForResult(i, REQ_CODE);
    }

    public void hideKeyboard() {
        InputMethodManager imm=(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
    }

    public void setOnContentChangeListener(OnContentChangeListener listener) {
        mListener = listener;
    }

    /**
     * Shows the list view, builds a fresh adapter for the current type and loads mEventList into
     * it.
     */
    private void updateList() {
        showList();

        mAdapter = new EventListAdapter(getActivity(), new EventListAdapter.OnCalendarClickListener() {
            @Override
            public void onClick(int position) {
                Event e = mEventList.get(position);
                // Timestamp.valueOf accepts only "yyyy-[m]m-[d]d hh:mm:ss[.f...]", so date and
                // time must arrive in those forms joined by a space.
                String startDate = e.date + " " + e.time;
                String endDate = "";
                // With no cut-off time, the cut-off is taken as midnight at the start of the
                // cut-off date.
                if (e.cutoffTime.equals("")) {
                    endDate = e.cutoffDate + " " + "00:00:00";
                } else {
                    endDate = e.cutoffDate + " " + e.cutoffTime;
                }

                Timestamp sTime = Timestamp.valueOf(startDate);
                Timestamp eTime = Timestamp.valueOf(endDate);

                // ACTION_EDIT with the calendar event MIME type opens the calendar app's event
                // editor; beginTime and endTime are epoch milliseconds.
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra("beginTime", sTime.getTime());
                intent.putExtra("allDay", false);
                // The cut-off is before the event, so the calendar entry ends no earlier than it starts.
                intent.putExtra("endTime", Math.max(sTime.getTime(), eTime.getTime()));
                intent.putExtra("title", e.title);
                startActivity(intent);
            }
        }, mType);
        mAdapter.setData(mEventList);
        mListView.setAdapter(mAdapter);
        // Clears the keyword so it filters only the load that just finished.
        mKeyword = "";
    }

    public class DownloadTask extends AsyncTask<URL, Integer, Long> {

        /**
         * Both fields are set on the background thread and read in onPostExecute to pick the
         * message shown.
         */
        String error = "";
        boolean invalidToken = false;
        protected void onCancelled() {
            doneLoading();
        }

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        protected Long doInBackground(URL... urls) {
            // 1 marks a completed fetch, 0 any failure.
            long result = 0;

            try {
                ZapConnection http = new ZapConnection();
                User user = getUserInfo();
                // Type and keyword are read when the task runs, so a keyword set just before
                // loadData applies.
                mEventList = http.getEventList(user.id, user.appId, user.token, mType, mKeyword);
                result = 1;
            } catch (TokenInvalidException e) {
                invalidToken = true;
            } catch (SniffException e) {
                error = e.getError();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Token errors take priority; otherwise a list rebuilds the view, a null list means no
         * events, and a failure shows the server's error text or a generic message.
         */
        protected void onPostExecute(Long result) {
            doneLoading();

            if (invalidToken) {
                tokenInvalid();
            } else {
                if (result == 1 && mEventList != null) {
                    updateList();
                } else if (result == 1 && mEventList == null) {
                    showEmpty(getString(R.string.text_no_event));
                } else {
                    showEmpty(error.equals("") ? getString(R.string.text_download_failed) : error);
                }
            }
        }
    }

    public class DeleteTask extends AsyncTask<URL, Integer, Long> {
        String eventId;
        String type;
        ProgressDialog progressDialog;
        boolean invalidToken = false;
        String error = "";

        /**
         * Runs on the UI thread from the swipe-menu click, so the dialog can be built here; the
         * activity must still be attached.
         */
        public DeleteTask(String eventId, String type) {
            this.eventId = eventId;
            this.type = type;

            progressDialog = new ProgressDialog(getActivity());
            // The dialog cannot be dismissed by the user, so the screen stays blocked until the
            // delete finishes or is cancelled.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getActivity().getString(R.string.text_deleting));
        }

        protected void onCancelled() {
            progressDialog.cancel();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        protected Long doInBackground(URL... urls) {
            long result = 0;

            try {
                ZapConnection http = new ZapConnection();
                User user = getUserInfo();
                // Delete and re-fetch run in one background pass; if the delete throws, no
                // re-fetch happens and the result stays 0.
                http.deleteHistory(user.id, user.appId, user.token, eventId, type);
                // Re-fetches with the current type and keyword so the list reflects the deletion.
                mEventList = http.getEventList(user.id, user.appId, user.token, mType, mKeyword);
                result = 1;
            } catch (TokenInvalidException e) {
                invalidToken = true;
            } catch (SniffException e) {
                error = e.getError();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * On success the existing adapter is updated in place rather than rebuilt, so mKeyword is
         * not reset here.
         */
        protected void onPostExecute(Long result) {
            progressDialog.dismiss();

            if (invalidToken) {
                tokenInvalid();
            } else {
                if (result == 1 && mEventList != null) {
                    mAdapter.setData(mEventList);
                    mAdapter.notifyDataSetChanged();
                } else if (result == 1 && mEventList == null) {
                    // A null list after deleting means nothing is left, and showClearEmpty shows
                    // the empty message.
                    mAdapter.notifyDataSetChanged();
                    showClearEmpty(getString(R.string.text_no_event));
                } else {
                    showEmpty(error.equals("") ? getString(R.string.text_delete_failed) : error);
                }
            }
        }
    }

    /**
     * Callback type stored through setOnContentChangeListener, with a single refresh method.
     */
    public interface OnContentChangeListener {
        public void refresh();
    }
}
