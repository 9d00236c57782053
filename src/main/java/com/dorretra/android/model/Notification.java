package com.dorretra.android.model;

/**
 * Plain record of one notification: sender, type, related event, content and time, all strings.
 */
public class Notification {

	public String id;
	public String userid;
	public String username;
	public String photo;
	public String type;
	public String eventId;
	public String content;
	public String time;
}
