/*
 * Lists the friends who can be invited to one event, lets the user pick some and sends the
 * invitations. onCreate reads the event id, then loadData starts DownloadTask, which fetches the
 * friends in the background, replaces mUserList and binds it to a new adapter. Tapping a row flips
 * that friend's selected flag. The zap button collects the selected ids and runs ZapTask, which
 * sends the invite with the current user's credentials and on success returns to MainActivity. The
 * two tasks share mUserList, mEventId and mIsLoading with the activity, and onPause cancels any
 * task still running.
 */
package com.dorretra.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dorretra.android.R;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.http.ZapConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.model.User;
import com.dorretra.android.ui.adapter.ZapFriendListAdapter;
import com.dorretra.android.util.Util;

import java.net.URL;
import java.util.ArrayList;

public class InviteFriendsActivity extends BaseListActivity implements View.OnClickListener {

	private DownloadTask mDownloadTask;
	private ZapTask mZapTask;
	private ArrayList<User> mUserList = new ArrayList<User>();
	private ZapFriendListAdapter mAdapter;
	private String mEventId = "";
	private boolean mIsLoading = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friends);
		setupSubActivity(getString(R.string.text_select_friends).toUpperCase(), R.drawable.ic_ab_friends);
		setAppWallpaper();
		prepareView();
				
		// Saved state is preferred, and onSaveInstanceState copies the launch extras into it, so
		// the event id is found both on first launch and after re-creation.
		Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		mEventId = bundle.getString(Util.getIntentName("event.id"));
		
		Button zap = (Button) findViewById(R.id.btn_zap);
		ImageView advert = (ImageView) findViewById(R.id.iv_gift);
		advert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),AdvertActivity.class));
			}
		});
		zap.setOnClickListener(this);
		// A null transformation method shows the button label exactly as written, with no text
		// transform applied.
		zap.setTransformationMethod(null);
		
		loadData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            back();
	            break;
	    }
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Besides the view state kept by the superclass, only the launch extras are stored, so the
		// event id survives but the friends' selection flags do not.
		outState.putAll(getIntent().getExtras());
	}

	@Override
	public void onPause() {
		if( mIsLoading ) {
			if( mDownloadTask != null ) {
				// cancel(true) interrupts the worker thread, and the task then runs onCancelled
				// instead of onPostExecute.
				mDownloadTask.cancel(true);
			}
			if( mZapTask != null ) {
				mZapTask.cancel(true);
			}
		}
		super.onPause();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.btn_zap:
			String[] users = getSelectedUsers();
			// With nothing selected, a warning is shown and no request is started.
			if( users.length == 0 ) {
				showToast(getString(R.string.text_select_friends_warn));
				return;
			}
			mZapTask = new ZapTask();
			mZapTask.execute();
		}
	}

	@Override
	public void onListItemClick(int position) {
		// The position indexes mUserList directly, which works because updateList gives the
		// adapter this same list.
		User u = mUserList.get(position);
		// only friends that have not been invited yet can be toggled
		if( u.inviteStatus.equals("0") )
		{
			// selected holds 0 or 1. A tap turns 0 into 1 or 1 into 0, and getSelectedUsers later
			// picks every entry that has 1.
			u.selected = u.selected == 0 ? 1 : 0;
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void loadData() {
		mDownloadTask = new DownloadTask();
		mDownloadTask.execute();
	}
	
	private void updateList() {
		showList();
		// A new adapter is built on each load because DownloadTask replaces mUserList with a new
		// list object.
		mAdapter = new ZapFriendListAdapter(this);
		mAdapter.setData(mUserList);
		mListView.setAdapter(mAdapter);
	}
	
	private String[] getSelectedUsers() {
		// A null list yields an empty array, and the ids keep the order of mUserList.
		int size = mUserList == null ? 0 : mUserList.size();
		ArrayList<String> list = new ArrayList<String>();
		for( int i = 0; i < size; i++ ) {
			if( mUserList.get(i).selected == 1 ) {
				list.add(mUserList.get(i).id);
			}
		}
		String[] result = new String[list.size()];
		for( int i = 0; i < list.size(); i++ ) {
			result[i] = list.get(i);
		}
		return result;
	}
	
	public class ZapTask extends AsyncTask<URL, Integer, Long> { 
		ProgressDialog progressDialog;
		String error = "";
		
		public ZapTask() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.text_sending));
			// The dialog cannot be dismissed by the user, so it stays up until onPostExecute or
			// onCancelled closes it.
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
			try {
				ZapConnection connection = new ZapConnection();
				User u = getUserInfo();
				// The selected ids are gathered again on the worker thread, at the moment the
				// invite is sent.
				connection.invite(u.id, u.appId, u.token, mEventId, getSelectedUsers());
				return Long.valueOf(1);
			} catch( SniffException e ) {
				e.printStackTrace();
				// The server's error text is kept for onPostExecute. Any other exception leaves
				// error empty, so the generic failure text is shown instead.
				error = e.getError();
			} catch( Exception e ) {
				e.printStackTrace();
			}
			return Long.valueOf(0);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Long result) {
	    	mIsLoading = false;
	    	progressDialog.dismiss();
			if( result == Long.valueOf(1) ) {
				showToast(getString(R.string.text_create_event_success));
				Intent intent = new Intent(getActivity(), MainActivity.class);
				// CLEAR_TOP brings back an existing MainActivity and closes the activities above
				// it. The menu and submenu extras, both 1, tell it which section to open.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(Util.getIntentName("menu"), 1);
				intent.putExtra(Util.getIntentName("submenu"), 1);
				startActivity(intent);
				finish();
			} else {
				error = error.equals("") ? getString(R.string.text_create_event_failed) : error;
				showInfo(error);
			}
		}
	}
	
	public class DownloadTask extends AsyncTask<URL, Integer, Long> { 
		String error = "";
		
		@Override
		protected void onCancelled() {
			mIsLoading = false;
			doneLoading(true);
		}
	    
		@Override
	    protected void onPreExecute() {
			mIsLoading = true;
			showLoading();
		}

		@Override
		protected Long doInBackground(URL... urls) {
			try {
				UserConnection connection = new UserConnection();
				User u = getUserInfo();
				// The fetched list replaces mUserList outright. A null result is treated later as
				// having no friends.
				mUserList = connection.getZapFriend(u.id, u.appId, u.token, mEventId);
				return Long.valueOf(1);
			} catch( SniffException e ) {
				e.printStackTrace();
				error = e.getError();
			} catch( Exception e ) {
				e.printStackTrace();
			}
			return Long.valueOf(0);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Long result) {
	    	mIsLoading = false;
	    	doneLoading();
			// A success with a list shows it. A success with a null list shows the no-friends
			// text. A failure shows the server error, or the generic download failure when that
			// error is empty.
			if( result == Long.valueOf(1) && mUserList != null ) {
				updateList();
			} else if( result == Long.valueOf(1) && mUserList == null ) {
				showEmpty(getString(R.string.text_no_friends));
			} else {
				error = error.equals("") ? getString(R.string.text_download_failed) : error;
				showEmpty(error);
			}
		}
	}

}
