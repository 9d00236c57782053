// Stand-in for the Facebook SDK's LoginResult: the token a stand-in sign-in produced.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

	final AccessToken accessToken;

	LoginResult(AccessToken accessToken) {
		this.accessToken = accessToken;
	}
}
