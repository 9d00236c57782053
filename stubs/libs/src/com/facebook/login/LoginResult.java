// Stand-in for the Facebook SDK's LoginResult (the token is AccessToken.getCurrentAccessToken()).
package com.facebook.login;

public class LoginResult {
}
