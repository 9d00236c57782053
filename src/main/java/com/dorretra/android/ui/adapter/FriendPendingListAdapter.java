/*
 * Binds pending friend requests to ListView rows and turns button taps into position callbacks.
 * The listener is fixed at construction and the caller supplies the list. Each getView inflates or
 * recycles a row, fills the name and photo, and attaches fresh accept and deny handlers that
 * capture the row's index. The adapter changes no data itself: what accept or deny does, and any
 * refresh afterwards, is up to the listener.
 */
package com.dorretra.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorretra.android.R;
import com.dorretra.android.model.User;
import com.dorretra.android.widget.CircleTransform;

import java.util.ArrayList;

/**
 * Each row shows one pending friend request: the requester's round photo and name, with accept
 * and deny buttons whose clicks are passed back by position to the listener.
 */
public class FriendPendingListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private ArrayList<User> mData;
	/**
	 * Receives positions, not users, so it has to look the user up in the same list last given to
	 * setData.
	 */
	private OnActionClickListener mListener;

	public interface OnActionClickListener {
		void onAccept(int position);
		void onDeny(int position);
	}

	public FriendPendingListAdapter(Context context, OnActionClickListener listener) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mListener = listener;
	}

	public void setData(ArrayList<User> data) {
		mData = data;
	}

	@Override
	public int getCount() {
		// Zero until setData supplies a list.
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

	/**
	 * The index is final because the click handlers created below capture it.
	 */
	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_friend_pending, null);
			holder = new ViewHolder();
			holder.nameTv = (TextView) convertView.findViewById(R.id.tv_name);
			holder.photoIv = (ImageView) convertView.findViewById(R.id.iv_photo);
			holder.acceptBtn = (Button) convertView.findViewById(R.id.btn_accept);
			holder.denyBtn = (Button) convertView.findViewById(R.id.btn_decline);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Example: with three requests, a tap on accept in the second row calls onAccept(1); if
		// the listener then removes that entry, the third request moves to index 1 but its buttons
		// still report 2 until a rebind such as notifyDataSetChanged.
		User user = mData.get(index);
		holder.nameTv.setText(user.name);
		Glide.with(mContext)
				.load(user.photo)
				.placeholder(R.drawable.ic_user_default)
				.error(R.drawable.ic_user_default)
				.transform(new CircleTransform(mContext))
				.into(holder.photoIv);
		// Listeners are set on each bind so a recycled row reports its current position.
		holder.acceptBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onAccept(index);
			}
		});
		holder.denyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onDeny(index);
			}
		});

		return convertView;
	}

	/**
	 * Holds the four child views found when the row was inflated.
	 */
	static class ViewHolder {
		public TextView nameTv;
		public ImageView photoIv;
		public Button acceptBtn;
		public Button denyBtn;
	}
}
