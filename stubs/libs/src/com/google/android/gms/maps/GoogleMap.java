// Stand-in for the Google Maps API's GoogleMap: keeps its markers, camera and click listener (no
// renderer); a tap on the map view is turned into a LatLng through the camera (Web Mercator).
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	final List<Marker> markers = new ArrayList<Marker>();
	LatLng target = new LatLng(0, 0);
	float zoom = 2;
	OnMapClickListener clickListener;

	public void setOnMapClickListener(OnMapClickListener listener) {
		clickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	public void moveCamera(CameraUpdate update) {
		target = update.target;
		if (!Float.isNaN(update.zoom)) zoom = update.zoom;
	}

	/** Nothing is drawn, so the camera gets there at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/** A tap at (x, y) px on the map view, whose centre shows the camera target. */
	void onTap(View view, float x, float y) {
		if (clickListener == null) return;
		float density = view.getResources().getDisplayMetrics().density;
		double world = 256 * Math.pow(2, zoom); // world size in dp at this zoom
		double sin = Math.sin(Math.toRadians(target.latitude));
		double px = (target.longitude + 180) / 360 * world + (x - view.getWidth() / 2f) / density;
		double py = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world
				+ (y - view.getHeight() / 2f) / density;
		clickListener.onMapClick(new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / world)))),
				px / world * 360 - 180));
	}
}
