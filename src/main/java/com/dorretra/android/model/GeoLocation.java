package com.dorretra.android.model;

/**
 * Address text together with its latitude and longitude, held as public fields.
 */
public class GeoLocation {

	public String address;
	public double latitude;
	public double longitude;
	
}
