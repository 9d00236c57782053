package com.dorretra.android.model;

import java.util.ArrayList;

/**
 * Pairs one event poll with its list of questions, as public fields.
 */
public class EventPollDetail {

	public EventPoll event;
	public ArrayList<EventQuestion> questions;
}
