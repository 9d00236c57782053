package com.dorretra.android.model;

import java.util.ArrayList;

public class Event {

	public String id;
	public String title;
	public String date; // yyyy-MM-dd
	public String time; // HH:mm:ss
	public String cutoffDate;
	public String cutoffTime;
	public String user;
	public String numberOfAttendee;
	public String type; // "hosted" or invited
	public String timeLeft;
	public String feature; // "main", "pending" or "history"
	public String hostOptionId;

	// stays empty when nobody voted
	public ArrayList<User> voters = new ArrayList<User>();

}
