// Stand-in for the Google Maps API's BitmapDescriptor: a marker image (nothing is drawn here).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
