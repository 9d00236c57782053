// Stand-in for the Tencent QQ SDK's UserInfo: getUserInfo answers the profile of the stand-in QQ
// account (section "qq" of stubs/signin.json, or -Dsignin.file) on the main looper.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import signin.Accounts;

public class UserInfo {

	private final QQToken mToken;

	public UserInfo(Context context, QQToken token) {
		mToken = token;
	}

	public void getUserInfo(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject profile;
				try {
					profile = Accounts.get("qq");
					if (!mToken.isSessionValid() || !profile.getString("openid").equals(mToken.getOpenId())) {
						listener.onError(new UiError());
						return;
					}
				} catch (Exception e) {
					listener.onError(new UiError());
					return;
				}
				listener.onComplete(profile);
			}
		});
	}
}
