package com.dorretra.android.http.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.http.exception.TokenInvalidException;

import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Base of the API connections: form POST / GET returning the response body, and the error
 * envelope {err_no, err_code, err_msg} of the responses.
 */
public class RestConnection {

	public static final String STATUS_OK = "0";
	private static final String STATUS_TOKEN_INVALID = "401";

	protected boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Posts the pairs as a UTF-8 url-encoded form; repeated names ("option[]") keep their order.
	 */
	protected InputStream connectPost(String url, List<NameValuePair> nameValuePairs) throws Exception {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		HttpResponse response = httpClient.execute(httpPost);
		return response.getEntity().getContent();
	}

	protected InputStream connectGet(String url) throws Exception {
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = httpClient.execute(new HttpGet(url));
		return response.getEntity().getContent();
	}

	/**
	 * The server's message of a failed response.
	 */
	protected String getError(JSONObject json) {
		return json.optString("err_msg");
	}

	/**
	 * Always throws: TokenInvalidException when the code (err_code when present, else err_no)
	 * says the token is invalid, otherwise SniffException with the server's message.
	 */
	protected void error(JSONObject json) throws SniffException, TokenInvalidException {
		String code = json.isNull("err_code") ? json.optString("err_no") : json.optString("err_code");
		if (code.equals(STATUS_TOKEN_INVALID)) {
			throw new TokenInvalidException(getError(json));
		}
		throw new SniffException(getError(json));
	}
}
