/*
 * Base screen for paged, expandable lists, leaving loadData, onListItemClick and onActionClick for
 * subclasses. prepareView wires a footer with a load button, a blocking progress dialog and a
 * LoadingLayout with retry and empty-action callbacks. Subclasses call showLoading before a
 * request and doneLoading after it, which keep mIsLoading, mLoadMore and mLoadingPaused consistent
 * and choose which indicator to show or hide. A load running at onPause is marked paused, and
 * onResume calls loadData again. Once enableAutoLoadMore is called, stopping a scroll on the last
 * row while the footer shows triggers loadMore.
 */
package com.dorretra.android.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.dorretra.android.R;
import com.dorretra.android.widget.FooterView;
import com.dorretra.android.widget.LoadingLayout;

public class BaseExpandableListActivity extends BaseActivity implements AbsListView.OnScrollListener {

    protected ExpandableListView mListView;
    protected FooterView mFooterView;
    protected ProgressDialog mProgressDlg;
    protected LoadingLayout mLoadingView;
    /**
     * One-based page index; the retry handler resets it to 1.
     */
    protected int mPage = 1;
    protected int mListSize = 0;
    /**
     * mIsLoading marks a request in flight and blocks automatic load-more; mLoadMore makes
     * showLoading and doneLoading use the footer spinner instead of the dialog; mLoadingPaused
     * records a request that onPause interrupted.
     */
    protected boolean mIsLoading = false;
    protected boolean mLoadMore = false;
    protected boolean mLoadingPaused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_expandable);
        // prepareView must run after setContentView because it looks up views in that layout.
        prepareView();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // True only when scrolling has stopped with the last row visible; e.g. with 20 items a
        // last visible position of 19 satisfies 19 >= 19.
        if (mListView.getLastVisiblePosition() >= mListView.getCount() -1
                                    && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

            // Skipped while a request runs, and once showFooterView(false) has hidden the footer.
            if (!mIsLoading && mFooterView.isShowing()) {
                loadMore();
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Reloads only a request that onPause interrupted, not on every resume.
        if (!mIsLoading && mLoadingPaused) {
            loadData();
        }
    }

    @Override
    public void onPause() {

        // Clearing mIsLoading lets the onResume check pass; if the old request still calls
        // doneLoading() before then, mLoadingPaused is reset to false and no reload happens.
        if (mIsLoading) {
            mLoadingPaused = true;
            mIsLoading = false;
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // mProgressDlg is created in prepareView, so this depends on onCreate having run
        // prepareView.
        mProgressDlg.dismiss();
        super.onDestroy();
    }

    protected void enableAutoLoadMore() {
        mListView.setOnScrollListener(this);
    }

    protected void prepareView() {

        mLoadingView = (LoadingLayout) findViewById(R.id.layout_loading);
        mListView = (ExpandableListView) findViewById(R.id.lv_data);

        mFooterView = new FooterView(getActivity(), mListView, false);
        mProgressDlg = new ProgressDialog(getActivity());
        mProgressDlg.setMessage(getString(R.string.text_loading));
        mProgressDlg.setCancelable(false);

        mFooterView.setOnLoadClickListener(new FooterView.OnLoadClickListener() {

            @Override
            public void onLoadClick() {
                loadMore();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onListItemClick(position);
            }
        });

        mLoadingView.setListener(new LoadingLayout.LoadingLayoutListener() {
            @Override
            public void onRetryClick() {
                // Retry restarts from the first page.
                mPage = 1;
                loadData();
            }

            @Override
            public void onActionEmptyClick() {
                onActionClick();
            }
        });
    }

    protected void loadData() {

    }

    /**
     * Sets the flag that showLoading and doneLoading read; an override that skips super makes them
     * use the dialog instead of the footer spinner.
     */
    protected void loadMore() {
        mLoadMore = true;
    }

    protected void onListItemClick(int position) {

    }

    protected void onActionClick() {

    }

    /**
     * paused true keeps the request marked for reload at the next onResume; the no-argument form
     * passes false.
     */
    protected void doneLoading(boolean paused) {

        if (mLoadMore) {
            mFooterView.hideProgress();
        }

        if (mProgressDlg.isShowing()) {
            mProgressDlg.cancel();
        }

        mIsLoading = false;
        mLoadMore = false;
        mLoadingPaused = paused;
    }

    protected void doneLoading() {
        doneLoading(false);
    }

    protected void showLoading() {

        prepareLoading();

        // While the full-screen LoadingLayout is gone, load-more uses the footer spinner and any
        // other load uses the dialog; while it is visible, it shows the loading text itself.
        if (mLoadingView.getVisibility() == View.GONE) {
            if (mLoadMore) {
                mFooterView.showProgress();
            } else {
                mProgressDlg.show();
            }

        } else {
            mLoadingView.show(getString(R.string.text_loading));
        }
    }

    protected void prepareLoading() {
        mIsLoading = true;
        mLoadingPaused = false;
    }

    protected void showWarning(String message) {

        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

        // Only failures before showList hides the LoadingLayout turn into a retry screen; later
        // ones show just the toast.
        if (mLoadingView.getVisibility() == View.VISIBLE) {
            mLoadingView.hideAndRetry(message);
        }
    }

    /**
     * Unlike the two-argument overload, shows no toast and never offers the action button.
     */
    protected void showEmpty(String message) {

        if (mLoadingView.getVisibility() == View.VISIBLE) {
            mLoadingView.hideAndEmpty(message, false);
        }
    }

    /**
     * Forces the empty state even after the list was shown, by hiding the list and revealing the
     * LoadingLayout first.
     */
    protected void showClearEmpty(String message) {

        mListView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);

        mLoadingView.hideAndEmpty(message, false);
    }

    protected void showEmpty(String message, boolean showAction) {

        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

        if (mLoadingView.getVisibility() == View.VISIBLE) {
            mLoadingView.hideAndEmpty(message, showAction);
        }
    }

    protected void showList() {

        // The swap happens once; later calls leave visibility alone.
        if (mLoadingView.getVisibility() == View.VISIBLE) {
            mListView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
        }
    }

    protected void scrollMyListViewToBottom(final int sel) {

        // Posting runs setSelection on a later pass of the UI thread's queue, after work already
        // queued, such as laying out newly added rows.
        mListView.post(new Runnable() {

            @Override
            public void run() {
                mListView.setSelection(sel);
            }
        });
    }

    protected void showFooterView(boolean visible) {

        // Checks isShowing first so show and hide are called only when the state actually changes.
        if (!visible) {
            if (mFooterView.isShowing()) {
                mFooterView.hide();
            }
        } else {
            if (!mFooterView.isShowing()) {
                mFooterView.show();
            }
        }
    }

    protected boolean isListVisible() {
        return mListView.getVisibility() == View.VISIBLE;
    }
}
