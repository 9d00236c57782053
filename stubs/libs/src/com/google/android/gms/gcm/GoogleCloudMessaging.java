// Stand-in for Google Play services' GoogleCloudMessaging: register hands out the InstanceID token
// for the given senders.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GoogleCloudMessaging {

	public static final String INSTANCE_ID_SCOPE = "GCM";

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		return InstanceID.getInstance(mContext).getToken(TextUtils.join(",", senderIds), INSTANCE_ID_SCOPE, null);
	}
}
