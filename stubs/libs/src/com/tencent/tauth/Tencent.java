// Stand-in for the Tencent QQ SDK's Tencent: login signs in the one stand-in QQ account (section
// "qq" of stubs/signin.json, or -Dsignin.file) and answers the listener on the main looper.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

import java.util.UUID;

import signin.Accounts;

public class Tencent {

	/** Lifetime in seconds of the access tokens the stand-in hands out (90 days). */
	private static final long TOKEN_LIFETIME = 90L * 24 * 3600;

	private final QQToken mToken = new QQToken();

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public boolean isSessionValid() {
		return mToken.isSessionValid();
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		mToken.setAccessToken(accessToken, expiresIn);
	}

	public void setOpenId(String openId) {
		mToken.setOpenId(openId);
	}

	public QQToken getQQToken() {
		return mToken;
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject answer;
				try {
					answer = new JSONObject().put("openid", Accounts.get("qq").getString("openid"))
							.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase())
							.put("expires_in", String.valueOf(TOKEN_LIFETIME));
				} catch (Exception e) {
					listener.onError(new UiError());
					return;
				}
				listener.onComplete(answer);
			}
		});
		return 0;
	}
}
