/*
 * Lists wallpapers fetched from the server and applies the one the user picks. loadData starts a
 * DownloadTask, which replaces mWallpaperList with the server list and then either builds the
 * adapter or shows an empty message. A tap on a row, or on its apply control, starts a SaveTask.
 * The SaveTask downloads that wallpaper's image, writes it to a file, stores its id as the app
 * wallpaper and returns to MainActivity. onPause cancels a download that is still running.
 */
package com.dorretra.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import com.dorretra.android.R;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.model.User;
import com.dorretra.android.model.Wallpaper;
import com.dorretra.android.ui.adapter.WallpaperListAdapter;
import com.dorretra.android.util.ImageUtil;
import com.dorretra.android.util.Util;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

public class WallpaperActivity extends BaseListActivity {
    private DownloadTask mDownloadTask;
    private ArrayList<Wallpaper> mWallpaperList = new ArrayList<>();
    private WallpaperListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper);

        setupSubActivity(getString(R.string.text_wallpaper), R.drawable.ic_ab_wallpaper);
        setAppWallpaper();

        prepareView();
        loadData();
    }

    @Override
    public void onPause() {
        if (mIsLoading && mDownloadTask != null) {
            mDownloadTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onListItemClick(int position) {
        // Row taps and the adapter's apply callback take the same path, keyed by list position.
        new SaveTask(mWallpaperList.get(position).id, mWallpaperList.get(position).photo)
                .execute();
    }

    @Override
    public void loadData() {
        mDownloadTask = new DownloadTask();
        mDownloadTask.execute();
    }

    private void updateList() {
        showList();
        // A new adapter is built on every successful load and is given the current app wallpaper
        // id along with the list.
        mAdapter = new WallpaperListAdapter(this, new WallpaperListAdapter.OnApplyClickListener() {
            @Override
            public void onClick(int position) {
                new SaveTask(mWallpaperList.get(position).id, mWallpaperList.get(position).photo)
                        .execute();
            }
        });
        mAdapter.setData(mWallpaperList, getAppWallpaperId());
        mListView.setAdapter(mAdapter);
    }

    public class SaveTask extends AsyncTask<URL, Integer, Long> {
        ProgressDialog progressDialog;
        String mPhotoUrl;
        String mFilePath;
        String mId;

        public SaveTask(String id, String url) {
            // The file name comes from the id, so id "7" gives wallpaper_7.jpg in the thumb
            // directory, and applying the same wallpaper again writes to the same file.
            String fileName = "wallpaper_" + id + ".jpg";
            mFilePath = Util.getThumbDir() + "/" + fileName;
            mPhotoUrl = url;
            mId = id;

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Applying wallpaper...");
        }

        @Override
        protected void onCancelled() {
            progressDialog.cancel();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Long doInBackground(URL... urls) {
            // 1 only when the image was downloaded and its file written; onPostExecute applies the
            // wallpaper id only then.
            long result = 0;
            Bitmap b = ImageUtil.getBitmapFromURL(mPhotoUrl);
            ImageUtil.saveBitmapToFile(mFilePath, b);
            if (b != null && new File(mFilePath).isFile()) result = 1;
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            progressDialog.dismiss();
            if (result != 1) {
                showToast(getString(R.string.text_download_failed));
                return;
            }
            // The id is stored only after a successful save, so a failed download leaves the
            // current wallpaper unchanged.
            saveAppWallpaper(mId);

            Intent intent = new Intent(getActivity(), MainActivity.class);
            // CLEAR_TOP removes the activities above an existing MainActivity in the task so that
            // it comes to the front, and finish closes this screen too.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    public class DownloadTask extends AsyncTask<URL, Integer, Long> {
        String error = "";

        @Override
        protected void onCancelled() {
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
                UserConnection uc = new UserConnection();
                User user = getUserInfo();
                // The list is replaced on the background thread and read again only in
                // onPostExecute, which also checks it for null.
                mWallpaperList = uc.getWallpaperList(user.id, user.appId, user.token);
                result = 1;
            } catch (SniffException e) {
                e.printStackTrace();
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
            if (result == 1 && mWallpaperList != null) {
                updateList();
            } else {
                // A SniffException message is preferred; any other failure falls back to the
                // generic download failure text.
                if (error.equals("")) {
                    error = getString(R.string.text_download_failed);
                }
                showEmpty(error);
            }
        }
    }
}
