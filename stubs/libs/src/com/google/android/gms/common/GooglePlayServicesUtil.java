// Stand-in for Google Play services' GooglePlayServicesUtil: the stand-in services are always
// present on this device, so availability answers SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** 1, 2, 3: services missing, update required, disabled - the user can fix those. */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode >= 1 && errorCode <= 3;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available (" + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
