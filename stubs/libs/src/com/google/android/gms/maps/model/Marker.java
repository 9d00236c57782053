// Stand-in for the Google Maps API's Marker: a marker kept by the stand-in GoogleMap (no renderer).
package com.google.android.gms.maps.model;

public final class Marker {

	final String title;

	public Marker(MarkerOptions options) {
		title = options.title;
	}

	/** Nothing is drawn, so there is no info window to show. */
	public void showInfoWindow() {
	}
}
