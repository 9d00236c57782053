// Stand-in for the Google Maps API's Marker: a marker kept by the stand-in GoogleMap (no renderer).
package com.google.android.gms.maps.model;

public final class Marker {

	final LatLng position;
	final String title;
	final BitmapDescriptor icon;
	boolean infoWindowShown;

	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		icon = options.icon;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}
}
