/*
 * Home screen that downloads the user's notifications into a list and, alongside that, refreshes
 * the stored profile. onCreate builds the layout and side menu, starts NotifTask through loadData,
 * wires the two shortcut buttons, routes any menu request carried by the launching intent, then
 * runs UpdateTaskProfile behind a non-cancelable progress dialog. NotifTask fetches on a
 * background thread into mNotificationList, and its onPostExecute picks one of four outcomes:
 * expired token, filled list, empty message or error message. Tapping a row opens the event or
 * poll detail screen chosen by the notification type.
 */
package com.dorretra.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.dorretra.android.R;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.http.exception.TokenInvalidException;
import com.dorretra.android.model.Notification;
import com.dorretra.android.model.User;
import com.dorretra.android.ui.adapter.NotificationListAdapter;
import com.dorretra.android.util.Util;

import java.net.URL;
import java.util.ArrayList;

public class MainActivity extends BaseListActivity implements View.OnClickListener {
	
	private NotifTask mNotifTask;

	private ArrayList<Notification> mNotificationList;
	private NotificationListAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		setupHomeActivity(getString(R.string.app_name), R.drawable.ic_ab_home);
		setupSideMenu();
		setAppMainWallpaper();
		prepareView();
		loadData();
		
		// Setup buttons
		findViewById(R.id.btn_zap).setOnClickListener(this);
		findViewById(R.id.btn_eventpoll).setOnClickListener(this);
		
		// Open the menu requested by the intent, if any
		handleIntent(getIntent());
		
		// The profile refresh runs at the same time as the notification download; its dialog
		// blocks the screen until getMyProfile returns or fails.
		new UpdateTaskProfile().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_search, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		// Only the notification task is cancelled, and only while mIsLoading is set; cancel(true)
		// interrupts the background thread and sends completion to onCancelled instead of
		// onPostExecute.
		if (mIsLoading && mNotifTask != null) { mNotifTask.cancel(true); }
		super.onPause();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		handleIntent(intent);
	}
	
	@Override
	public void onBackPressed() {
		// Back at side-menu position 0 asks to confirm exit; from any other position it returns
		// home instead of leaving.
		if (mSideMenuPos == 0) {
			confirmExit();
		} else {
			goBackHome();
		}
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_zap) {
			// Both buttons open their section at submenu position 0, the same value handleIntent
			// gets when the submenu extra is absent.
			onZapMenuClick(0);
		} else if (view.getId() == R.id.btn_eventpoll) {
			onEventMenuClick(0);
		}
	}
	
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Posting to the menu list defers the check until after layout, so showTutorialScreen
        // reads real row heights rather than zeros.
        mMenuLv.post(new Runnable() {
			@Override
			public void run() {
		        // Show tutorial screen for first login
				if (isFirstLogin()) { 
					showTutorialScreen();
					// Clearing the flag after the first display makes isFirstLogin, which defaults
					// to true when the key is missing, return false on every later launch.
					mSharedPref.edit().putBoolean("first_login", false).apply();					
				}
			}
        });
    }

	@Override
	public void loadData() {
		mNotifTask = new NotifTask();
		mNotifTask.execute();
	}

	@Override
	public void onListItemClick(int position) {
		// The position indexes mNotificationList directly, so it relies on the adapter having been
		// built from that same list in updateList; types other than zap and poll do nothing.
		Notification notification = mNotificationList.get(position);
		if (notification.type.equals("zap")) {
			Intent intent = new Intent(getActivity(), EventDetailActivity.class);
			intent.putExtra(Util.getIntentName("eventid"), notification.eventId);				
			startActivity(intent);
		} else if (notification.type.equals("poll")) {
			Intent intent = new Intent(this, EventPollDetailActivity.class);
			intent.putExtra(Util.getIntentName("eventid"), notification.eventId);
			intent.putExtra(Util.getIntentName("type"), "private");				
			startActivity(intent);
		}
	}
	
	private void handleIntent(Intent intent) {
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// getInt returns 0 for a missing key, so an intent without these extras matches
				// neither branch; menu 1 opens the zap section, and menu 2 opens the event section
				// and also passes along all the extras.
				int menuPos = extras.getInt(Util.getIntentName("menu"));
				int submenuPos = extras.getInt(Util.getIntentName("submenu"));
				if (menuPos == 1) {
					onZapMenuClick(submenuPos);
				} else if (menuPos == 2) {
					onEventMenuClick(submenuPos, extras);
				}
			}
		}
	}
	
	/** Helpers **/
	private boolean isFirstLogin() {
		return mSharedPref.getBoolean("first_login", true);
	}

	public void showTutorialScreen() {
		mDrawerLayout.openDrawer(Gravity.LEFT);
		Intent intent = new Intent(this, TutorialActivity.class);
		int[] drawables = new int[] {
				R.drawable.tt1, R.drawable.tt2, R.drawable.tt3, R.drawable.tt4
		};
		// One height per side-menu row, in row order, is sent along with the four tutorial images.
		int[] heights = new int[mMenuLv.getChildCount()];
		for (int i = 0; i < mMenuLv.getChildCount(); i++) {
			heights[i] = mMenuLv.getChildAt(i).getHeight();
		}
		intent.putExtra("drawable", drawables);
		intent.putExtra("height", heights);
		startActivity(intent);	
	}

	/** Screen Update **/
	private void updateList() {
		showList();
		// A fresh adapter replaces any earlier one on each call, so the list shows the latest
		// download.
		mAdapter = new NotificationListAdapter(getActivity());
		mAdapter.setData(mNotificationList);
		mListView.setAdapter(mAdapter);
	}

	/** Asynctasks **/
	public class UpdateTaskProfile extends AsyncTask<URL, Integer, Long> {
		ProgressDialog progressDialog;
		String error = "";

		public UpdateTaskProfile() {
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
				UserConnection conn = new UserConnection();
				User requester = getUserInfo();
				// The requester's own id, app id and token name both the caller and the profile to
				// fetch; saveUser runs only if getMyProfile returns without throwing.
				User user = conn.getMyProfile(MainActivity.this, requester, requester.id, requester.appId, requester.token);
				result = 1;
				saveUser(user);
			} catch (SniffException e) {
				error = e.getError();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) { }

		@Override
		protected void onPostExecute(Long result) {
			mIsLoading = false;
			progressDialog.dismiss();
		}
	}
	
	public class NotifTask extends AsyncTask<URL, Integer, Long> {
		String error = "";
		boolean tokenInvalid = false;
		
		@Override
		protected void onCancelled() {
			// The cancellation path uses doneLoading(true), while onPostExecute calls the form
			// without an argument.
			doneLoading(true);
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
				// The list field is written on the background thread and read in onPostExecute; a
				// null return with no exception counts as success with nothing to show.
				mNotificationList = conn.getNotification(user.id, user.appId, user.token);
				result = 1;
			} catch (TokenInvalidException e) {
				tokenInvalid = true;
			} catch (SniffException e) {
				e.printStackTrace();
				error = e.getError();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {	}

		@Override
		protected void onPostExecute(Long result) {
			doneLoading();
			// Token expiry is checked first because result stays 0 in that case and would
			// otherwise fall into the error branch. Example: a SniffException with text shows that
			// text, while any other failure shows text_download_failed.
			if (tokenInvalid) {
				tokenInvalid();
			} else if (result == 1 && mNotificationList != null) {
				updateList();
			} else if (result == 1 && mNotificationList == null) {
				showEmpty(getString(R.string.text_no_notif));
			} else {
				error = error.equals("") ? getString(R.string.text_download_failed) : error;
				showEmpty(error);
			}
		}
	}

	private View getViewByPosition(int pos, ListView listView) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition ) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

}
