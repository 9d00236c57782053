/*
 * Holds an event, two vote-status strings and its options; getTotalVotes adds up every option's
 * numberOfAttendee and returns 0 when options is null.
 */
package com.dorretra.android.model;

import java.util.ArrayList;

public class EventDetail {

	public Event event;
	public String pendingVotes;
	public String isConfirmed;
	
	public ArrayList<EventOption> options;
	
	public int getTotalVotes(){
		int total = 0;
		if(options != null){
			for(EventOption option : options){
				total += option.numberOfAttendee;
			}
		}
		
		return total;
	}
}
