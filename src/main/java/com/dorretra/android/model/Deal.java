package com.dorretra.android.model;

public class Deal {

	public String title;
	public String content;
	public String discount; // shown followed by "%"
	public String currency;
	public String price; // a String: setText(int) would take it for a resource id
	public String photoMini;
	public String photoLarge;
	public String link;

}
