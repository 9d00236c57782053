/*
 * Shows the user's blocked friends and lets them block someone new or unblock a listed one. Four
 * AsyncTasks talk to UserConnection with the logged-in user's id, app id and token. DownloadTask
 * fills mFriendList and rebuilds the list adapter, and a successful block or unblock runs loadData
 * again so the list is refetched. Typing in the search box runs SearchTask, whose results replace
 * the suggestion list. Picking a suggestion stores its id in mFriendId for the add button. All
 * tasks set the shared mIsLoading flag, and SearchTask will not start while it is true.
 */
package com.dorretra.android.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

import com.dorretra.android.R;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.model.User;
import com.dorretra.android.ui.adapter.FriendListAdapter;
import com.dorretra.android.ui.adapter.FriendSearchListAdapter;
import com.dorretra.android.util.Debug;

import java.net.URL;
import java.util.ArrayList;

public class BlockListActivity extends BaseListActivity {
	
	/**
	 * Blocked users from the last download, assigned on DownloadTask's background thread and read
	 * by position in confirmUnblock; it is null when the server returned no list.
	 */
	private ArrayList<User> mFriendList;
	private FriendSearchListAdapter mSearchAdapter;
	/**
	 * Suggestions behind the search box; onItemClick indexes it with the dropdown position, so it
	 * must be the same list the current adapter was built from.
	 */
	private ArrayList<User> mSearchFriendList = new ArrayList<User>();
	private FriendListAdapter mAdapter;
	private AutoCompleteTextView mSearchEt;
	private ProgressBar mLoadingPb;
	
	/**
	 * Id of the picked suggestion, or "" when none is picked, in which case the add button shows a
	 * warning instead of blocking; any edit to the text clears it.
	 */
	private String mFriendId = "";
	private String mKeyword = "";
	/**
	 * One-shot flag: set just before text is written into the box from code, and reset by the next
	 * onTextChanged call.
	 */
	private boolean mDontSearch = false;
	
	private DownloadTask mDownloadTask;
	private BlockTask mBlockTask;
	private UnBlockTask mUnBlockTask;
	private SearchTask mSearchTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_block_list);
		setupSubActivity(getString(R.string.text_block_list), R.drawable.ic_ab_block);
		setAppWallpaper();
		
		prepareView();
		
		enableAutoLoadMore();

		mSearchEt = (AutoCompleteTextView) findViewById(R.id.et_search);
		mLoadingPb = (ProgressBar) findViewById(R.id.pb_loading);
		
		// The suggestion list starts with one fixed entry so the adapter has data; the first
		// successful search replaces the whole list.
		User user = new User();
		user.id = "1";
		user.name = "Dummy";
		user.photo = "";
		mSearchFriendList.add(user);
		
		mSearchAdapter = new FriendSearchListAdapter(this, mSearchFriendList);
		mSearchEt.setAdapter(mSearchAdapter);
		// The dropdown filters from one typed character, but a server search needs at least three,
		// so short input only filters existing suggestions.
		mSearchEt.setThreshold(1);
		
		mSearchEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Text set programmatically after picking a suggestion should not trigger a search
				if(mDontSearch) {
					mDontSearch = false;
					return;
				}
				
				// The picked id is cleared before any check below, so editing the text drops an
				// earlier pick even when no search follows.
				mFriendId = "";
				mKeyword = s.toString().trim();
				Debug.i("Keyword: " + mKeyword);
				if(mSearchEt.isPerformingCompletion()) return;
				// The keyword is trimmed first, so "abc" starts a search while " ab " (trimmed to
				// "ab") does not.
				if(mKeyword.length() < 3) return;
				// mIsLoading is shared with the download, block and unblock tasks, so no search
				// starts while any of them is running.
				if(mIsLoading) return;
				
				mSearchTask = new SearchTask();
				mSearchTask.execute();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		mSearchEt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				User user = mSearchFriendList.get(position);
				mFriendId = user.id;
				
				// setText calls onTextChanged while it runs; without this flag that callback would
				// reset the mFriendId just assigned to "" and start a search for the name.
				mDontSearch = true;
				mSearchEt.setText(user.name);
			}
		});
		
		findViewById(R.id.iv_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mFriendId.equals("")) {
					showToast(getString(R.string.text_search_friend_warn));
				} else {
					// The task reads mFriendId when it runs in the background, not when the button
					// is pressed.
					mBlockTask = new BlockTask();
					mBlockTask.execute();
				}
				
			}
		});
		
		mSearchEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				hideKeyboard();
			}
		});
		
		loadData();
	}
	
	public void hideKeyboard() {
	    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
	}
	
	@Override
	public void onPause() {
		// Only the download and unblock tasks are cancelled here, and only while mIsLoading is
		// true.
		if (mIsLoading && mDownloadTask != null) {
			mDownloadTask.cancel(true);
		}
		if (mIsLoading && mUnBlockTask != null) {
			mUnBlockTask.cancel(true);
		}
		super.onPause();
	}
	
	@Override
	public void loadData() {
		mDownloadTask = new DownloadTask();
		mDownloadTask.execute();
	}
	
	@Override
	public void onListItemClick(int pos) {
		confirmUnblock(pos);
	}
	
	private void updateSearchList() {
		mFriendId = "";
		// A new adapter is built because mSearchFriendList now points to a different list object.
		// mFriendId is cleared so a pick from the old suggestions is not used.
		mSearchAdapter = new FriendSearchListAdapter(this, mSearchFriendList);
		mSearchEt.setAdapter(mSearchAdapter);
		mSearchAdapter.notifyDataSetChanged();
	}
	
	private void updateList() {
		showList();
		mAdapter = new FriendListAdapter(getActivity());
		mAdapter.setData(mFriendList);
		// The "block" type is passed to the shared friend adapter for this screen's rows.
		mAdapter.setType("block");
		mListView.setAdapter(mAdapter);
	}
	
	public void confirmUnblock(final int position) {
		ConfirmDialog dialog = new ConfirmDialog(getActivity(), getString(R.string.text_confirm_unblock));
        dialog.setListener(new ConfirmDialog.OnOkClickListener() {
			@Override
			public void onClick() {
				// The friend's id is looked up by position when OK is tapped, from whatever
				// mFriendList holds at that moment.
				mUnBlockTask = new UnBlockTask(mFriendList.get(position).id);
		        mUnBlockTask.execute();
			}
        });
        dialog.show();
	}
	
	public class SearchTask extends AsyncTask<URL, Integer, Long> {
		String error = "";
		ArrayList<User> found;

		@Override
		protected void onCancelled() {
			mIsLoading = false;
			mLoadingPb.setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute() {
			mIsLoading = true;
			mLoadingPb.setVisibility(View.VISIBLE);
		}

		@Override
		protected Long doInBackground(URL... urls) {
			long result = 0;
			try {
				UserConnection uc = new UserConnection();
				User user = getUserInfo();
				// Kept in the task until onPostExecute, so the suggestions shown keep their list; a
				// null result means no match.
				found = uc.searchUser(user.id, user.appId, user.token, mKeyword);
				result = 1;
			} catch (SniffException e) {
				error = e.getError();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onProgressUpdate(Integer... progress) {

		}

		protected void onPostExecute(Long result) {
			mIsLoading = false;
			mLoadingPb.setVisibility(View.GONE);
			
			// Result 1 means the request finished: a non-null list becomes the new suggestions,
			// and null shows "not found". Result 0 shows the server's error text, or a generic
			// message when there is none.
			if (result == 1 && found != null) {
				mSearchFriendList = found;
				updateSearchList();
			} else if(result == 1 && found == null) {
				showToast(getString(R.string.text_friend_not_found));
			} else {
				showToast(error.equals("") ? getString(R.string.text_download_failed) : error);
			}
		}
	}
	
	public class UnBlockTask extends AsyncTask<URL, Integer, Long> {
		ProgressDialog progressDialog;
		String friendId;
		String error = "";
		
		public UnBlockTask(String fid) {
			friendId = fid;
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
			long result = 0;
			try {
				UserConnection uc = new UserConnection();
				User user = getUserInfo();
				// Same server call as BlockTask, with "1" instead of "-2" as the last argument.
				uc.block(user.id, user.appId, user.token, friendId, "1");
				result = 1;
			} catch (SniffException e) {
				error = e.getError();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Long result) {
			doneLoading();
			progressDialog.dismiss();

			if (result == 1) {
				showToast(getString(R.string.text_unblock_success));
				// Success fetches the blocked list again instead of editing mFriendList locally.
				loadData();
			} else {
				showInfo(error.equals("") ? getString(R.string.text_unblock_failed) : error);
			}
		}
	}
	
	public class BlockTask extends AsyncTask<URL, Integer, Long> {
		ProgressDialog progressDialog;
		String friendId;
		String error = "";
		
		public BlockTask() {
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
			long result = 0;
			try {
				UserConnection uc = new UserConnection();
				User user = getUserInfo();
				// Fails with the server's error if the field was cleared after the button check,
				// for example by a new search finishing first.
				uc.block(user.id, user.appId, user.token, mFriendId, "-2");
				result = 1;
			} catch (SniffException e) {
				error = e.getError();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Long result) {
			doneLoading();
			progressDialog.dismiss();

			if (result == 1) {
				showToast(getString(R.string.text_block_success));
				loadData();
			} else {
				showInfo(error.equals("") ? getString(R.string.text_block_failed) : error);
			}
		}
	}
	
	public class DownloadTask extends AsyncTask<URL, Integer, Long> {
		String error = "";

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
				UserConnection uc = new UserConnection();
				User user = getUserInfo();
				// The "blocked_list" argument selects which friend list the server returns.
				mFriendList = uc.getFriendList(user.id, user.appId, user.token, "blocked_list");
				result = 1;
			} catch (SniffException e) {
				error = e.getError();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onProgressUpdate(Integer... progress) {

		}

		protected void onPostExecute(Long result) {
			doneLoading();
			
			// Null with result 1 shows the "no blocked friends" empty state; a failed request
			// shows the error in the empty view instead.
			if (result == 1 && mFriendList != null) {
				updateList();
			} else if(result == 1 && mFriendList == null) {
				showClearEmpty(getString(R.string.text_no_blocked_friends));
			} else {
				showEmpty(error.equals("") ? getString(R.string.text_download_failed) : error);
			}
		}
	}
}
