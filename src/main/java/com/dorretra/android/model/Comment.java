/*
 * A user comment with like and dislike counts and the viewer's own vote and report state, made
 * Parcelable so it can be passed between Android components. The Parcel constructor reads five
 * strings and then four ints in exactly the order writeToParcel writes them. CREATOR rebuilds each
 * instance through that constructor.
 */
package com.dorretra.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Comment implements Parcelable {

	public String id;
	public String time;
	public String content;
	public String user;
	public String photo;
	public int like;
	public int dislike;
	public int voteFlag = -1; // -1: not voted, 0: voted down, 1: voted up
	public int reportFlag = 0; // 1: already reported

	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		public Comment createFromParcel(Parcel in) {
			return new Comment(in);
		}

		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};

	public Comment() {}

	/**
	 * Reads must follow writeToParcel in the same order.
	 */
	protected Comment(Parcel in) {
		id = in.readString();
		time = in.readString();
		content = in.readString();
		user = in.readString();
		photo = in.readString();
		like = in.readInt();
		dislike = in.readInt();
		voteFlag = in.readInt();
		reportFlag = in.readInt();
	}

	/**
	 * Only the value 1 counts as reported; any other value gives false.
	 */
	public boolean hasReport() {
		return reportFlag == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(time);
		dest.writeString(content);
		dest.writeString(user);
		dest.writeString(photo);
		dest.writeInt(like);
		dest.writeInt(dislike);
		dest.writeInt(voteFlag);
		dest.writeInt(reportFlag);
	}
}
