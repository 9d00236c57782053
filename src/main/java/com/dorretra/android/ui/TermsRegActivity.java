/*
 * Shows the terms text fetched for the signed-in user and reports the user's choice back to the
 * calling activity. onCreate wires the decline and accept buttons and starts a DownloadTask. The
 * task sets mIsLoading, shows the loading view, fetches the terms off the main thread with the
 * user's id, app id and token, and then either fills the text view or shows an error. mIsLoading
 * is shared between the task and onPause, so only a running download is cancelled, and onResume
 * then starts a fresh task.
 */
package com.dorretra.android.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorretra.android.R;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.model.User;
import com.dorretra.android.util.Util;
import com.dorretra.android.widget.LoadingLayout;

import java.net.URL;

public class TermsRegActivity extends BaseActivity {
    /**
     * True from onPreExecute until the task finishes or is cancelled; onPause cancels the task
     * only while this is set.
     */
    private boolean mIsLoading = false;
    private DownloadTask mDownloadTask;
    private TextView mTermsTv;
    private LoadingLayout mLoadingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_reg);

        setupSubActivity(getString(R.string.text_terms_condition), R.drawable.ic_ab_terms);
        setAppWallpaper();

        mTermsTv = (TextView) findViewById(R.id.tv_terms);
        mLoadingView = (LoadingLayout) findViewById(R.id.layout_loading);
        Button declineBtn = (Button) findViewById(R.id.btn_decline);
        Button acceptBtn = (Button) findViewById(R.id.btn_accept);

        // Removes any text transformation, such as all caps, so the label shows exactly as
        // written.
        declineBtn.setTransformationMethod(null);
        declineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Both buttons return RESULT_OK, so the caller tells decline from accept only by
                // this boolean extra: false here, true for accept.
                intent.putExtra(Util.getIntentName("accept"), false);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        acceptBtn.setTransformationMethod(null);
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(Util.getIntentName("accept"), true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        mLoadingView.setTextColor(getResources().getColor(R.color.text_color_dark));
        mDownloadTask = new DownloadTask();
        mDownloadTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A download that onPause cancelled starts again.
        if (mDownloadTask != null && mDownloadTask.isCancelled()) {
            mDownloadTask = new DownloadTask();
            mDownloadTask.execute();
        }
    }

    @Override
    public void onPause() {
        if (mIsLoading && mDownloadTask != null) {
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, which clears
            // mIsLoading and leaves the task marked cancelled for onResume.
            mDownloadTask.cancel(true);
        }
        super.onPause();
    }

    public class DownloadTask extends AsyncTask<URL, Integer, Long> {
        String error = "";
        String terms = "";

        @Override
        protected void onCancelled() {
            mIsLoading = false;
        }

        @Override
        protected void onPreExecute() {
            mIsLoading = true;
            mLoadingView.show();
        }

        @Override
        protected Long doInBackground(URL... urls) {
            // 1 on success and 0 otherwise; a SniffException supplies a message, and any other
            // failure leaves error empty.
            long result = 0;
            try {
                UserConnection uc = new UserConnection();
                User user = getUserInfo();
                terms = uc.getTerms(user.id, user.appId, user.token);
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
            if (result == 1) {
                mLoadingView.hide();
                mTermsTv.setVisibility(View.VISIBLE);
                mTermsTv.setText(terms);
            } else {
                // An empty error means there was no server message, so the generic failure text is
                // shown.
                if (error.equals("")) {
                    error = getString(R.string.text_privacy_failed);
                }
                mLoadingView.hideAndEmpty(error, false);
            }
        }
    }
}
