package com.dorretra.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorretra.android.R;
import com.dorretra.android.model.User;

import java.util.ArrayList;

/**
 * Each row shows one phone-book number: the contact's name, the number and a mark that is green
 * while the row is selected (selected == 1). A contact with several numbers has several rows.
 */
public class ShareContactListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<User> mData;

	public ShareContactListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setData(ArrayList<User> data) {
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
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_friend, null);
			holder = new ViewHolder();
			holder.nameTv = (TextView) convertView.findViewById(R.id.tv_name);
			holder.phoneTv = (TextView) convertView.findViewById(R.id.tv_note);
			holder.photoIv = (ImageView) convertView.findViewById(R.id.iv_photo);
			holder.checkIv = (ImageView) convertView.findViewById(R.id.iv_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		User user = mData.get(index);
		holder.nameTv.setText(user.name);
		holder.phoneTv.setText(user.phone);
		holder.phoneTv.setVisibility(View.VISIBLE);
		// Contacts carry no photo, so every row shows the default avatar.
		holder.photoIv.setImageResource(R.drawable.ic_user_default);
		holder.checkIv.setVisibility(View.VISIBLE);
		holder.checkIv.setImageResource(user.selected == 1 ? R.drawable.ic_check_green : R.drawable.ic_check_grey);

		return convertView;
	}

	static class ViewHolder {
		public TextView nameTv;
		public TextView phoneTv;
		public ImageView photoIv;
		public ImageView checkIv;
	}
}
