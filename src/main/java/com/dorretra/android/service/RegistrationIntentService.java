/*
 * Fetches two push-messaging registration tokens, stores them in default shared preferences and
 * reports them to the server, then tells local listeners that registration has ended.
 * onHandleIntent gets an instance-ID token and a GCM registration id, copies both into fields, and
 * saveGCMToken writes them to preferences before starting RegisterTask. RegisterTask sends the
 * tokens from those fields, not from preferences, along with the app id, user token and email kept
 * in preferences. The registrationComplete broadcast goes out whether or not the token calls
 * failed.
 */
package com.dorretra.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.util.Debug;

import java.net.URL;

public class RegistrationIntentService extends IntentService {

    private String mToken = "";
    private String mCrmGcmToken = "";

    public RegistrationIntentService() {
        // The string passed to the superclass names the worker thread that runs onHandleIntent.
        super("SNIFF");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {

            // Initially this call goes out to the network to retrieve the token, subsequent calls
            // are local.
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // register blocks on the network and throws on failure, and the catch below then skips
            // both saving and the server upload.
            String crmToken = gcm.register("YOUR_CRM_GCM_SENDER_ID");

            // The fields must be set before saveGCMToken runs, because RegisterTask sends these
            // fields rather than the stored preference values.
            mToken = token;
            mCrmGcmToken = crmToken;

            saveGCMToken(token, crmToken);

            Debug.i("GCM Registration Token: " + token);

        } catch (Exception e) {
            // Only the exception message is logged, and the broadcast below still runs.
            Debug.e("Failed to complete token refresh", e.getMessage());
        }

        // Sent on both success and failure, so a receiver can't tell from this intent alone
        // whether tokens were saved.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void saveGCMToken(String token, String crmToken) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_gcmid", token);
        editor.putString("user_crm_gcmid", crmToken);
        // commit writes synchronously, so both values are stored before the upload task starts.
        editor.commit();

        new RegisterTask().execute();

    }


    /**
     * Uploads both tokens and returns 1 when both server calls finish without throwing, 0
     * otherwise; onPostExecute does nothing with the result.
     */
    public class RegisterTask extends AsyncTask<URL, Integer, Long> {

        public RegisterTask() {

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Long doInBackground(URL... params) {

            boolean result = false;

            try {
                UserConnection connection = new UserConnection();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RegistrationIntentService.this);
                SharedPreferences.Editor editor = prefs.edit();

                // A missing userappid, usertoken or useremail preference is sent as an empty
                // string.
                connection.registerGcm(
                                        prefs.getString("userappid", ""),
                                        mToken);

                // Runs only if registerGcm did not throw.
                connection.registerCrmGcm(
                        prefs.getString("userappid", ""),
                        mCrmGcmToken,
                        prefs.getString("usertoken", ""),
                        prefs.getString("useremail", ""));

                result = true;

            } catch (Exception e) {

                e.printStackTrace();
            }

            return result ? 1L : 0L;

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Long result) {

        }
    }

}
