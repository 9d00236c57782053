/*
 * Shows the user's pending friend requests and lets them accept or deny each one. onCreateView
 * builds the list and starts a DownloadTask, which fetches the "pending_request" list on a worker
 * thread and, on success, puts it into mFriendList and a new adapter. The adapter's accept and
 * deny buttons open a confirmation dialog. On OK, an AcceptTask or DenyTask sends the decision
 * behind a non-cancelable progress dialog and then calls loadData to reload the list. onPause
 * cancels running tasks, but only while the inherited mIsLoading flag is set.
 */
package com.dorretra.android.ui.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorretra.android.R;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.model.User;
import com.dorretra.android.ui.ConfirmDialog;
import com.dorretra.android.ui.FriendListActivity;
import com.dorretra.android.ui.adapter.FriendPendingListAdapter;

import java.net.URL;
import java.util.ArrayList;

public class FriendPendingListFragment extends BaseSwipeListFragment {

    /**
     * Requests from the last successful download. Positions passed back by the adapter callbacks
     * index into this list, so it must stay the list the adapter is showing.
     */
    private ArrayList<User> mFriendList;
    private DownloadTask mDownloadTask;
    private AcceptTask mAcceptTask;
    private DenyTask mDenyTask;

    private String mType = "1";

    private FriendPendingListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_friend_list,
                container, false);

        prepareView(rootView);
        enableAutoLoadMore();
        loadData();

        return rootView;
    }

    @Override
    public void onPause() {
        // Cancelling makes each task run its onCancelled instead of onPostExecute. That is where
        // the loading state is cleared and, for accept and deny, where the progress dialog is
        // dismissed. Every check requires mIsLoading, so a task that runs while the flag is false
        // is not cancelled.
        if (mIsLoading && mDownloadTask != null) {
            mDownloadTask.cancel(true);
        }

        if (mIsLoading && mAcceptTask != null) {
            mAcceptTask.cancel(true);
        }

        if (mIsLoading && mDenyTask != null) {
            mDenyTask.cancel(true);
        }

        super.onPause();
    }

    @Override
    public void loadData() {
        // An AsyncTask instance can run only once, so each load creates a new task. The field
        // keeps only the latest one, which is the task onPause can cancel.
        mDownloadTask = new DownloadTask();
        mDownloadTask.execute();
    }

    @Override
    public void onListItemClick(int position) {
    }

    public class DownloadTask extends AsyncTask<URL, Integer, Long> {
        String error = "";
        ArrayList<User> list;

        protected void onCancelled() {
            doneLoading();
        }

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected Long doInBackground(URL... params) {
            // 0 means failure and 1 means success. error is filled only by a SniffException, so
            // any other exception leaves it empty and the generic message is shown.
            long ret = 0;

            try {
                UserConnection connection = new UserConnection();
                User user = getUserInfo();

                // Runs on a worker thread, so the result replaces mFriendList only in onPostExecute,
                // together with the adapter the click handlers index.
                list = connection.getFriendList(user.id, user.appId,
                        user.token, "pending_request");

                ret = 1;
            } catch (SniffException e) {
                error = e.getError();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long ret) {
            doneLoading();
            // The list is replaced only on success, so a failed reload keeps the previous
            // mFriendList even though the empty view is shown.
            if (ret == 1) mFriendList = list;

            // There are three outcomes. Success with a list binds it. Success with a null list
            // shows the no-friends text. Failure shows the server error, or the no-pending text
            // when error is empty.
            if (ret == 1 && mFriendList != null) {
                updateList();
            } else if (ret == 1 && mFriendList == null) {
                showEmpty(getString(R.string.text_no_friends));
            } else {
                showEmpty(error.equals("") ? getString(R.string.text_no_pending_friends) : error);
            }
        }
    }

    private void updateList() {
        showList();
        // A new adapter is built on every successful load. Its callbacks hand back row positions,
        // which the confirm methods resolve against mFriendList.
        mAdapter = new FriendPendingListAdapter(getActivity(), new FriendPendingListAdapter.OnActionClickListener() {
            @Override
            public void onAccept(int position) {
                confirmAccept(position);
            }

            @Override
            public void onDeny(int position) {
                confirmDeny(position);
            }
        });
        mAdapter.setData(mFriendList);
        mListView.setAdapter(mAdapter);
    }

    /**
     * The position is captured now, but the friend id is read only when OK is pressed. If the list
     * reloads while the dialog is open, the id comes from whatever entry then sits at that
     * position.
     */
    public void confirmAccept(final int position) {
        ConfirmDialog dlg = new ConfirmDialog(
                getActivity(),
                getString(R.string.text_confirm_accept)
        );
        dlg.setListener(new ConfirmDialog.OnOkClickListener() {
            @Override
            public void onClick() {
                // Each confirmation gets a fresh task, and the field is overwritten so onPause can
                // reach the latest one.
                mAcceptTask = new AcceptTask(mFriendList.get(position).id);
                mAcceptTask.execute();
            }
        });
        dlg.show();
    }

    public void confirmDeny(final int position) {
        ConfirmDialog dlg = new ConfirmDialog(
                getActivity(),
                getString(R.string.text_confirm_deny)
        );
        dlg.setListener(new ConfirmDialog.OnOkClickListener() {
            @Override
            public void onClick() {
                mDenyTask = new DenyTask(mFriendList.get(position).id);
                mDenyTask.execute();
            }
        });
        dlg.show();
    }

    /**
     * Sends the same accept call as AcceptTask but with the decision value "-1" instead of "1".
     */
    public class DenyTask extends AsyncTask<URL, Integer, Long> {
        ProgressDialog progressDialog;
        String error = "";
        String friendId;

        public DenyTask(String friend) {
            friendId = friend;

            // The dialog is built in the constructor, so getActivity must be non-null when the
            // task is created. setCancelable(false) keeps the user from dismissing it while the
            // request runs.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getActivity().getString(R.string.text_sending));
        }

        protected void onCancelled() {
            // onPostExecute does not run after a cancel, so the flag and the dialog are cleaned up
            // here.
            mIsLoading = false;
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            // Setting the flag makes this task eligible for cancellation in onPause.
            mIsLoading = true;
            progressDialog.show();
        }

        @Override
        protected Long doInBackground(URL... params) {
            long ret = 0;

            try {
                UserConnection connection = new UserConnection();
                User user = getUserInfo();

                connection.accept(user.id, user.appId, user.token, friendId, "-1");
                ret = 1;
            } catch (SniffException e) {
                error = e.getError();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long ret) {
            // On success, reloading the list makes the denied request disappear. On failure the
            // list is left as it is and a message is shown.
            doneLoading();
            progressDialog.dismiss();

            if (ret == 1) {
                showToast(getString(R.string.text_deny_success));
                loadData();
            } else {
                showInfo(error.equals("") ? getString(R.string.text_deny_failed) : error);
            }
        }
    }


    public class AcceptTask extends AsyncTask<URL, Integer, Long> {
        ProgressDialog progressDialog;
        String error = "";
        String friendId;

        public AcceptTask(String friend) {
            friendId = friend;

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getActivity().getString(R.string.text_sending));
        }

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
        protected Long doInBackground(URL... params) {
            long ret = 0;

            try {
                UserConnection connection = new UserConnection();
                User user = getUserInfo();

                connection.accept(user.id, user.appId, user.token, friendId, "1");
                ret = 1;
            } catch (SniffException e) {
                error = e.getError();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long ret) {
            doneLoading();
            progressDialog.dismiss();

            // After an accept, the host activity is also asked to refresh its own friend list.
            // This cast requires the fragment to sit in a FriendListActivity.
            if (ret == 1) {
                showToast(getString(R.string.text_accept_success));
                ((FriendListActivity)getActivity()).refreshFriendList();
                loadData();
            } else {
                showInfo(error.equals("") ? getString(R.string.text_accept_failed) : error);
            }
        }
    }
}
