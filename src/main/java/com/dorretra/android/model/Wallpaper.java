package com.dorretra.android.model;

/**
 * Wallpaper choice with id, title and photo strings, plus a selected flag that defaults to false.
 */
public class Wallpaper {

	public String id;
	public String title;
	public String photo;

	public boolean selected = false;
	
}
