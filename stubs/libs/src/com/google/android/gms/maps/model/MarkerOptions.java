// Stand-in for the Google Maps API's MarkerOptions.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	String title;

	public MarkerOptions position(LatLng position) {
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}
}
