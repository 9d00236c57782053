/*
 * Data for one option of an event, with its voters, passed between Android components as a
 * Parcelable. The Parcel constructor reads fields in exactly the order writeToParcel writes them,
 * and CREATOR is how Android reaches that constructor.
 */
package com.dorretra.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class EventOption implements Parcelable {

	public String id;
	public String title;
	public String price;
	public String address;
	public String photo;

	public String description;
	public int numberOfAttendee;
	public int isDefault = 1;
	
	// local variable to store voted
	public int hasVote = 0; //0 : not voted, 1: voted current option
	/**
	 * Initialized here so the list is non-null for new options and is already in place before the
	 * Parcel constructor fills it.
	 */
	public ArrayList<User> voters = new ArrayList<User>();

	public static final Parcelable.Creator<EventOption> CREATOR = new Parcelable.Creator<EventOption>() {
		public EventOption createFromParcel(Parcel in) {
			return new EventOption(in);
		}

		public EventOption[] newArray(int size) {
			return new EventOption[size];
		}
	};

	public EventOption(){}

	public EventOption(Parcel in) {
		id = in.readString();
		title = in.readString();		
		price = in.readString();
		address = in.readString();
		description = in.readString();
		photo = in.readString();
		numberOfAttendee = in.readInt();
		isDefault = in.readInt();
		hasVote = in.readInt();
		// Needs voters to be non-null already; each element is rebuilt through User.CREATOR,
		// matching writeTypedList below.
		in.readTypedList(voters, User.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(id);
		parcel.writeString(title);
		parcel.writeString(price);
		parcel.writeString(address);
		parcel.writeString(description);
		parcel.writeString(photo);
		parcel.writeInt(numberOfAttendee);
		parcel.writeInt(isDefault);
		parcel.writeInt(hasVote);
		parcel.writeTypedList(voters);
	}

}
