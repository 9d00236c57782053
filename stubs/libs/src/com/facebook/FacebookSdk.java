// Stand-in for the Facebook SDK's FacebookSdk: remembers the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private static Context sContext;

	public static synchronized void sdkInitialize(Context context) {
		sContext = context.getApplicationContext();
	}

	public static synchronized boolean isInitialized() {
		return sContext != null;
	}
}
