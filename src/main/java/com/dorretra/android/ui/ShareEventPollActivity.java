/*
 * Shows a window covering the bottom 60% of the screen with two tabs that cannot be swiped, for
 * picking recipients from the phone book or from the service's users. The proceed button checks
 * which tab is current and reads the selected entries from that tab's fragment through the
 * adapter. From the phone book tab it opens an SMS app addressed to every selected number with an
 * invite text. From the users tab it runs ShareTask, which shares the event through
 * EventPollConnection. Event id and code come from the launch extras, and onPause cancels a share
 * still in progress.
 */
package com.dorretra.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.dorretra.android.R;
import com.dorretra.android.http.EventPollConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.model.User;
import com.dorretra.android.ui.adapter.TabAdapter;
import com.dorretra.android.ui.fragment.ShareContactListFragment;
import com.dorretra.android.ui.fragment.ShareFriendListFragment;
import com.dorretra.android.util.Util;
import com.dorretra.android.widget.NonSwipeableViewPager;
import com.dorretra.android.widget.TabItemLayout;

import java.net.URL;

public class ShareEventPollActivity extends BaseActivity {
	private NonSwipeableViewPager mViewPager;
	private TabAdapter mAdapter;
	private ShareTask mShareTask;
	private boolean mIsLoading = false;
	private String mEventId, mEventCode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_event);
		
		// On a restore, the saved bundle holds the launch extras copied in by onSaveInstanceState,
		// so both paths read the same keys.
		Bundle extras = (savedInstanceState == null)?getIntent().getExtras():savedInstanceState;
		mEventId = extras.getString(Util.getIntentName("eventid"));
		mEventCode = extras.getString(Util.getIntentName("eventcode"));
		
		DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Example: on a display 1920 pixels tall the window becomes round(0.6 × 1920) = 1152
        // pixels high, full width, anchored to the bottom.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, (int)Math.round(0.6*dm.heightPixels));
        getWindow().setGravity(Gravity.BOTTOM);
		
		mViewPager = (NonSwipeableViewPager) findViewById(R.id.pager_tab);
		TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
        tabHost.setup();
        tabHost.getTabWidget().setDividerDrawable(null);
		tabHost.getTabWidget().setStripEnabled(false);
		// setShowDividers exists only from Honeycomb on, hence the version check before removing
		// the dividers.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB)
			tabHost.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_NONE);
        
        mAdapter = new TabAdapter(getActivity(), tabHost, mViewPager);
        // Tab order matters: position 0 is the contact list and position 1 the user list, and the
        // proceed button relies on this when it casts the registered fragments.
        mAdapter.addTab(tabHost.newTabSpec("pbook").setIndicator(new TabItemLayout(getActivity(), getString(R.string.text_phone_book),R.layout.item_tab_menu3,R.drawable.bg_tab_brown_left)), ShareContactListFragment.class, null);
        mAdapter.addTab(tabHost.newTabSpec("sniff").setIndicator(new TabItemLayout(getActivity(), getString(R.string.text_sniff_users),R.layout.item_tab_menu3,R.drawable.bg_tab_brown_right)), ShareFriendListFragment.class, null);
        
        // A limit of 2 keeps both pages created, so neither tab's fragment and its selection is
        // destroyed while the other tab is shown.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setCurrentItem(0, true);
        
		findViewById(R.id.btn_proceed).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Page 0 sends SMS invites to phone numbers; any other page shares through the
				// server.
				if(mViewPager.getCurrentItem() == 0) {
					ShareContactListFragment frag = (ShareContactListFragment)mAdapter.getRegisteredFragment(0);
					String[] recipients = frag.getSelectedUsers();	
					sendSmsInvite(recipients);
				}
				else {
					ShareFriendListFragment frag = (ShareFriendListFragment)mAdapter.getRegisteredFragment(1);
					String[] friends = frag.getSelectedUsers();
					shareEvent(friends);
				}
			}
		});
		findViewById(R.id.iv_gift).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),AdvertActivity.class));
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The superclass keeps the view state; besides it, only the launch extras are saved.
		savedInstanceState.putAll(getIntent().getExtras());
	}
	
	@Override
    public void onPause() {
		if(mIsLoading && mShareTask != null)
			mShareTask.cancel(true);
    	super.onPause();
    }
	
	private void sendSmsInvite(String[] users) {
    	// An empty selection only shows a toast; nothing is sent.
    	if(users.length == 0) {
    		showToast(getString(R.string.text_select_user));
    	}
    	else {
    		// Joins the numbers with commas into one smsto URI; for example {"111","222"} gives
    		// "smsto:111,222".
    		StringBuilder sb = new StringBuilder();
    		for(int i = 0; i < users.length; i++){
    		    sb.append(users[i]);
    		    if(i != users.length - 1){
    		        sb.append(",");
    		     }
    		}
    		
    		// When the event code is the literal text "null", the event id goes into the message
    		// instead.
    		String code = (!mEventCode.equals("null"))? mEventCode : mEventId; 
    		String message = "Download Sniff and check out all the happening events that your circles of friends are joining!\n" +
    				"https://goo.gl/PFMt1s" + " Event ID: " + code;
    		
    		// ACTION_SENDTO with an smsto URI opens an SMS app with the recipients filled in; the
    		// text travels in the sms_body extra, and the user still sends it.
    		Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + sb.toString()));
    		smsIntent.putExtra("sms_body", message);
    		startActivity(smsIntent);
    	}
    }
	
	private void shareEvent(String[] users) {
		if(users.length == 0) {
    		showToast(getString(R.string.text_select_user));
    	}
    	else {
    		// A new task is made for each share, as an AsyncTask can run only once.
    		mShareTask = new ShareTask(users);
    		mShareTask.execute();
    	}
	}

	/**
	 * Shares the event with the chosen users off the main thread. A result of 1 means success and
	 * 0 any failure; error holds the server message when a SniffException carried one.
	 */
	public class ShareTask extends AsyncTask<URL, Integer, Long> {
		String[] friends;
		ProgressDialog progressDialog;
		String error = "";
		
		public ShareTask(String[] friends) {
			this.friends = friends;
			progressDialog = new ProgressDialog(getActivity());
	        progressDialog.setMessage(getString(R.string.text_sending));
	        progressDialog.setCancelable(false);
		}
	    
	    @Override
	    protected void onCancelled(){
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
	    		EventPollConnection conn = new EventPollConnection();
	    		// The signed-in user's id, app id and token go with the event id and friend list
	    		// in the share request.
	    		User user = getUserInfo();
	    		conn.share(user.id, user.appId,user.token, mEventId, friends);
	    		result = 1; 
	    	}
	    	catch(SniffException e) {
	    		e.printStackTrace();
	    		error = e.getError();
	    	}
	    	catch(Exception e) {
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
	        // On success the user is told and the screen goes back; otherwise the server message
	        // is shown, or a generic failure string if there is none.
	        if (result == 1) {
	        	showToast(getString(R.string.text_event_shared));
	        	back();
	        }
	        else {
                error = (error.equals(""))?getString(R.string.text_event_share_failed):error;
                showInfo(error);
	        }
	    }
	}
}
