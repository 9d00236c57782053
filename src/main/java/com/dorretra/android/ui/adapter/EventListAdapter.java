/*
 * Binds events to list rows that show day, month, time, title, a host marker, a calendar icon and
 * a strip of voter photos. An adapter-wide type string decides whether the rows show the calendar
 * icon, and its taps go to an OnCalendarClickListener with the row position. getView reuses rows
 * through a ViewHolder tag. It parses each event's date and time once into milliseconds, formats
 * the three date labels from that value, and rebuilds the voter strip from scratch.
 */
package com.dorretra.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorretra.android.R;
import com.dorretra.android.model.Event;
import com.dorretra.android.util.DateUtil;
import com.dorretra.android.widget.CircleTransform;

import java.util.ArrayList;

import org.ocpsoft.prettytime.PrettyTime;

public class EventListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<Event> mData;
    private Context mContext;
    private String mType;
    private PrettyTime mPrettyTime;
    private OnCalendarClickListener mListener;

    public EventListAdapter(Context context, OnCalendarClickListener listener, String type) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mListener = listener;
        mType = type;
        mPrettyTime = new PrettyTime();
    }

    public interface OnCalendarClickListener {
        void onClick(int position);
    }

    public void setData(ArrayList<Event> list) {
        mData = list;
    }

    public int getCount() {
        return (mData == null) ? 0 : mData.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_event, null);
            holder = new ViewHolder();
            holder.dateTv = (TextView) convertView.findViewById(R.id.tv_date);
            holder.timeTv = (TextView) convertView.findViewById(R.id.tv_time);
            holder.monthTv = (TextView) convertView.findViewById(R.id.tv_month);
            holder.titleTv= (TextView) convertView.findViewById(R.id.tv_title);
            holder.hostIv = (ImageView) convertView.findViewById(R.id.iv_host);
            holder.calIv = (ImageView) convertView.findViewById(R.id.iv_calendar);
            holder.voterLl = (LinearLayout) convertView.findViewById(R.id.layout_voters);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Event event = mData.get(position);
        // Date and time are joined with a space and parsed as one value, and the three labels
        // below are all formatted from it.
        String dateTime = event.date + " " + event.time;
        long miliSeconds = DateUtil.timeStringToMilis(dateTime);
        String date = DateUtil.timeMilisToString(miliSeconds, "dd");
        String month = DateUtil.timeMilisToString(miliSeconds, "LLL");
        // "dd" gives a two-digit day, "LLL" a short month name and "hh:mma" a 12-hour time with
        // marker, lowercased below to a form like "02:30pm".
        String time = DateUtil.timeMilisToString(miliSeconds, "hh:mma");
        holder.dateTv.setText(date);
        holder.timeTv.setText(time.toLowerCase());
        holder.monthTv.setText(month.toUpperCase());
        holder.titleTv.setText(event.title);

        // Only type "hosted" shows the host icon; INVISIBLE keeps its space in the layout, unlike
        // the GONE used for the calendar icon.
        if (event.type.equals("hosted")) {
            holder.hostIv.setVisibility(View.VISIBLE);
        } else {
            holder.hostIv.setVisibility(View.INVISIBLE);
        }
        // The type is fixed per adapter, so this icon is shown on all rows or on none.
        if (mType.equals("1")) {
            holder.calIv.setVisibility(View.VISIBLE);
        } else {
            holder.calIv.setVisibility(View.GONE);
        }
        // The listener is set even when the icon is gone, and it is replaced on each bind so it
        // carries the current position.
        holder.calIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClick(position);
            }
        });
        // event.voters must not be null; an empty list hides the strip.
        if (event.voters.size() > 0) {
            holder.voterLl.setVisibility(View.VISIBLE);
            // A recycled row still holds the previous event's voter images, so these are cleared
            // before this event's are added.
            holder.voterLl.removeAllViews();
            int size = event.voters.size();
            for (int k=0; k<size; k++) {
                ImageView imageView = new ImageView(mContext);
                // Each voter image is a square with sides of voters_width and a right margin of
                // margin_voters, loaded through CircleTransform with the default user picture
                // while loading and on error.
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                        (int) mContext.getResources().getDimension(R.dimen.voters_width),
                        (int) mContext.getResources().getDimension(R.dimen.voters_width));
                lparams.setMargins(0, 0,
                        (int) mContext.getResources().getDimension(R.dimen.margin_voters), 0);
                imageView.setLayoutParams(lparams);
                Glide.with(mContext)
                        .load(event.voters.get(k).photo)
                        .placeholder(R.drawable.ic_user_default)
                        .error(R.drawable.ic_user_default)
                        .transform(new CircleTransform(mContext))
                        .into(imageView);
                holder.voterLl.addView(imageView);
            }
        } else {
            holder.voterLl.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Caches the child views, so findViewById runs only on first inflation.
     */
    static class ViewHolder {
        public TextView dateTv;
        public TextView timeTv;
        public TextView monthTv;
        public TextView titleTv;
        public ImageView hostIv;
        public ImageView calIv;
        public LinearLayout voterLl;
    }
}
