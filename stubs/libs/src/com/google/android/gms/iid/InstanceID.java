// Stand-in for Google Play services' InstanceID: hands out registration tokens, random and stable
// per app install (kept in memory) and per sender and scope.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InstanceID {

	private static final Map<String, InstanceID> sInstances = new HashMap<String, InstanceID>();

	private final String mId = UUID.randomUUID().toString().replace("-", "");
	private final Map<String, String> mTokens = new HashMap<String, String>();

	public static synchronized InstanceID getInstance(Context context) {
		InstanceID id = sInstances.get(context.getPackageName());
		if (id == null) {
			id = new InstanceID();
			sInstances.put(context.getPackageName(), id);
		}
		return id;
	}

	public synchronized String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
		String key = authorizedEntity + "|" + scope;
		String token = mTokens.get(key);
		if (token == null) {
			token = mId + ":" + UUID.randomUUID().toString().replace("-", "");
			mTokens.put(key, token);
		}
		return token;
	}
}
