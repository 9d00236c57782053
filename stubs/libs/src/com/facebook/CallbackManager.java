// Stand-in for the Facebook SDK's CallbackManager: holds the callback that LoginManager reports to.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

	public FacebookCallback<?> callback;

	/** No sign-in screen is started by the stand-in, so no result is ever pending here. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}
}
