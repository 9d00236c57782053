// Stand-in for the Facebook SDK's GraphRequest: the "me" request answers the asked fields of the
// stand-in account (section "facebook" of stubs/signin.json, or -Dsignin.file) on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import signin.Accounts;

public class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken mToken;
	private final GraphJSONObjectCallback mCallback;
	private Bundle mParameters = new Bundle();

	private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
		mToken = token;
		mCallback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
		return new GraphRequest(token, callback);
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	/**
	 * Unlike the Facebook SDK, which sends the request over the network in a background task and
	 * returns that task, this reads the account file on the main looper's thread itself and
	 * returns nothing.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject me;
				String raw;
				try {
					me = answer();
					raw = me.toString();
				} catch (Exception e) {
					me = null;
					raw = "{\"error\":{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}}";
				}
				mCallback.onCompleted(me, new GraphResponse(raw));
			}
		});
	}

	private JSONObject answer() throws Exception {
		if (mToken == null || mToken != AccessToken.getCurrentAccessToken())
			throw new FacebookException("An active access token must be used to query information about the current user.");
		JSONObject account = Accounts.get("facebook");
		if (!account.getString("id").equals(mToken.userId))
			throw new FacebookException("Invalid OAuth access token.");
		String fields = mParameters.getString("fields", "id,name");
		JSONObject me = new JSONObject();
		for (String field : fields.split(",")) {
			field = field.trim();
			// e-mail and birthday are shared only when the sign-in granted their permission
			if (!account.has(field) || field.equals("email") && !mToken.permissions.contains("email")
					|| field.equals("birthday") && !mToken.permissions.contains("user_birthday")) continue;
			if (field.equals("picture")) {
				me.put(field, new JSONObject().put("data", new JSONObject()
						.put("url", account.getString(field))));
			} else {
				me.put(field, account.get(field));
			}
		}
		return me;
	}
}
