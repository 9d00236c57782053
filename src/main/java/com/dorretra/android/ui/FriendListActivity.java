/*
 * Friend-management screen. It has two tabs, the friend list and pending requests, shown in a
 * non-swipeable pager that TabAdapter keeps in sync with the TabHost. It also has an autocomplete
 * box for finding users to add. Typing at least three characters starts SearchTask, which replaces
 * mFriendList and rebuilds the suggestion adapter. Picking a suggestion stores its id in
 * mFriendId, and the add button sends a RequestTask for that id. Both tasks share mIsLoading,
 * which blocks overlapping searches and lets onPause cancel running work. The options menu opens
 * BlockListActivity.
 */
package com.dorretra.android.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;

import com.dorretra.android.R;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.model.User;
import com.dorretra.android.ui.adapter.FriendSearchListAdapter;
import com.dorretra.android.ui.adapter.TabAdapter;
import com.dorretra.android.ui.fragment.FriendListFragment;
import com.dorretra.android.ui.fragment.FriendPendingListFragment;
import com.dorretra.android.util.Debug;
import com.dorretra.android.widget.NonSwipeableViewPager;
import com.dorretra.android.widget.TabItemLayout;

import java.net.URL;
import java.util.ArrayList;

public class FriendListActivity extends BaseActivity {

	private NonSwipeableViewPager mViewPager;
	
	private TabAdapter mAdapter;
	
	private ArrayList<User> mFriendList = new ArrayList<User>();
	
	private FriendSearchListAdapter mSearchAdapter;
	
	private AutoCompleteTextView mSearchEt;
	
	/**
	 * An empty value means no suggestion is selected. It is cleared on each typed change and on
	 * each new result set, so the add button only works after a pick from the current list.
	 */
	private String mFriendId = "";
	
	private String mKeyword = "";
	
	private ProgressBar mLoadingPb;
	
	private boolean mIsLoading = false;
	
	/**
	 * This one-shot flag is set when a suggestion is chosen, so the text change caused by
	 * setText(user.name) neither clears mFriendId nor starts a search.
	 */
	private boolean mDontSearch = false;
	
	private SearchTask mSearchTask;
	
	private RequestTask mRequestTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_list);
		setupSubActivity(getString(R.string.text_friend_list), R.drawable.ic_ab_friends);
		setAppWallpaper();
		
		mSearchEt = (AutoCompleteTextView) findViewById(R.id.et_search);
		mLoadingPb = (ProgressBar) findViewById(R.id.pb_loading);
		
		mViewPager = (NonSwipeableViewPager) findViewById(R.id.pager_tab);
		
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);  
		tabHost.setup();
		
		tabHost.getTabWidget().setDividerDrawable(null);
		tabHost.getTabWidget().setStripEnabled(false);
		
		// setShowDividers exists only from API level 11, hence the version check.
		if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
            tabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        } 
		
		mAdapter = new TabAdapter(getActivity(), tabHost, mViewPager);

		// The tab order fixes page positions: refreshFriendList expects FriendListFragment at
		// position 0.
		mAdapter.addTab(tabHost.newTabSpec("main").setIndicator(
				new TabItemLayout(getActivity(), getString(R.string.text_friend_list), R.layout.item_tab_menu2, R.drawable.bg_tab_grey_left)),
				FriendListFragment.class, null);
		mAdapter.addTab(tabHost.newTabSpec("pending").setIndicator(
				new TabItemLayout(getActivity(), getString(R.string.text_pending_request), R.layout.item_tab_menu2, R.drawable.bg_tab_grey_right)),
				FriendPendingListFragment.class, null);
		// An offscreen limit of 2 keeps both tab pages loaded instead of destroying the hidden
		// one.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setCurrentItem(0, true);
		
		User dummy = new User();
		dummy.id = "1";
		dummy.name = "Dummy";
		dummy.photo = "";
		mFriendList.add(dummy);
		
		mSearchAdapter = new FriendSearchListAdapter(this, mFriendList);
		mSearchEt.setAdapter(mSearchAdapter);
		// A threshold of 1 makes the dropdown filter from the first character, while a server
		// search starts only at three.
		mSearchEt.setThreshold(1);
		
		mSearchEt.addTextChangedListener(new TextWatcher(){

			public void afterTextChanged(Editable editable) {
				
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// skip the search once after a suggestion has been picked
				if(!mDontSearch){
					mFriendId = "";
					
					mKeyword = s.toString().trim();
					
					Debug.i("Keyword: "+mKeyword);
					
					// Changes made by the dropdown's own completion are skipped. For example,
					// typing "jo" does nothing, while "joh" starts a search unless a task is
					// already running.
					if(!mSearchEt.isPerformingCompletion()){
						if(mKeyword.length() >= 3 && !mIsLoading){
							mSearchTask = new SearchTask();
							mSearchTask.execute();
						}
					}
				}
				else{
					// The flag is consumed by the single text change that follows a pick, so the
					// next keystroke searches as usual.
					mDontSearch = false;
				}
			}
			
		});
		
		mSearchEt.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The chosen user's id is kept for RequestTask; the visible text becomes the
				// user's name.
				User user = mFriendList.get(position);
				mFriendId = user.id;
				mDontSearch = true;
				mSearchEt.setText(user.name);
			}
			
		});
		
		findViewById(R.id.iv_add).setOnClickListener(new View.OnClickListener(){

			public void onClick(View view) {
				// Without a picked suggestion, only a warning toast is shown.
				if(mFriendId.equals("")){
					showToast(getString(R.string.text_search_friend_warn));
				}
				else{
					mRequestTask = new RequestTask();
					mRequestTask.execute();
				}
			}
			
		});
		
		mSearchEt.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					hideKeyboard();
				}
			}
			
		});
		
		// The keyboard stays hidden when the screen opens until the user focuses the search box.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	public void hideKeyboard() {
	    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
	}
	
	@Override
	public void onPause(){
		if(mIsLoading && mSearchTask != null){
			mSearchTask.cancel(true);
		}
		// Both tasks share one flag, so both are checked; cancelling a task that has already
		// finished has no effect.
		if(mIsLoading && mRequestTask != null){
			mRequestTask.cancel(true);
		}
		super.onPause();
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is cleared before inflating, so repeated prepare calls don't add the block item
    	// twice.
    	menu.clear();  
    	getMenuInflater().inflate(R.menu.menu_block, menu);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_block:
            	startActivity(new Intent(getActivity(), BlockListActivity.class));
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * This asks the friend-list tab to reload; the fragment is null while it has not been created
     * yet, and then nothing happens.
     */
    public void refreshFriendList(){
		// refresh list
		FriendListFragment fragment = (FriendListFragment) mAdapter.getRegisteredFragment(0);
		if(fragment != null){
			Debug.i("Frag not null");
			fragment.loadData();
		}
    }
    
    /**
     * SearchTask replaces the mFriendList reference, so a new adapter is needed. mFriendId is
     * cleared because the old pick may not be in the new results.
     */
    private void updateList(){
    	mFriendId = "";
    	mSearchAdapter = new FriendSearchListAdapter(this, mFriendList);
    	mSearchEt.setAdapter(mSearchAdapter);
    	mSearchAdapter.notifyDataSetChanged();
    }
    
    public class SearchTask extends AsyncTask<URL, Integer, Long> {
		
		String error = "";
		
		ArrayList<User> found;
		
		@Override
		protected void onCancelled(){
			mIsLoading = false;
			mLoadingPb.setVisibility(View.GONE);
		}
		
		@Override
		protected void onPreExecute(){
			mIsLoading = true;
			mLoadingPb.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Long doInBackground(URL... urls) {
			long result = 0;
			try{
				UserConnection conn = new UserConnection();
				User user = getUserInfo();
				// mKeyword is read when the background work runs, so text typed after the task
				// started can be what is searched. The result replaces mFriendList only in
				// onPostExecute, together with the suggestions.
				found = conn.searchUser(user.id, user.appId, user.token, mKeyword);
				result = 1;
			}
			catch(SniffException e){
				error = e.getError();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
			return result;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Long result) {
			mIsLoading = false;
			mLoadingPb.setVisibility(View.GONE);
			
			// There are three outcomes: a list refreshes the suggestions, a null list with result
			// 1 means no user was found, and result 0 shows the error or the download-failed text.
			if(result == 1 && found != null){
				mFriendList = found;
				updateList();
			}
			else if(result == 1 && found == null){
				showToast(getString(R.string.text_friend_not_found));
			}
			else{
				error = (error.equals("")) ? getString(R.string.text_download_failed) : error;
				showToast(error);
			}
		}
	}
    
	public class RequestTask extends AsyncTask<URL, Integer, Long> {
		
		String error = "";
		
		ProgressDialog progressDialog;
		
		/**
		 * The dialog is built here on the UI thread, from the add button's click, and shown in
		 * onPreExecute.
		 */
		public RequestTask(){
			//content is displayed in onPreExecute()
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.text_sending_request));
		}
		
		@Override
		protected void onCancelled(){
			mIsLoading = false;
			progressDialog.dismiss();
		}
		
		@Override
		protected void onPreExecute(){
			mIsLoading = true;
			progressDialog.show();
		}
		
		@Override
		protected Long doInBackground(URL... urls) {
			long result = 0;
			try{
				UserConnection conn = new UserConnection();
				User user = getUserInfo();
				// The request carries the signed-in user's credentials and the id picked from the
				// suggestions.
				conn.requestFriend(user.id, user.appId, user.token, mFriendId);
				result = 1;
			}
			catch(SniffException e){
				error = e.getError();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
			return result;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Long result) {
			mIsLoading = false;
			progressDialog.dismiss();
			
			if(result == 1){
				// Clearing the text fires onTextChanged, which resets mFriendId, so the same
				// request isn't sent again without a new pick.
				mSearchEt.setText("");
				showToast(getString(R.string.text_request_sent));
			}
			else{
				// The request-failed string is used when no server message was captured.
				showToast((error.equals("")) ? getString(R.string.text_request_faield) : error);
			}
		}
	}
}
