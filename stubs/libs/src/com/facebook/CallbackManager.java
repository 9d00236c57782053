// Stand-in for the Facebook SDK's CallbackManager: LoginManager reports to its registered callback itself.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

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
