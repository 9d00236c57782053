/*
 * Lists the user's friends from the server for multi-selection and returns the ids the user
 * picked. DownloadTask fetches the "friend_list" through UserConnection on a worker thread, and
 * onPostExecute either binds the list through updateList or shows an empty or error message. Taps
 * toggle each entry's selected flag, and getSelectedUsers gathers the selected ids in list order.
 */
package com.dorretra.android.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorretra.android.R;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.model.User;
import com.dorretra.android.ui.adapter.ShareFriendListAdapter;

import java.net.URL;
import java.util.ArrayList;

public class ShareFriendListFragment extends BaseListFragment {

    private ArrayList<User> mFriendList;
    private DownloadTask mDownloadTask;

    private ShareFriendListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.layout_list,
                container, false);

        prepareView(rootView);
        enableAutoLoadMore();
        loadData();

        return rootView;
    }

    @Override
    public void onPause() {
        if (mIsLoading && mDownloadTask != null) {
            mDownloadTask.cancel(true);
        }

        super.onPause();
    }

    @Override
    public void loadData() {
        mDownloadTask = new DownloadTask();
        mDownloadTask.execute();
    }

    @Override
    public void onListItemClick(int position) {
        User c = mFriendList.get(position);
        // Toggles between 0 and 1; any value other than 0 is treated as selected and becomes 0.
        // The adapter is then told to redraw.
        c.selected = c.selected == 0 ? 1 : 0;

        mAdapter.notifyDataSetChanged();
    }

    public class DownloadTask extends AsyncTask<URL, Integer, Long> {
        String error = "";

        protected void onCancelled() {
            doneLoading();
        }

        @Override
        protected void onPreExecute() {
            mLoadingView.setTextColor(getResources()
                    .getColor(R.color.text_color_dark));
            showLoading();
        }

        @Override
        protected Long doInBackground(URL... params) {
            // 0 means failure and 1 means success. Only a SniffException supplies an error text;
            // other exceptions leave error empty.
            long ret = 0;

            try {
                UserConnection connection = new UserConnection();
                User user = getUserInfo();

                // Assigned on the worker thread. If the call throws, the list from the previous
                // load stays in place.
                mFriendList = connection.getFriendList(user.id, user.appId,
                        user.token, "friend_list");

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

            // Success with a list binds it, and success with a null list shows the no-friends
            // text. Failure shows the server error, or the generic download-failed text when error
            // is empty.
            if (ret == 1 && mFriendList != null) {
                updateList();
            } else if (ret == 1 && mFriendList == null) {
                showEmpty(getString(R.string.text_no_friends));
            } else {
                showEmpty(error.equals("") ? getString(R.string.text_download_failed) : error);
            }
        }
    }

    private void updateList() {
        showList();

        mAdapter = new ShareFriendListAdapter(getActivity());
        mAdapter.setData(mFriendList);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Works like the contact version but collects friend ids instead of phone numbers. It returns
     * an empty array when nothing is selected, and it reads mFriendList, so a load must have
     * filled it first.
     */
    public String[] getSelectedUsers() {
        final int total = mFriendList.size();

        ArrayList<String> selectedIds = new ArrayList<String>();

        for (int i = 0; i < total; i++) {
            if (mFriendList.get(i).selected == 1) {
                selectedIds.add(mFriendList.get(i).id);
            }
        }

        String[] ret = new String[selectedIds.size()];
        for (int i = 0; i < selectedIds.size(); i++) {
            ret[i] = selectedIds.get(i);
        }

        return ret;
    }
}
