/*
 * Geocodes through the public Google geocoding JSON endpoint: forward from an address and reverse
 * from a latitude and longitude. Each public method builds a SimpleUrl on the fixed host and path
 * and hands it to getResults. getResults fetches the URL with the inherited connectGet, logs the
 * body and returns "results" only when the status is "OK". In every other case it returns an empty
 * array, so callers treat a failure the same as no match.
 */
package com.dorretra.android.http;

import com.dorretra.android.http.core.RestConnection;
import com.dorretra.android.http.core.SimpleUrl;
import com.dorretra.android.model.GeoLocation;
import com.dorretra.android.util.Debug;
import com.dorretra.android.util.StringUtil;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Forward and reverse lookups through the geocoding web service.
 */
public class Geocoding extends RestConnection {

	private static final String HOST = "maps.googleapis.com";
	private static final String PATH = "/maps/api/geocode/json";

	/**
	 * Places matching the address, best first; null when none.
	 */
	public ArrayList<GeoLocation> getMatchAddress(String address) throws Exception {
		SimpleUrl url = new SimpleUrl(HOST, PATH);
		url.addQueryString("address", address);
		JSONArray results = getResults(url);
		// Zero results, including any non-OK status, give null rather than an empty list.
		ArrayList<GeoLocation> list = null;
		int length = results.length();
		if (length > 0) {
			list = new ArrayList<GeoLocation>();
			for (int i = 0; i < length; i++) {
				JSONObject result = results.getJSONObject(i);
				// The coordinates sit in geometry.location, and getJSONObject throws if either
				// level is absent.
				JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
				GeoLocation geo = new GeoLocation();
				geo.address = result.getString("formatted_address");
				geo.latitude = location.getDouble("lat");
				geo.longitude = location.getDouble("lng");
				list.add(geo);
			}
		}
		return list;
	}

	/**
	 * Address of the place at the point; "" when none.
	 */
	public String getLocationName(String lat, String lng) throws Exception {
		JSONArray results = getResults(reverse(lat, lng));
		// Only the first result's formatted_address is used.
		if (results.length() == 0) return "";
		return results.getJSONObject(0).getString("formatted_address");
	}

	/**
	 * Country of the place at the point; "" when none.
	 */
	public String getCountryName(String lat, String lng) throws Exception {
		JSONArray results = getResults(reverse(lat, lng));
		// The search goes through results in order, then their components. It returns the
		// long_name of the first component whose types contain "country", e.g.
		// {"long_name":"France","types":["country","political"]} gives "France".
		for (int i = 0; i < results.length(); i++) {
			JSONArray components = results.getJSONObject(i).getJSONArray("address_components");
			for (int j = 0; j < components.length(); j++) {
				JSONObject component = components.getJSONObject(j);
				JSONArray types = component.getJSONArray("types");
				for (int k = 0; k < types.length(); k++) {
					if (types.getString(k).equals("country")) return component.getString("long_name");
				}
			}
		}
		return "";
	}

	private SimpleUrl reverse(String lat, String lng) {
		SimpleUrl url = new SimpleUrl(HOST, PATH);
		// Both values are passed through as text and joined with a comma, e.g. "1.3" and "103.8"
		// become latlng=1.3,103.8.
		url.addQueryString("latlng", lat + "," + lng);
		return url;
	}

	/**
	 * The "results" array; empty unless the status is "OK".
	 */
	private JSONArray getResults(SimpleUrl url) throws Exception {
		// Starting from an empty array means a null stream or a failed status yields length 0,
		// never null, so the callers' length checks are always safe.
		JSONArray results = new JSONArray();
		InputStream is = connectGet(url.toString());
		if (is != null) {
			String response = StringUtil.streamToString(is);
			Debug.i(response);
			JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
			// Any other status leaves the empty array in place.
			if (jsonObj.getString("status").equals("OK")) {
				results = jsonObj.getJSONArray("results");
			}
			is.close();
		}
		return results;
	}
}
