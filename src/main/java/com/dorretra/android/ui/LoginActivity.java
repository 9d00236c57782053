/*
 * Handles sign-in by email and password, Facebook or Tencent, and also checks verification links
 * that arrive as intent data. Each sign-in path ends in an AsyncTask whose onPostExecute saves the
 * returned user and routes it through the terms screen, then the privacy screen, using
 * startActivityForResult. onActivityResult reports each answer to the server and continues the
 * chain. Once both are accepted, initGCM registers push ids and the main or social-connect screen
 * opens. mEmail carries the signed-in address from the login step to TermTask and PrivacyTask, and
 * mIsLoading tells onPause which tasks may be cancelled.
 */
package com.dorretra.android.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.dorretra.android.R;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.model.User;
import com.dorretra.android.service.RegistrationIntentService;
import com.dorretra.android.util.Debug;
import com.dorretra.android.util.StringUtil;
import com.dorretra.android.util.Util;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements Validator.ValidationListener {

    /**
     * Request code handed to the Play services error dialog; onActivityResult has no branch for
     * it, so its result falls through to the default branch.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Request codes for the terms and privacy screens; onActivityResult matches on them together
     * with RESULT_OK.
     */
    private static final int REQ_TERMS = 1000;
    private static final int REQ_PRIVACY = 1001;
    private Context context;
    private TextView mNoteTv;
    /**
     * Saripaar reads these annotations when validator.validate() runs; both fields must pass
     * before onValidationSucceeded fires.
     */
    @Email
    @NotEmpty(messageResId = R.string.text_email_empty)
    private EditText mEmailEt;
    @NotEmpty(message = "Password is required!")
    @Password
    private EditText mPasswordEt;

    private LoginTask mLoginTask;
    private ProgressDialog mLoadingPb;
    private Validator validator;
    private VerifyTask mVerifyTask;
    /**
     * Each login path sets this before its server call, and onActivityResult later passes it to
     * TermTask and PrivacyTask. It stays empty if no path has set it.
     */
    private String mEmail = "";
    private EmailLoginTask mEmailLoginTask;

    private CallbackManager mCallbackManager;
    /**
     * Success goes straight to the Graph profile request. An authorization error logs out any
     * current token, other errors are shown through showError, and a cancel does nothing.
     */
    private FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            fbRequestProfile();
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException error) {
            if (error instanceof FacebookAuthorizationException) {
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
            } else {
                showError(error.getMessage());
            }
        }
    };

    /**
     * Passed to Tencent.createInstance in onCreate.
     */
    private String mAppid = "222222";
    private Tencent mTencent;
    private UserInfo mInfo;
    /**
     * Set true in onPreExecute of LoginTask, EmailLoginTask and VerifyTask, and false again in
     * their onPostExecute or onCancelled; onPause cancels tasks only while it is true.
     */
    private boolean mIsLoading = false;
    /**
     * BaseUiListener drops null or empty responses before doComplete runs. The token and openid
     * must be set first, because updateUserInfo does nothing unless the Tencent session is already
     * valid.
     */
    IUiListener mWeeboListener = new BaseUiListener() {
        @Override
        protected void doComplete(JSONObject values) {
            initOpenidAndToken(values);
            updateUserInfo();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mNoteTv = (TextView) findViewById(R.id.tv_note);
        mEmailEt = (EditText) findViewById(R.id.et_email);
        mPasswordEt = (EditText) findViewById(R.id.et_password);
        Button loginBtn = (Button) findViewById(R.id.btn_login);
        TextView forgotTv = (TextView) findViewById(R.id.tv_forgot);

        // Clearing the transformation method removes any transformation the theme applies, such as
        // all-caps, so the label shows as written.
        loginBtn.setTransformationMethod(null);

        validator = new Validator(this);
        validator.setValidationListener(this);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validate() checks the annotated fields and then calls exactly one of
                // onValidationSucceeded or onValidationFailed on this activity.
                validator.validate();
            }
        });

        StringUtil.underline(forgotTv, getString(R.string.text_forgot_pass));
        forgotTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ForgotPasswordActivity.class));
            }
        });

        mLoadingPb = new ProgressDialog(this);
        mLoadingPb.setMessage(getString(R.string.text_logging_in));
        // This shared dialog is shown only by fbRequestProfile and is dismissed by LoginTask's
        // onPostExecute or onCancelled, or by the parse-failure branch.
        mLoadingPb.setCancelable(false);

        // Created before initWeebo, whose click listener uses mTencent.
        mTencent = Tencent.createInstance(mAppid, getActivity());
        context = this;

        // initFacebook must run before handleIntent, because an intent may start Facebook login at
        // once and its result must reach a registered mCallbackManager.
        initFacebook();
        initWeebo();
        showHashKey(this);
        handleIntent(getIntent());

    }


    @Override
    public void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The stored user is only consulted in the terms branch, to decide whether the privacy
        // screen still has to be shown.
        User user = getUserInfo();
        // The accept extra is sent as "1" or "0", and the flow moves on whatever its value. If
        // privacy is unread the privacy screen follows; otherwise push registration runs and the
        // main screen opens.
        if (requestCode == REQ_TERMS && resultCode == RESULT_OK) {
            if (user.readPrivacy == 0) {
                boolean action = data.getBooleanExtra(Util.getIntentName("accept"), false);
                new TermTask(mEmail, action ? "1" : "0").execute();
                startActivityForResult(new Intent(getActivity(), PrivacyRegActivity.class), REQ_PRIVACY);
            } else {
                boolean action = data.getBooleanExtra(Util.getIntentName("accept"), false);
                new TermTask(mEmail, action ? "1" : "0").execute();
                initGCM();
                openMainActivity();
            }
        } else if (requestCode == REQ_PRIVACY && resultCode == RESULT_OK) {
            boolean action = data.getBooleanExtra(Util.getIntentName("accept"), false);
            new PrivacyTask(mEmail, action ? "1" : "0").execute();
            initGCM();
            openMainActivity();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPause() {
        // cancel(true) makes each task run onCancelled instead of onPostExecute, which clears
        // mIsLoading and closes its dialog. RegisterTask, TermTask and PrivacyTask are never
        // cancelled here.
        if (mIsLoading && mLoginTask != null) mLoginTask.cancel(true);
        if (mIsLoading && mEmailLoginTask != null) mEmailLoginTask.cancel(true);
        if (mIsLoading && mVerifyTask != null) mVerifyTask.cancel(true);
        super.onPause();
    }

    /**
     * Acts only when the intent carries a data URI. With the "fb" extra it starts Facebook login;
     * otherwise the first two path segments are rebuilt into a verification URL.
     */
    private void handleIntent(Intent intent) {
        if (intent.getData() != null) {
            boolean loginFb = intent.getBooleanExtra(Util.getIntentName("fb"), false);
            if (loginFb) {
                LoginManager.getInstance().logInWithReadPermissions(
                        getActivity(),
                        Arrays.asList("public_profile", "email", "user_birthday"));
            } else {
                Uri uri = intent.getData();
                String host = uri.getHost();
                List<String> params = uri.getPathSegments();
                String id = params.size() > 0 ? params.get(0) : "";
                String hash = params.size() > 1 ? params.get(1) : "";
                String url = "http://" + host + "/" + id + "/" + hash + "?" + uri.getQuery();

                mVerifyTask = new VerifyTask(url);
                mVerifyTask.execute();
            }
        }
    }

    /**
     * Only EmailLoginTask reports failures here, prefixed with "* ". LoginTask and VerifyTask use
     * showInfo instead.
     */
    private void displayError(String error) {
        mNoteTv.setText("* " + error);
        mNoteTv.setVisibility(View.VISIBLE);
    }

    /**
     * For each signing certificate of the named package, logs the Base64 of its "SHA" (SHA-1)
     * digest, one line per signature. If the package is not found or the algorithm is unavailable,
     * nothing is logged.
     */
    public static void showHashKey(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    "com.dorretra.android",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.i(">>>>>>>>>>>>>>>KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    private void openMainActivity() {
        openMainActivity(false);
    }

    /**
     * connect selects the social-connect screen instead of the main one. RESULT_OK goes back to
     * any caller, and finish removes the login screen from the back stack.
     */
    private void openMainActivity(boolean connect) {
        if (connect) {
            startActivity(new Intent(getActivity(), SocialConnectActivity.class));
        } else {
            startActivity(new Intent(getActivity(), MainActivity.class));
        }
        setResult(RESULT_OK);
        finish();
    }

    private void initWeebo() {
        ImageView weeboLoginBtn = (ImageView) findViewById(R.id.btn_weebo);
        weeboLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login starts only without a valid session; with a valid session the click does
                // nothing.
                if (!mTencent.isSessionValid()) {
                    mTencent.login(getActivity(), "all", mWeeboListener);
                }
            }
        });
    }

    private void initFacebook() {
        ImageView fbLoginBtn = (ImageView) findViewById(R.id.btn_facebook);

        // The SDK is initialized before the callback manager is created and registered with
        // LoginManager.
        FacebookSdk.sdkInitialize(getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, mFacebookCallback);

        fbLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isConnected guards only this button; the login started by handleIntent skips the
                // check.
                if (isConnected()) {
                    LoginManager.getInstance().logInWithReadPermissions(
                            getActivity(),
                            Arrays.asList("public_profile", "email", "user_birthday"));
                } else {
                    showToast("Please connect to the Internet to continue");
                }
            }
        });
    }

    /**
     * Shows mLoadingPb and asks the Graph API for the current profile. org.json getString throws
     * when a key is absent, so a profile without id, email, names, gender or picture lands in the
     * catch. That branch closes the dialog and reports failure; otherwise LoginTask takes over and
     * dismisses the dialog itself.
     */
    private void fbRequestProfile() {
        mLoadingPb.show();
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject jsonObject,
                            GraphResponse response) {

                        try {
                            Debug.i(response.getRawResponse());
                            String id = jsonObject.getString("id");
                            String email = jsonObject.getString("email");
                            String firstName = jsonObject.getString("first_name");
                            String lastName = jsonObject.getString("last_name");
                            String gender = jsonObject.getString("gender");

                            String birthday = "";

                            // Birthday is optional: an absent or null value leaves it empty and
                            // skips the reformatting below.
                            if (jsonObject.isNull("birthday")) {
                                birthday = "";
                            } else {
                                birthday = jsonObject.getString("birthday");
                            }

                            String photo = jsonObject.getJSONObject("picture").getJSONObject("data").getString("url");
                            // Stored before LoginTask starts, so a following terms or privacy
                            // answer is sent for this address.
                            mEmail = email;

                            // MM/DD/YYYY -> YYYY-MM-DD
                            if (!birthday.equals("")) {
                                // For example "07/15/1990" splits into ["07","15","1990"] and
                                // becomes "1990-07-15".
                                String splits[] = birthday.split("/");
                                birthday = splits[2] + "-" + splits[0] + "-" + splits[1];
                            }

                            mLoginTask = new LoginTask(id, email, firstName, lastName, gender, photo, "fb", birthday);
                            mLoginTask.execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                            mLoadingPb.dismiss();
                            showInfo(getString(R.string.text_login_failed));
                        }
                    }
                });

        Bundle parameters = new Bundle();
        // The fields parameter limits the response to these keys; the photo URL is nested under
        // picture.data.url.
        parameters.putString("fields", "id,first_name,last_name,name,email,gender,birthday,picture");

        request.setParameters(parameters);
        request.executeAsync();

    }

    @Override
    public void onValidationSucceeded() {
        // The typed email is kept for TermTask and PrivacyTask before the request is sent.
        mEmail = mEmailEt.getText().toString();
        mEmailLoginTask = new EmailLoginTask(mEmailEt.getText().toString(), mPasswordEt.getText().toString());
        mEmailLoginTask.execute();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Each failed rule puts its collated message on its own EditText; errors on other view
        // types are not shown.
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            // Display error messages
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            }
        }
    }

    /**
     * All three keys are read before either setter runs, so a response missing any of them sets
     * neither the token nor the openid, and the exception is swallowed.
     */
    private void initOpenidAndToken(JSONObject jsonObject) {
        try {
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            Debug.i("OpenId " + openId);
            Debug.i("Expires " + expires);

            mTencent.setAccessToken(token, expires);
            mTencent.setOpenId(openId);

        } catch (Exception e) {
        }
    }

    /**
     * Runs only with a valid session and builds a "qq" LoginTask from the profile. Last name and
     * birthday are empty, email is empty when the response has none, and any parse failure only
     * prints a stack trace.
     */
    private void updateUserInfo() {
        Debug.i("Update xx");
        if (mTencent != null && mTencent.isSessionValid()) {

            Debug.i("Update user info");
            IUiListener listener = new IUiListener() {

                @Override
                public void onError(UiError e) {
                    Debug.i("ERROR");
                }

                @Override
                public void onComplete(final Object response) {
                    JSONObject jsonObject = (JSONObject) response;

                    try {
                        String id = jsonObject.getString("openid");
                        String email = "";

                        if (!jsonObject.isNull("email")) {
                            email = jsonObject.getString("email");
                        }

                        String firstName = jsonObject.getString("nickname");
                        String gender = jsonObject.getString("gender");

                        String photo = jsonObject.getString("figureurl_qq_2");

                        Debug.i("-: " + id);
                        Debug.i("-: " + email);
                        Debug.i("-: " + firstName);
                        Debug.i("-: " + gender);
                        Debug.i("-: " + photo);

                        mEmail = email;
                        mLoginTask = new LoginTask(id, email, firstName, "", gender, photo, "qq", "");
                        mLoginTask.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancel() {

                }
            };
            // UserInfo is built from the token set by initOpenidAndToken, and the profile callback
            // arrives in the listener above.
            mInfo = new UserInfo(this, mTencent.getQQToken());
            mInfo.getUserInfo(listener);
            Debug.i("HAI");
        }

    }

    /**
     * If either value from getGCMID or getCRMGCMID is empty, the registration service starts, but
     * only when Play services is available. Otherwise RegisterTask sends both ids, unless the
     * sentTokenToServer preference already holds a value.
     */
    private void initGCM() {
        Log.i("GCM Token", "GCM Token: " + getGCMID());
        if (getGCMID().equals("") || getCRMGCMID().equals("")) {
            if (checkPlayServices()) {
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);

                Debug.i("Start register gcm service");
            }
        } else if (mSharedPref.getString("sentTokenToServer", "").equals("")) {
            new RegisterTask().execute();
        }
    }

    /**
     * Returns true only for SUCCESS. A user-recoverable error shows the system dialog; any other
     * error finishes this activity. Both failure cases return false, so no service is started.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Debug.i("This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Sends both push ids to the server, using the app id, token and email from the default shared
     * preferences. Result is 1 only when both calls finish without an exception, and only then is
     * sentTokenToServer set to "1", so initGCM skips later resends.
     */
    public class RegisterTask extends AsyncTask<URL, Integer, Long> {
        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Long doInBackground(URL... urls) {
            long result = 0;
            try {
                UserConnection connection = new UserConnection();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                connection.registerGcm(prefs.getString("userappid", ""), getGCMID());
                connection.registerCrmGcm(prefs.getString("userappid", ""), getCRMGCMID(), prefs.getString("usertoken", ""), prefs.getString("useremail", ""));
                result = 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(Long result) {
            if (result == 1) {
                mSharedPref.edit().putString("sentTokenToServer", "1").apply();
            }
        }

    }

    /**
     * Calls the server with the rebuilt verification URL behind its own non-cancelable dialog. The
     * server's success text is shown as returned.
     */
    public class VerifyTask extends AsyncTask<URL, Integer, Long> {
        String success = "", error = "", url = "";
        ProgressDialog progressDialog;

        public VerifyTask(String url) {
            this.url = url;
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Verifying...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onCancelled() {
            mIsLoading = false;
            progressDialog.cancel();
        }

        @Override
        protected void onPreExecute() {
            mIsLoading = true;
            progressDialog.show();
        }

        @Override
        protected Long doInBackground(URL... params) {
            long result = 0;
            try {
                UserConnection connection = new UserConnection();
                success = connection.verify(url);
                result = 1;
            } catch (SniffException e) {
                e.printStackTrace();
                // SniffException carries a server message to show; any other exception leaves
                // error empty, so onPostExecute falls back to the generic text.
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
            progressDialog.dismiss();
            if (result == 1) {
                showInfo(success);
            } else {
                // An empty error, from a non-SniffException failure, is replaced by
                // text_verification_failed; otherwise the server's message is shown.
                error = error.equals("") ? getString(R.string.text_verification_failed) : error;
                showInfo(error);
            }
        }
    }

    /**
     * Filters Tencent responses: null or empty JSON objects never reach doComplete, which
     * subclasses override. Errors and cancels do nothing here.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object o) {
            if (o != null) {
                JSONObject response = (JSONObject) o;
                if (response != null && response.length() == 0) return;

                doComplete(response);
            }
        }

        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError uiError) {

        }

        @Override
        public void onCancel() {

        }
    }

    /**
     * Sends the privacy answer and ignores the outcome; onPostExecute is empty, so a failed call
     * only prints a stack trace.
     */
    public class PrivacyTask extends AsyncTask<URL, Integer, Long> {
        String email, accept;

        public PrivacyTask(String email, String accept) {
            this.email = email;
            this.accept = accept;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Long doInBackground(URL... params) {
            long result = 0;
            try {
                UserConnection connection = new UserConnection();
                connection.updatePrivacy(email, accept);
                result = 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long result) {
        }
    }

    /**
     * Same pattern as PrivacyTask for the terms answer; its result is never read.
     */
    public class TermTask extends AsyncTask<URL, Integer, Long> {
        String email, accept;

        public TermTask(String email, String accept) {
            this.email = email;
            this.accept = accept;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Long doInBackground(URL... params) {
            long result = 0;
            try {
                UserConnection connection = new UserConnection();
                connection.updateTerms(email, accept);
                result = 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long result) {
        }
    }


    /**
     * Password login with its own dialog. Success needs both result 1 and a non-null user. Routing
     * checks the terms screen first, then privacy, then opens the social-connect screen when
     * firstLogin is 1 and the main screen otherwise.
     */
    public class EmailLoginTask extends AsyncTask<URL, Integer, Long> {

        String email, password, error = "";
        User user;

        ProgressDialog progressDialog;

        public EmailLoginTask(String email, String password) {
            this.email = email;
            this.password = password;
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.text_logging_in));
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onCancelled() {
            mIsLoading = false;
            progressDialog.cancel();
        }

        @Override
        protected void onPreExecute() {
            mIsLoading = true;
            progressDialog.show();
        }

        @Override
        protected Long doInBackground(URL... params) {
            long result = 0;
            try {
                UserConnection connection = new UserConnection();
                user = connection.login(getActivity(), email, password);
                result = 1;
            } catch (SniffException e) {
                e.printStackTrace();
                // The server's message is kept for displayError; other exceptions leave it empty
                // so the login_failed text is used.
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
            progressDialog.dismiss();
            if (result == 1 && user != null) {
                saveUser(user);
                showToast("Welcome " + user.firstName);
                if (user.readTerm == 0) {
                    startActivityForResult(new Intent(getActivity(), TermsRegActivity.class), REQ_TERMS);
                } else {
                    if (user.readPrivacy == 0) {
                        startActivityForResult(new Intent(getActivity(), PrivacyRegActivity.class), REQ_PRIVACY);
                    } else {
                        initGCM();
                        if (user.firstLogin == 1) {
                            openMainActivity(true);
                        } else {
                            openMainActivity(false);
                        }
                    }
                }

            } else {
                error = error.equals("") ? getString(R.string.text_login_failed) : error;
                displayError(error);
            }
        }
    }


    /**
     * Social login shared by the Facebook and Tencent paths. The type is "fb" or "qq". It closes
     * the shared mLoadingPb rather than owning a dialog, and unlike EmailLoginTask it always opens
     * the main screen, with no firstLogin check.
     */
    public class LoginTask extends AsyncTask<URL, Integer, Long> {

        String error = "";
        User user;
        String id, email, firstName, lastName, gender, photo, type, birthday;

        public LoginTask(String id,
                         String email,
                         String firstName,
                         String lastName,
                         String gender,
                         String photo,
                         String type,
                         String birthday) {
            super();
            this.id = id;
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
            this.gender = gender;
            this.photo = photo;
            this.type = type;
            this.birthday = birthday;
        }

        @Override
        protected void onCancelled() {
            mIsLoading = false;
            mLoadingPb.dismiss();
        }

        @Override
        protected void onPreExecute() {
            mIsLoading = true;
        }

        @Override
        protected Long doInBackground(URL... params) {
            long result = 0;
            try {
                UserConnection connection = new UserConnection();
                // getIpAddress runs here on the background thread, alongside the login request.
                String ip = getIpAddress();
                user = connection.login(getActivity(), id, email, firstName, lastName, gender, photo, type, ip, birthday);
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
            mIsLoading = false;
            mLoadingPb.dismiss();
            if (result == 1 && user != null) {
                saveUser(user);
                showToast("Welcome " + user.firstName);
                if (user.readTerm == 0) {
                    startActivityForResult(new Intent(getActivity(), TermsRegActivity.class), REQ_TERMS);
                } else {
                    if (user.readPrivacy == 0) {
                        startActivityForResult(new Intent(getActivity(), PrivacyRegActivity.class), REQ_PRIVACY);
                    } else {
                        initGCM();
                        openMainActivity();
                    }
                }

            } else {
                // Failures appear through showInfo rather than in the note view; an empty error
                // becomes text_login_failed.
                error = error.equals("") ? getString(R.string.text_login_failed) : error;
                showInfo(error);
            }
        }
    }
}
