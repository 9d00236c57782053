/*
 * Backs a list of friends to pick from. setData hands over the list, and getCount and getView read
 * it. getView reuses recycled rows through a ViewHolder kept in each row's tag.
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
import com.dorretra.android.model.User;
import com.dorretra.android.widget.CircleTransform;

import java.util.ArrayList;

/**
 * Each row shows a friend's round photo, name and a mark that is green while the friend is
 * selected (selected == 1). The list is kept by reference, so a toggled flag shows after
 * notifyDataSetChanged.
 */
public class ShareFriendListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private ArrayList<User> mData;

	public ShareFriendListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	public void setData(ArrayList<User> data) {
		mData = data;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the ListView can be attached before setData is
		// called.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int index) {
		return mData.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The id is the row position, so it follows the row if the list changes.
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row looks up its views once and stores them in its tag; a recycled row takes the
		// holder back from the tag instead.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_friend, null);
			holder = new ViewHolder();
			holder.nameTv = (TextView) convertView.findViewById(R.id.tv_name);
			holder.photoIv = (ImageView) convertView.findViewById(R.id.iv_photo);
			holder.checkIv = (ImageView) convertView.findViewById(R.id.iv_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		User user = mData.get(index);
		holder.nameTv.setText(user.name);
		// This is forced visible on every bind because ZapFriendListAdapter uses the same
		// list_item_friend layout and hides this mark.
		holder.checkIv.setVisibility(View.VISIBLE);
		holder.checkIv.setImageResource(user.selected == 1 ? R.drawable.ic_check_green : R.drawable.ic_check_grey);
		// Glide loads into the reused ImageView, with the default icon shown both while loading
		// and when the load fails.
		Glide.with(mContext)
				.load(user.photo)
				.placeholder(R.drawable.ic_user_default)
				.error(R.drawable.ic_user_default)
				.transform(new CircleTransform(mContext))
				.into(holder.photoIv);

		return convertView;
	}

	/**
	 * Keeps the row's views so findViewById runs only when a row is first inflated.
	 */
	static class ViewHolder {
		public TextView nameTv;
		public ImageView photoIv;
		public ImageView checkIv;
	}
}
