/*
 * A poll question with up to three option texts and the chosen option, made Parcelable so lists of
 * them fit into a Bundle or an Intent. Six strings are written and read back in the same order.
 * The default "0" of selected is replaced by whatever value was written.
 */
package com.dorretra.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class EventQuestion implements Parcelable {

	public String id;
	public String question;
	public String option1;
	public String option2;
	public String option3;
	public String selected = "0"; // chosen option "1", "2" or "3"; "0": none

	public static final Parcelable.Creator<EventQuestion> CREATOR = new Parcelable.Creator<EventQuestion>() {
		public EventQuestion createFromParcel(Parcel in) {
			return new EventQuestion(in);
		}

		public EventQuestion[] newArray(int size) {
			return new EventQuestion[size];
		}
	};

	public EventQuestion() {}

	/**
	 * Reads must follow writeToParcel in the same order.
	 */
	protected EventQuestion(Parcel in) {
		id = in.readString();
		question = in.readString();
		option1 = in.readString();
		option2 = in.readString();
		option3 = in.readString();
		selected = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(question);
		dest.writeString(option1);
		dest.writeString(option2);
		dest.writeString(option3);
		dest.writeString(selected);
	}
}
