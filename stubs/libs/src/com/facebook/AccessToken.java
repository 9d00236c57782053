// Stand-in for the Facebook SDK's AccessToken: the token of the signed-in stand-in account.
package com.facebook;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

	private static AccessToken sCurrent;

	final String userId;
	final Set<String> permissions;

	public AccessToken(String userId, Collection<String> permissions) {
		this.userId = userId;
		this.permissions = new HashSet<String>(permissions);
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return sCurrent;
	}

	public static synchronized void setCurrentAccessToken(AccessToken token) {
		sCurrent = token;
	}
}
