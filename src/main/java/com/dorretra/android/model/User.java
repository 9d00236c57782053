/*
 * Account record for a user, with profile fields, login token, consent flags and a selection
 * marker, passed between Android components as a Parcelable. The Parcel constructor reads every
 * field in the order writeToParcel writes them, and CREATOR exposes that constructor to Android,
 * so the two orders must change together. Type lists the two string values defined for the type
 * field.
 */
package com.dorretra.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {

	public String id;
	public String name;
	public String email;
	public String firstName;
	public String lastName;
	public String gender;
	public String photo;
	
	public String interests;
	public String sports;
	public String phone;

	/**
	 * @see Type
	 */
	public String type;
	
	public String category;
	public String dob;
	public String token;
	public String appId;
	public String inviteStatus;
	
	public String loginType;
	
	// for selection
	public int selected = 0;
	
	/**
	 * These ints start at 0 and are parcelled after all the strings, so they keep their values
	 * through writeToParcel and the Parcel constructor.
	 */
	public int readTerm = 0;
	public int readPrivacy = 0;
	public int firstLogin = 0;

	public static class Type {
		public static final String SNIFF = "sniff";
		public static final String FACEBOOK = "fb";
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	public User() {
	}

	/**
	 * Reads seventeen strings and then four ints; any mismatch with writeToParcel shifts every
	 * later field.
	 */
	public User(Parcel in) {
		id = in.readString();
		name = in.readString();		
		email = in.readString();
		firstName = in.readString();
		lastName = in.readString();
		gender = in.readString();
		photo = in.readString();
		
		interests = in.readString();
		sports = in.readString();
		phone = in.readString();
		
		type = in.readString();
		
		category = in.readString();
		dob = in.readString();
		token = in.readString();
		
		appId = in.readString();
		inviteStatus = in.readString();
		loginType = in.readString();
		
		selected = in.readInt();
		
		readTerm = in.readInt();
		readPrivacy = in.readInt();
		firstLogin = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(name);
		out.writeString(email);
		out.writeString(firstName);
		out.writeString(lastName);
		out.writeString(gender);
		out.writeString(photo);
		
		out.writeString(interests);
		out.writeString(sports);
		out.writeString(phone);
		
		out.writeString(type);
		
		out.writeString(category);
		out.writeString(dob);
		out.writeString(token);
		
		out.writeString(appId);
		out.writeString(inviteStatus);
		out.writeString(loginType);
		
		out.writeInt(selected);
		
		out.writeInt(readTerm);
		out.writeInt(readPrivacy);
		out.writeInt(firstLogin);
	}
	
}
