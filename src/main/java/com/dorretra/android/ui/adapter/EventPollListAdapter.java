/*
 * Renders poll rows for events, reusing views through a ViewHolder kept in each row's tag. setData
 * stores the list together with a type string that getView reads on every call to choose how the
 * event date is built. Each row shows a date, the event's timeLeft text or a computed countdown,
 * vote counts and a photo. Like and dislike taps go back to the OnActionClickListener given at
 * construction, with the row index and a vote value.
 */
package com.dorretra.android.ui.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorretra.android.R;
import com.dorretra.android.model.EventPoll;
import com.dorretra.android.util.DateUtil;
import com.dorretra.android.util.Debug;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class EventPollListAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private Context mContext;
	private ArrayList<EventPoll> mData;
	private OnActionClickListener mListener;
	private String mType;
	
	/**
	 * Receives the row position and "1" for a like or "0" for a dislike.
	 */
	public interface OnActionClickListener {
		public void onClick(int position, String like);
	}
	
	public EventPollListAdapter(Context context, OnActionClickListener listener) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mListener = listener;
	}
	
	public void setData(ArrayList<EventPoll> data, String type) {
		mData = data;
		mType = type;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int index) {
		return null;
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its views looked up once, and recycled rows take them back
		// from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_event_poll, null);
			holder = new ViewHolder();
			holder.photoIv = (ImageView) convertView.findViewById(R.id.iv_photo);
			holder.titleTv = (TextView) convertView.findViewById(R.id.tv_title);
			holder.dateTv = (TextView) convertView.findViewById(R.id.tv_date);
			holder.timeLeftTv = (TextView) convertView.findViewById(R.id.tv_time);
			holder.postedByTv = (TextView) convertView.findViewById(R.id.tv_posted_by);
			holder.likesTv = (TextView) convertView.findViewById(R.id.tv_likes);
			holder.dislikesTv = (TextView) convertView.findViewById(R.id.tv_dislikes);
			holder.commentsTv = (TextView) convertView.findViewById(R.id.tv_num_comments);
			holder.descriptionTv = (TextView) convertView.findViewById(R.id.tv_description);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final EventPoll event = mData.get(index);
		
		String eventDate = "";
		long eventTimeInMilis = 0;
		
		// Non-public types parse date and time into milliseconds, and that value also feeds the
		// countdown below.
		if(!mType.equals("public")) {
			String timeString = event.date + " " + event.time;
			eventTimeInMilis = DateUtil.timeStringToMilis(timeString);
			eventDate = DateUtil.timeMilisToString(eventTimeInMilis, "dd MMM yyyy, hh.mma");
		} else {
			// For a postTime like "12 Jan 2016, 14:30 PM", time[1] becomes "14:30PM", hour "14"
			// and suffix "30PM", giving "12 Jan 2016, 2.30pm". The text needs a comma, a two-digit
			// hour and at least seven characters after the comma once spaces are removed, or
			// split, substring or valueOf throws.
			String[] time = event.postTime.split(",");
			time[1] = time[1].replace(" ", "");
			String hour = time[1].substring(0, 2);
			String suffix = time[1].substring(3, 7);
			
			Debug.i("--- " + hour);
			
			int hourInt = Integer.valueOf(hour);
			
			// Hours 13 to 23 become 1 to 11, while 0 and 12 are left as they are.
			if(hourInt > 12) {
				hourInt -= 12;
			}
			
			eventDate = time[0] + ", " + String.valueOf(hourInt) + "." + suffix.toLowerCase();
		}
		
		long systemTimeInMilis = System.currentTimeMillis();
		
		// A non-empty timeLeft from the event is shown as is; otherwise a countdown is computed,
		// falling back to "-" when the event is not in the future. In the public branch
		// eventTimeInMilis stays 0, so an empty timeLeft always shows "-" there.
		String timeLeft = event.timeLeft;
		if(timeLeft.length() == 0) {
			timeLeft = "-";
			
			if((eventTimeInMilis - systemTimeInMilis) > 0) {
				// Remaining time until the event, split into days, hours, minutes and seconds
				long remainingMilis = eventTimeInMilis - systemTimeInMilis;
				DecimalFormat df = new DecimalFormat("00");
				DecimalFormat dfdays = new DecimalFormat("000");
				// The fractional day count only decides the width: 100 days or more prints three
				// digits, and fewer prints two, such as "05 days".
				double days = ((double) eventTimeInMilis - (double) systemTimeInMilis)/DateUtils.DAY_IN_MILLIS;
				// For example, 90061000 ms gives 1 day, 1 h, 1 m and 1 s.
				int wholeDays = (int) (remainingMilis / 1000 / 60 / 60 / 24);
				int hours = (int) ((remainingMilis / 1000 - (24 * 60 * 60) * wholeDays) / 3600);
				int minutes = (int) ((remainingMilis / 1000 - (24 * 60 * 60) * wholeDays - (hours * 60 * 60)) / 60);
				// Seconds need no day or hour subtraction, because whole days and hours are
				// multiples of 60 seconds.
				int seconds = (int) ((remainingMilis / 1000) % 60);
				
				String dayFormating = (days >= 100 ) ? dfdays.format(wholeDays) : df.format(wholeDays);
				
				timeLeft = (dayFormating + " days, " + df.format(hours) + "h:" + df.format(minutes) + "m:" + df.format(seconds) + "s");
			}
			
		}
		
		holder.titleTv.setText(event.title);
		holder.postedByTv.setText("Posted by: " + event.user);
		holder.dateTv.setText("Event Date: " + eventDate);
		holder.timeLeftTv.setText("Time Left: " + timeLeft);
		holder.commentsTv.setText(String.valueOf(event.totalComment) + " COMMENTS");
		holder.descriptionTv.setText(event.description);
		holder.likesTv.setText(String.valueOf(event.totalLike) + " LIKES");
		holder.dislikesTv.setText(String.valueOf(event.totalDislike) + " DISLIKES");
		
		int colorOrange = mContext.getResources().getColor(R.color.text_color_orange);
		int colorBlack = mContext.getResources().getColor(R.color.text_color_black);
		int colorBrown = mContext.getResources().getColor(R.color.text_color_brown);
		
		// Backgrounds mark the user's own vote: brown when liked or disliked, otherwise orange for
		// likes and black for dislikes.
		holder.likesTv.setBackgroundColor((event.liked == 1) ? colorBrown : colorOrange);
		// Both branches attach the same listeners, which only report a vote the user has not
		// already cast, so tapping an active vote does nothing.
		if(!mType.equals("private")) {
			
			holder.likesTv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(event.liked != 1) {
						mListener.onClick(index, "1");
					}
				}
			});
			holder.dislikesTv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(event.disliked != 1) {
						mListener.onClick(index, "0");
					}
				}
			});
		} else {
			holder.likesTv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(event.liked != 1) {
						mListener.onClick(index, "1");
					}
				}
			});
			holder.dislikesTv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(event.disliked != 1) {
						mListener.onClick(index, "0");
					}
				}
			});
		}
	
		holder.dislikesTv.setBackgroundColor((event.disliked == 1) ? colorBrown : colorBlack);
		
		// Loading into the holder's view replaces any request left from the row's earlier use, and
		// the default drawable shows while loading and on error.
		Glide.with(mContext)
        .load(event.photo)
        .asBitmap()
        .placeholder(R.drawable.ic_default)
        .error(R.drawable.ic_default)
        .into(holder.photoIv);
		
		return convertView;
	}
	
	static class ViewHolder {
		public ImageView photoIv;
		public TextView titleTv;
		public TextView dateTv;
		public TextView timeLeftTv;
		public TextView postedByTv;
		public TextView likesTv;
		public TextView dislikesTv;
		public TextView commentsTv;
		public TextView descriptionTv;
		
	}
}
