// Stand-in for the Tencent QQ SDK's QQToken: the open id and access token of a QQ session.
package com.tencent.connect.auth;

public class QQToken {

	private String mOpenId, mAccessToken;
	private long mExpiresAt;

	public String getOpenId() {
		return mOpenId;
	}

	public void setOpenId(String openId) {
		mOpenId = openId;
	}

	/** expiresIn: seconds from now. */
	public void setAccessToken(String accessToken, String expiresIn) {
		mAccessToken = accessToken;
		mExpiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public boolean isSessionValid() {
		return mOpenId != null && mAccessToken != null && System.currentTimeMillis() < mExpiresAt;
	}
}
