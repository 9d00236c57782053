/*
 * Client-side record of an event poll: server fields, like and vote counters, local like and vote
 * flags, and optional question and comment lists. It travels between Android components as a
 * Parcelable, so the Parcel constructor and writeToParcel must keep the same field order.
 * isExpired reads the sign of timeLeft, and getEventDate builds a Date from date and time, or from
 * postTime for public events.
 */
package com.dorretra.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorretra.android.util.DateUtil;
import com.dorretra.android.util.Debug;

import java.util.ArrayList;
import java.util.Date;

public class EventPoll implements Parcelable {

	public String id;
	public String code;
	public String title;
	public String description;
	public String photo;
	public String date;
	public String time;
	public String user;
	public String location;
	public String pax;
	public String postTime; // public event
	public String type;
	public String feature;
	public String canVote;
	public String canEdit;
	public int totalLike;
	public int totalDislike;
	public int totalLikeFemale;
	public int totalLikeMale;
	public int totalComment;
	public int totalVoteMale;
	public int totalVoteFemale;
	public int costPerPax;

	// local variable to store like or dislike
	public int liked = 0;
	public int disliked = 0;
	public int hasBadge = 0;
	public String timeLeft; // for public: -4 21:50:52
	public String cutOffDate;
	public String cutOffTime; // 21:30

	public int voteFlag; // 1: voted
	
	public ArrayList<EventQuestion> questions;
	public ArrayList<Comment> comments;

	public static final Parcelable.Creator<EventPoll> CREATOR = new Parcelable.Creator<EventPoll>() {
		public EventPoll createFromParcel(Parcel in) {
			return new EventPoll(in);
		}

		public EventPoll[] newArray(int size) {
			return new EventPoll[size];
		}
	};

	public EventPoll() {}
	
	/**
	 * Each read must match the write at the same position in writeToParcel; a field added to only
	 * one side makes every later field read the wrong bytes.
	 */
	protected EventPoll(Parcel in) {
		id = in.readString();
		code = in.readString();
		title = in.readString();		
		description = in.readString();
		photo = in.readString();
		date = in.readString();
		time = in.readString();
		user = in.readString();
		location = in.readString();
		pax = in.readString();
		postTime = in.readString();
		type = in.readString();
		feature = in.readString();
		canVote = in.readString();
		totalLike = in.readInt();
		totalDislike = in.readInt();
		totalLikeMale = in.readInt();
		totalLikeFemale = in.readInt();
		totalComment = in.readInt();
		liked = in.readInt();
		disliked = in.readInt();
		totalVoteMale = in.readInt();
		totalVoteFemale = in.readInt();
		hasBadge = in.readInt();
		costPerPax = in.readInt();
		// A presence byte of 0x01 comes before a written list; any other byte restores the list as
		// null, so null and empty lists come back as they went in.
		if (in.readByte() == 0x01) {
			comments = new ArrayList<Comment>();
			in.readList(comments, Comment.class.getClassLoader());
		} else {
			comments = null;
		}
		if (in.readByte() == 0x01) {
			questions = new ArrayList<EventQuestion>();
			in.readList(questions, EventQuestion.class.getClassLoader());
		} else {
			questions = null;
		}
		timeLeft = in.readString();
		cutOffDate = in.readString();
		cutOffTime = in.readString();
		voteFlag = in.readInt();
		canEdit = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(code);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(photo);
		dest.writeString(date);
		dest.writeString(time);
		dest.writeString(user);
		dest.writeString(location);
		dest.writeString(pax);
		dest.writeString(postTime);
		dest.writeString(type);
		dest.writeString(feature);
		dest.writeString(canVote);
		dest.writeInt(totalLike);
		dest.writeInt(totalDislike);
		dest.writeInt(totalLikeMale);
		dest.writeInt(totalLikeFemale);
		dest.writeInt(totalComment);
		dest.writeInt(liked);
		dest.writeInt(disliked);
		dest.writeInt(totalVoteMale);
		dest.writeInt(totalVoteFemale);
		dest.writeInt(hasBadge);
		dest.writeInt(costPerPax);
		// A flag byte is written ahead of each list so that a null list can be told apart from an
		// empty one when it is read back.
		if (comments == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
            dest.writeList(comments);
        }
		if (questions == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
            dest.writeList(questions);
        }
		dest.writeString(timeLeft);
		dest.writeString(cutOffDate);
		dest.writeString(cutOffTime);
		dest.writeInt(voteFlag);
		dest.writeString(canEdit);
	}

    /**
     * A leading minus in timeLeft, as in the example -4 21:50:52, means the cut-off has passed;
     * timeLeft must be non-null.
     */
    public boolean isExpired(){
        if(timeLeft.trim().startsWith("-")){
            return true;
        }
        return false;
    }
    public java.util.Date getEventDate(){
        Date result = null;
        // type must be non-null; any value other than "public" uses date and time joined by one
        // space.
        if(!type.equals("public")) {
            String stringDate = date + " " + time;
            result = DateUtil.stringToDateTime(stringDate);
        }else{
            // postTime holds "<day month year>, <hour>.<minute><am/pm>"
            String[] split = postTime.split(",");
            // Example: a time part " 09.30 PM" becomes "09.30PM", so hourText is "09" and ap is
            // "30PM", meaning ap carries the minutes as well as the marker; a two-digit hour is
            // assumed.
            split[1] = split[1].replace(" ","");
            String hourText = split[1].substring(0, 2);
            String ap = split[1].substring(3, 7);
            Debug.i("--- " + hourText);
            int hour = Integer.valueOf(hourText);
            // Hours above 12 are folded onto the 12-hour clock that the hh pattern expects, so 21
            // becomes 9.
            if(hour > 12){
                hour = hour - 12;
            }
            // Continuing the example, hour 9 and "30pm" give "<day part>, 9.30pm", which is parsed
            // with the pattern dd MMM yyyy, hh.mma.
            result = DateUtil.stringToDateTime(split[0] + ", " + String.valueOf(hour) + "." + ap.toLowerCase(), "dd MMM yyyy, hh.mma");
        }
        return result;
    }
}
