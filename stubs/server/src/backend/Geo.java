/*
 * Stand-in for the geocoding web service the app's Geocoding class calls
 * (GET http://maps.googleapis.com/maps/api/geocode/json?address=... or ?latlng=lat,lng), part of
 * the backend replacement used for local runs and tests. It answers from the small place list in
 * stubs/server/places.json: forward lookups match names and addresses, reverse lookups take the
 * nearest place.
 */
package backend;

import backend.Server.Req;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class Geo {

	static JSONObject answer(Store s, Req q) throws Exception {
		JSONArray results = new JSONArray();
		if (q.has("latlng")) {
			String[] ll = q.get("latlng").split(",");
			double lat, lng;
			try {
				lat = Double.parseDouble(ll[0].trim());
				lng = Double.parseDouble(ll[1].trim());
			} catch (RuntimeException e) {
				return Server.put(new JSONObject(), "status", "INVALID_REQUEST", "results", results);
			}
			JSONObject best = null;
			double bestDistance = Double.MAX_VALUE;
			for (int i = 0; i < s.places.length(); i++) {
				JSONObject p = s.places.getJSONObject(i);
				double dLat = p.getDouble("latitude") - lat;
				double dLng = (p.getDouble("longitude") - lng) * Math.cos(Math.toRadians(lat));
				double d = dLat * dLat + dLng * dLng;
				if (d < bestDistance) {
					bestDistance = d;
					best = p;
				}
			}
			if (best != null) results.put(result(best));
		} else {
			String text = q.get("address").trim().toLowerCase(Locale.ROOT);
			if (text.isEmpty()) return Server.put(new JSONObject(), "status", "INVALID_REQUEST", "results", results);
			for (int i = 0; i < s.places.length(); i++) {
				JSONObject p = s.places.getJSONObject(i);
				String name = p.getString("name").toLowerCase(Locale.ROOT), address = p.getString("address").toLowerCase(Locale.ROOT);
				if (name.contains(text) || address.contains(text) || text.contains(name)) results.put(result(p));
			}
		}
		return Server.put(new JSONObject(), "status", results.length() > 0 ? "OK" : "ZERO_RESULTS", "results", results);
	}

	private static JSONObject result(JSONObject p) throws Exception {
		JSONObject country = Server.put(new JSONObject(), "long_name", p.getString("country"), "types", new JSONArray().put("country"));
		JSONObject location = Server.put(new JSONObject(), "lat", p.getDouble("latitude"), "lng", p.getDouble("longitude"));
		return Server.put(new JSONObject(), "formatted_address", p.getString("address"), "address_components",
				new JSONArray().put(country), "geometry", Server.put(new JSONObject(), "location", location));
	}
}
