// Stand-in for the Google Maps API's SupportMapFragment: a support Fragment whose plain view passes
// taps to its GoogleMap; no map tiles are drawn.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final GoogleMap mMap = new GoogleMap();

	/**
	 * Never null here, even before the view exists, whereas the Maps API's getMap can return null
	 * until the map is ready.
	 */
	public GoogleMap getMap() {
		return mMap;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		view.setBackgroundColor(0xFFE8E4DA);
		final int slop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
		view.setOnTouchListener(new View.OnTouchListener() {
			private float mDownX, mDownY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					mDownX = event.getX();
					mDownY = event.getY();
				} else if (event.getActionMasked() == MotionEvent.ACTION_UP
						&& Math.hypot(event.getX() - mDownX, event.getY() - mDownY) < slop) {
					mMap.onTap(v, event.getX(), event.getY());
				}
				return true;
			}
		});
		return view;
	}
}
