/*
 * Shows the user's friends in a swipe-menu list where swiping a row reveals a Block action.
 * DownloadTask loads the friends into mFriendList, and updateList rebuilds the adapter from that
 * list. A swipe action starts BlockTask with that row's friend id; the task shows a non-cancelable
 * progress dialog and reloads the list once the block succeeds. Both tasks share the inherited
 * mIsLoading flag, which onPause checks before cancelling them.
 */
package com.dorretra.android.ui.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.dorretra.android.R;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.model.User;
import com.dorretra.android.ui.adapter.FriendListAdapter;

import java.net.URL;
import java.util.ArrayList;

public class FriendListFragment extends BaseSwipeListFragment {
    private ArrayList<User> mFriendList;

    private FriendListAdapter mAdapter;
    private DownloadTask mDownloadTask;
    private BlockTask mBlockTask;

    private String mType = "1";

    public FriendListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root =  inflater.inflate(R.layout.fragment_friend_list, container, false);
        prepareView(root);
        enableAutoLoadMore();
        loadData();
        return root;
    }

    @Override
    public void onPause() {
        // Each task is cancelled only while the shared mIsLoading flag is set.
        if(mIsLoading && mDownloadTask != null){
            mDownloadTask.cancel(true);
        }
        if(mIsLoading && mBlockTask != null){
            mBlockTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void prepareView(View root) {
        super.prepareView(root);

        // The creator adds exactly one item to each row's menu, so the click listener does not
        // need to check the index.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem openItem = new SwipeMenuItem(
                        getActivity());

                openItem.setBackground(R.drawable.bg_red);
                // getDimension returns the resource in pixels for the current screen density, cast
                // down to an int width.
                openItem.setWidth((int) getResources().getDimension(R.dimen.list_swipe));

                // set item title
                openItem.setTitle("Block");
                // set item title fontsize
                openItem.setTitleSize(14);
                // set item title font color
                openItem.setTitleColor(getResources().getColor(R.color.text_color_white));
                // add to menu
                menu.addMenuItem(openItem);
            }
        };

        // set creator
        mListView.setMenuCreator(creator);
        // listen for menu item clicks
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

                // The position is read against the current mFriendList, which a reload replaces
                // only together with the adapter, so it refers to the row swiped.
                mBlockTask = new BlockTask(mFriendList.get(position).id);
                mBlockTask.execute();
                // Returning false lets the swipe list close the row's menu after the click.
                return false;
            }
        });

    }

    @Override
    public void loadData() {
        mDownloadTask = new DownloadTask();
        mDownloadTask.execute();
    }


    /**
     * Tapping a friend does nothing; only the swipe menu acts on rows.
     */
    @Override
    public void onListItemClick(int position) {

    }


    /**
     * Blocks one friend for the current user; on success it shows a toast and reloads the list,
     * and on failure it shows the server error or a default message.
     */
    public class BlockTask extends AsyncTask<URL, Integer, Long> {
        String error = "";
        ProgressDialog progressDialog;
        String friendId;
        public BlockTask(String friend){
            friendId = friend;
            // The dialog is built in the constructor, so the task must be created while the
            // fragment is attached to an activity.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getActivity().getString(R.string.text_sending));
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
            // There is no token-invalid branch here. Any exception other than SniffException
            // leaves result 0 with an empty error, which selects the default failure text.
            long result = 0;
            try {
                UserConnection conn = new UserConnection();
                User user = getUserInfo();
                conn.block(user.id, user.appId, user.token, friendId, "-2");

                result = 1;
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
            progressDialog.dismiss();
            if(result == 1){
                showToast(getString(R.string.text_block_success));
                // The reload replaces both mFriendList and the adapter, so later swipe positions
                // match the refreshed rows.
                loadData();
            } else {
                showInfo(error.equals("")?getString(R.string.text_block_failed):error);

            }
        }
    }

    /**
     * Fetches the friend list; onPostExecute tells apart success with friends, success with none,
     * and failure.
     */
    public class DownloadTask extends AsyncTask<URL, Integer, Long> {
        String error = "";
        ArrayList<User> list;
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
                UserConnection conn = new UserConnection();
                User user = getUserInfo();
                // A null list with a successful call means there are no friends, and it is shown
                // as empty, not as an error. It replaces mFriendList in onPostExecute, on the UI
                // thread, together with the adapter.
                list = conn.getFriendList(user.id, user.appId, user.token, "friend_list");
                result = 1;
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
            // The field is replaced only on success, so a failed reload keeps the previous friends
            // for swipe lookups.
            if(result == 1) mFriendList = list;
            if(result == 1 && mFriendList != null){
                updateList();
            } else if(result == 1 && mFriendList == null){
                showEmpty(getString(R.string.text_no_friends));
            } else {
                showEmpty(error.equals("")?getString(R.string.text_download_failed):error);
            }
        }
    }


    /**
     * A new adapter is built on each successful load instead of updating the old one.
     */
    private void updateList() {

        showList();
        mAdapter = new FriendListAdapter(getActivity());
        mAdapter.setData(mFriendList);

        mListView.setAdapter(mAdapter);
    }

}
