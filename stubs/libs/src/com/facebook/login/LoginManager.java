// Stand-in for the Facebook SDK's LoginManager: signs in the one stand-in account (section
// "facebook" of stubs/signin.json, or -Dsignin.file) and reports to the registered callback on
// the main looper, as the real sign-in screen would.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Collection;

import signin.Accounts;

public class LoginManager {

	private static LoginManager sInstance;
	private FacebookCallback<LoginResult> mCallback;

	public static synchronized LoginManager getInstance() {
		if (!FacebookSdk.isInitialized())
			throw new FacebookException("The SDK has not been initialized, call FacebookSdk.sdkInitialize() first.");
		if (sInstance == null) sInstance = new LoginManager();
		return sInstance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		mCallback = callback;
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
		final FacebookCallback<LoginResult> callback = mCallback;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback == null) return;
				String userId;
				try {
					userId = Accounts.get("facebook").getString("id");
				} catch (Exception e) {
					callback.onError(new FacebookException("Sign-in failed: " + e.getMessage()));
					return;
				}
				AccessToken.setCurrentAccessToken(new AccessToken(userId, permissions));
				callback.onSuccess(new LoginResult());
			}
		});
	}
}
