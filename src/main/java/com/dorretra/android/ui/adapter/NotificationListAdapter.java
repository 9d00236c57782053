/*
 * Adapts a list of Notification objects to ListView rows. The caller sets the list through
 * setData, and it is read on each bind. getView recycles rows through a ViewHolder and copies four
 * fields into them, with the photo loaded through Glide and cropped round. Nothing is formatted
 * here; each text goes in exactly as stored.
 */
package com.dorretra.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorretra.android.R;
import com.dorretra.android.model.Notification;
import com.dorretra.android.widget.CircleTransform;

import java.util.ArrayList;

/**
 * Each row shows one notification: the sender's round photo and name, the text and its time as
 * the server sent it.
 */
public class NotificationListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Held as given and null until setData is called, which getCount treats as an empty list.
	 */
	private ArrayList<Notification> mData;

	public NotificationListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	/**
	 * Does not notify the view; the caller has to call notifyDataSetChanged after replacing the
	 * list.
	 */
	public void setData(ArrayList<Notification> data) {
		mData = data;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int index) {
		return mData.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The position doubles as the id, so ids shift when the list changes.
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_notification, null);
			holder = new ViewHolder();
			holder.nameTv = (TextView) convertView.findViewById(R.id.tv_name);
			holder.contentTv = (TextView) convertView.findViewById(R.id.tv_content);
			holder.timeTv = (TextView) convertView.findViewById(R.id.tv_time);
			holder.photoIv = (ImageView) convertView.findViewById(R.id.iv_photo);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Notification notification = mData.get(index);
		holder.nameTv.setText(notification.username);
		holder.contentTv.setText(notification.content);
		// Any date formatting has to happen before the data reaches the adapter.
		holder.timeTv.setText(notification.time);
		// The placeholder covers a recycled row's old photo while the new one loads, and the same
		// default avatar stays if the load fails.
		Glide.with(mContext)
				.load(notification.photo)
				.placeholder(R.drawable.ic_user_default)
				.error(R.drawable.ic_user_default)
				.transform(new CircleTransform(mContext))
				.into(holder.photoIv);

		return convertView;
	}

	/**
	 * Four views looked up once per inflated row and kept in its tag.
	 */
	static class ViewHolder {
		public TextView nameTv;
		public TextView contentTv;
		public TextView timeTv;
		public ImageView photoIv;
	}
}
