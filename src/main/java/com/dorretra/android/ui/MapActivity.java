/*
 * Map picker that shows a location and lets the user tap a point to look up its address or country
 * name. onCreate reads the request type, starting address and action flag from saved state or the
 * launching intent. With an address it runs ResolveTask to geocode it and drop a marker; otherwise
 * it centres on a fixed default point. Each tap clears the markers, stores the point and runs
 * GeoTask, which turns it into mAddress. When the action flag is set, an accept button returns the
 * current mAddress to the caller.
 */
package com.dorretra.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorretra.android.R;
import com.dorretra.android.http.Geocoding;
import com.dorretra.android.model.GeoLocation;
import com.dorretra.android.util.Util;

import java.net.URL;
import java.util.ArrayList;

public class MapActivity extends BaseActivity implements GoogleMap.OnMapClickListener {
	
	private GoogleMap mMap;
	private GeoTask mGeoTask;
	private ResolveTask mResolveTask;

	private String mAddress = ""; // could be Address or country name		
	private String mType = ""; // request type, e.g. "country"
	/**
	 * Last tapped point, set in onMapClick before GeoTask starts and read on that task's
	 * background thread.
	 */
	private LatLng mPoint;

	/**
	 * Shared by both tasks, so onPause cancels whichever one is running.
	 */
	private boolean mIsLoading = false;
	/**
	 * Decides in onPrepareOptionsMenu whether the accept button appears.
	 */
	private boolean mIsAction = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_map);
		setupSubActivity(getString(R.string.text_map).toUpperCase(), R.drawable.ic_ab_pencil);
		setAppWallpaper();
		
		// Initialize variables
		Bundle data = savedInstanceState == null? getIntent().getExtras() : savedInstanceState;
		// Values come from the saved-state bundle when there is one, otherwise from the intent
		// extras.
		mType = data.getString(Util.getIntentName("req"));
		mAddress = data.getString(Util.getIntentName("address"));
		mIsAction = data.getBoolean(Util.getIntentName("action"));
		
		// Initialize map view
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map)).getMap();
		// getMap returns null when the maps service is unavailable, so an install panel is shown
		// whose button opens the store listing for the service and closes this screen.
		if (mMap == null) {
			View view = findViewById(R.id.ll_install_map);
			view.setVisibility(View.VISIBLE);
			view.findViewById(R.id.btn_install).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.google.android.gms"));
					startActivity(intent);
					finish();
				}
			});
			// Without a map there is nothing to resolve or mark.
			return;
		} else {
			mMap.setOnMapClickListener(this);
		}
		
		if (!TextUtils.isEmpty(mAddress)) {
			// Try resolving address
			mResolveTask = new ResolveTask();
			mResolveTask.execute();
		} else {
			// Move to SG by default
			double lat = 1.320939;
			double lng = 103.842537;
			Marker marker = mMap.addMarker(new MarkerOptions()
			.position(new LatLng(lat, lng))
			.title(""));
			marker.showInfoWindow();
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));	
		}
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys onCreate reads back from a restored bundle.
		outState.putString(Util.getIntentName("req"), mType);
		outState.putString(Util.getIntentName("address"), mAddress);
		outState.putBoolean(Util.getIntentName("action"), mIsAction);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
		// The menu is rebuilt each time, so accept appears only on screens opened with the action
		// flag.
		menu.clear();
		if (mIsAction) {
			getMenuInflater().inflate(R.menu.menu_accept, menu);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_accept:
			Intent intent = new Intent();
			// Returns whatever mAddress holds right now: the starting address or the last name
			// GeoTask produced.
			intent.putExtra(Util.getIntentName("address"), mAddress);
			setResult(RESULT_OK, intent);	
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		// Both tasks are checked because either may be in flight; cancel(true) routes them to
		// onCancelled, which clears the flag and closes the dialog.
		if (mIsLoading && mGeoTask != null) { mGeoTask.cancel(true); }
		if (mIsLoading && mResolveTask != null) { mResolveTask.cancel(true); }
		super.onPause();
	}
	
	@Override
	public void onMapClick(LatLng clickPoint) {
		mMap.animateCamera(CameraUpdateFactory.newLatLng(clickPoint));
		mPoint = clickPoint;		
		// Old markers and the old name are removed before the lookup, so only the new point's
		// marker remains once GeoTask finishes, and a failed lookup names nothing.
		mMap.clear();
		mAddress = "";
		mGeoTask = new GeoTask();
		mGeoTask.execute();
	}
	
	/** AsyncTask **/
	public class ResolveTask extends AsyncTask<URL, Integer, Long> {
		ProgressDialog progressDialog;
		GeoLocation location;
		
		public ResolveTask() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Resolving address...");
		}
		
		@Override
		protected void onCancelled() {
			mIsLoading = false;
			progressDialog.cancel();
		}

		@Override
		protected void onPreExecute() {
			mIsLoading = true;
			progressDialog.show();
		}

		@Override
		protected Long doInBackground(URL... urls) {
			long result = 0;
			try {
				String type = mType;
				Geocoding conn = new Geocoding();
				// Other request types geocode mAddress and keep only the first match; a null list
				// leaves location null, and an exception is caught with location still null. No
				// point has been tapped yet, so a country request names the country of that match.
				if (type.equals("country")) {
					ArrayList<GeoLocation> list = conn.getMatchAddress(mAddress);
					location = list != null ? list.get(0) : null;
					mAddress = conn.getCountryName(String.valueOf(location.latitude), String.valueOf(location.longitude));
				} else {
					ArrayList<GeoLocation> list = conn.getMatchAddress(mAddress);
					location = list != null ? list.get(0) : null;
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {	}

		@Override
		protected void onPostExecute(Long result) {
			mIsLoading = false;
			progressDialog.cancel();
			// A marker is drawn only when there is both a match and a non-empty address; the
			// match's coordinates are parsed from strings, and the camera zooms to level 15.
			if (location != null && !TextUtils.isEmpty(mAddress)) {
				double lat = Double.valueOf(location.latitude);
				double lng = Double.valueOf(location.longitude);
				Marker marker = mMap.addMarker(new MarkerOptions()
				.position(new LatLng(lat, lng))
				.title(mAddress));
				marker.showInfoWindow();
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));	
			} else {
				showInfo("Address not found");
			}				
		}
	}
	
	public class GeoTask extends AsyncTask<URL, Integer, Long> {
		ProgressDialog progressDialog;
		
		public GeoTask() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Getting address...");
		}
		
		@Override
		protected void onCancelled() {
			mIsLoading = false;
			progressDialog.cancel();
		}

		@Override
		protected void onPreExecute() {
			mIsLoading = true;
			progressDialog.show();
		}

		@Override
		protected Long doInBackground(URL... urls) {
			long result = 0;
			try {
				String type = mType;
				Geocoding conn = new Geocoding();
				// Country requests store only the country name; other requests store a place name.
				// In both cases the coordinates are passed as decimal strings.
				if (type.equals("country")) {
					mAddress = conn.getCountryName(String.valueOf(mPoint.latitude), String.valueOf(mPoint.longitude));
				} else {
					mAddress = conn.getLocationName(String.valueOf(mPoint.latitude), String.valueOf(mPoint.longitude));
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {	}

		@Override
		protected void onPostExecute(Long result) {
			mIsLoading = false;
			progressDialog.cancel();
			// The red marker is placed at the tapped point and titled with mAddress; an empty name
			// shows the not-found message instead.
			if (!TextUtils.isEmpty(mAddress)) {
				mMap.addMarker(new MarkerOptions()
						.position(mPoint)
						.title(mAddress)
						.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))).showInfoWindow();	
			} else {
				showInfo("Address not found");
			}			
		}
	}
}
