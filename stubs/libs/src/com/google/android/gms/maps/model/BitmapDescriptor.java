// Stand-in for the Google Maps API's BitmapDescriptor: a marker image, here a pin of one hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
