package com.dorretra.android.model;

/**
 * One side-menu entry: a title, an int icon value and a mutable selected flag, initially false.
 */
public class SideMenu {

	public String title;
	public int icon;

	public boolean isSelected = false;
	
	public SideMenu(String title, int icon){
		this.title = title;
		this.icon = icon;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
}
