/*
 * Lists the phone numbers from the device contacts for multi-selection and returns the numbers the
 * user picked. DownloadTask queries the contacts provider on a worker thread, sorted by display
 * name, and builds one User per phone number. A contact with two numbers therefore appears twice,
 * under the same name. updateList binds the result, taps toggle each entry's selected flag, and
 * getSelectedUsers collects the selected numbers in list order.
 */
package com.dorretra.android.ui.fragment;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorretra.android.R;
import com.dorretra.android.model.User;
import com.dorretra.android.ui.adapter.ShareContactListAdapter;
import com.dorretra.android.util.Debug;

import java.net.URL;
import java.util.ArrayList;

public class ShareContactListFragment extends BaseListFragment {

    /**
     * Built directly by DownloadTask on its worker thread, and read by the adapter and the
     * selection methods on the main thread.
     */
    private ArrayList<User> mFriendList;
    private DownloadTask mDownloadTask;

    private ShareContactListAdapter mAdapter;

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
        // Toggles between 0 and 1; any value other than 0 is treated as selected and becomes 0.
        // The adapter is then told to redraw.
        User c = mFriendList.get(position);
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
            // The loading text is set to the dark text color before the loading view is shown.
            mLoadingView.setTextColor(getResources()
                    .getColor(R.color.text_color_dark));
            showLoading();
        }

        @Override
        protected Long doInBackground(URL... params) {
            long ret = 0;

            String order = ContactsContract.Contacts.DISPLAY_NAME
                    + " ASC";

            ContentResolver cr = getActivity().getContentResolver();
            // A null projection returns all columns. Sorting is by display name ascending, so
            // entries come out alphabetical, for example "Ann" before "Bob".
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, order);

            // If there are no contacts, mFriendList stays as it was and ret stays 0; the result
            // then shows "no contacts".
            if (cur.getCount() > 0) {
                mFriendList = new ArrayList<User>();

                while (cur.moveToNext()) {

                    String id = cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME));

                    Debug.i("Photo: " + cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.PHOTO_URI)));

                    // HAS_PHONE_NUMBER holds a count stored as text. Only contacts with a value
                    // above 0 get the second query against the phone table.
                    if (Integer.parseInt(cur.getString(
                            cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

                        // Selects every phone row whose CONTACT_ID equals this contact's _ID. The
                        // id is passed as a bound argument rather than spliced into the selection
                        // string.
                        Cursor pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id}, null);
                        while (pCur.moveToNext()) {
                            String phoneNo = pCur.getString(pCur.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER));

                            Debug.i("Contact " + id + ": phone number added");
                            Log.i("Contact", "Contact " + id + ": phone number added");

                            User us = new User();
                            us.name = name;
                            us.phone = phoneNo;
                            // Photo is always set to an empty string; the photo URI above is only
                            // logged.
                            us.photo = "";

                            mFriendList.add(us);

                            // ret becomes 1 only when at least one number was added. A device
                            // whose contacts have no numbers shows "no contacts".
                            ret = 1;
                        }
                        // Each per-contact cursor is closed before the outer cursor moves on.
                        pCur.close();
                    }
                }
            }
            cur.close();

            return ret;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long ret) {
            doneLoading();

            // error is never assigned in this task, so the last branch always shows the generic
            // download-failed text. It is reached only when ret is 0 and a list from an earlier
            // load is still non-empty.
            if (ret == 1 && mFriendList != null) {
                updateList();
            } else if (mFriendList == null || mFriendList.isEmpty()) {
                showEmpty(getString(R.string.text_no_contacts));
            } else {
                showEmpty(error.equals("") ? getString(R.string.text_download_failed) : error);
            }
        }
    }

    private void updateList() {
        showList();

        mAdapter = new ShareContactListAdapter(getActivity());
        mAdapter.setData(mFriendList);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Returns the phone numbers of entries whose selected flag is 1, in list order, or an empty
     * array when none are selected. It reads mFriendList, so it is meant to be called after a load
     * has filled it.
     */
    public String[] getSelectedUsers() {
        final int total = mFriendList.size();

        ArrayList<String> selectedPhones = new ArrayList<String>();

        for (int i = 0; i < total; i++) {
            if (mFriendList.get(i).selected == 1) {
                selectedPhones.add(mFriendList.get(i).phone);
            }
        }

        // The array is sized to the number of selected entries, so it has no trailing nulls.
        String[] ret = new String[selectedPhones.size()];
        for (int i = 0; i < selectedPhones.size(); i++) {
            ret[i] = selectedPhones.get(i);
        }

        return ret;
    }
}
