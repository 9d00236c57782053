/*
 * Shows a full-window advert image fetched from the server. onCreate starts a DownloadTask that
 * asks UserConnection.getAds for a photo address using the current user's id, app id and token,
 * and onPostExecute loads that address into the image view with Glide or shows an error text.
 * mIsLoading, set and cleared by the task, lets onPause cancel only a running download, and
 * onResume starts a fresh task when the previous one was cancelled.
 */
package com.dorretra.android.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dorretra.android.R;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.model.User;

import java.net.URL;

public class AdvertActivity extends BaseActivity {

    private boolean mIsLoading = false;
    private DownloadTask mDownloadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_advert);

        // Stretches the window to full size and clears its background, so only the layout's own
        // views are drawn.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                back();
            }
        });

        mDownloadTask = new DownloadTask();
        mDownloadTask.execute();
    }

    @Override
    public void onPause() {

        /**
         * Cancel advert download task
         */

        if (mIsLoading && mDownloadTask != null) {
            // cancel(true) also interrupts doInBackground, after which onCancelled runs instead of
            // onPostExecute and clears mIsLoading.
            mDownloadTask.cancel(true);
        }

        super.onPause();

    }

    @Override
    public void onResume() {

        super.onResume();

        // Starts again a download that onPause cancelled.
        if (mDownloadTask != null && mDownloadTask.isCancelled()) {
            mDownloadTask = new DownloadTask();
            mDownloadTask.execute();
        }
    }

    public class DownloadTask extends AsyncTask<URL, Integer, Long> {

        /**
         * Holds the server error from SniffException and stays empty otherwise, so onPostExecute
         * can fall back to the generic download-failed text.
         */
        String error = "";
        String photo = "";

        @Override
        protected void onPreExecute() {
            mIsLoading = true;
        }

        @Override
        protected Long doInBackground(URL... params) {

            boolean result = false;

            try {

                /** connect */
                UserConnection connection = new UserConnection();
                User user = getUserInfo();

                // photo stays empty if this or getUserInfo throws.
                photo = connection.getAds(user.id, user.appId, user.token);

                result = true;

            } catch (SniffException ex) {

                error = ex.getError();

            } catch (Exception e) {

                e.printStackTrace();

            }

            // 1 means getAds returned without throwing; an empty photo is still treated as a
            // failure in onPostExecute.
            return result ? 1L : 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onCancelled() {
            mIsLoading = false;
        }

        @Override
        protected void onPostExecute(Long result) {

            mIsLoading = false;

            ImageView iv = (ImageView) findViewById(R.id.iv_ads);

            // Needs both the success flag and a non-empty address; e.g. result 1 with photo ""
            // shows the failure text.
            if (result == 1L && !photo.equals("")) {

                Glide.with(getActivity())
                        .load(photo)
                        .asBitmap()
                        .placeholder(R.drawable.ic_default)
                        .error(R.drawable.ic_default)
                        .into(iv);

            } else {
                // A server-supplied error takes priority; any other exception leaves error empty
                // and the generic text is shown.
                showInfo(error.equals("") ? getString(R.string.text_download_failed) : error);
            }
        }

    }
}
