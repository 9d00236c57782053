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

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {

	private static LoginManager sInstance;
	private CallbackManager mCallbackManager;

	public static synchronized LoginManager getInstance() {
		if (!FacebookSdk.isInitialized())
			throw new FacebookException("The SDK has not been initialized, call FacebookSdk.sdkInitialize() first.");
		if (sInstance == null) sInstance = new LoginManager();
		return sInstance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		callbackManager.callback = callback;
		mCallbackManager = callbackManager;
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	@SuppressWarnings("unchecked")
	public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
		final CallbackManager manager = mCallbackManager;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (manager == null || manager.callback == null) return;
				FacebookCallback<LoginResult> callback = (FacebookCallback<LoginResult>) manager.callback;
				String userId;
				try {
					String path = System.getProperty("signin.file", "stubs/signin.json");
					userId = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8))
							.getJSONObject("facebook").getString("id");
				} catch (Exception e) {
					callback.onError(new FacebookException("Sign-in failed: " + e.getMessage()));
					return;
				}
				AccessToken token = new AccessToken(UUID.randomUUID().toString(), userId, permissions);
				AccessToken.setCurrentAccessToken(token);
				callback.onSuccess(new LoginResult(token));
			}
		});
	}
}
