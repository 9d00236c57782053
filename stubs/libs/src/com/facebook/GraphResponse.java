// Stand-in for the Facebook SDK's GraphResponse: the answer of a stand-in Graph request.
package com.facebook;

public class GraphResponse {

	private final String mRaw;

	GraphResponse(String raw) {
		mRaw = raw;
	}

	public String getRawResponse() {
		return mRaw;
	}
}
