/*
 * Feeds user search results to an AutoCompleteTextView dropdown. ArrayAdapter is built on the same
 * list the caller keeps, getView draws each row with a name and a round photo through a
 * ViewHolder, and a custom Filter that keeps every item replaces the default text matching. New
 * suggestions come from changing that list and letting the text view filter again.
 */
package com.dorretra.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorretra.android.R;
import com.dorretra.android.model.User;
import com.dorretra.android.widget.CircleTransform;

import java.util.ArrayList;

/**
 * Suggestion list of an AutoCompleteTextView for users the server found. The server has already
 * matched the keyword, so the filter passes every user through in order, and a picked position
 * indexes the list the caller gave.
 */
public class FriendSearchListAdapter extends ArrayAdapter<User> {
	private LayoutInflater mInflater;
	private Context mContext;
	private ArrayList<User> mData;
	/**
	 * Created lazily by getFilter and then reused for every filtering pass.
	 */
	private Filter mFilter;

	public FriendSearchListAdapter(Context context, ArrayList<User> data) {
		// Handing the list to the superclass makes getCount and getItem read the same list that
		// the filter reports through mData.
		super(context, R.layout.list_item_friend, data);
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mData = data;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_friend, null);
			holder = new ViewHolder();
			holder.nameTv = (TextView) convertView.findViewById(R.id.tv_name);
			holder.photoIv = (ImageView) convertView.findViewById(R.id.iv_photo);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Reads the superclass's copy of the position, which is the same list held in mData.
		User user = getItem(index);
		holder.nameTv.setText(user.name);
		Glide.with(mContext)
				.load(user.photo)
				.placeholder(R.drawable.ic_user_default)
				.error(R.drawable.ic_user_default)
				.transform(new CircleTransform(mContext))
				.into(holder.photoIv);

		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					// Runs off the UI thread and returns the whole list whatever the constraint,
					// so typing ab with three found users still offers all three.
					results.values = mData;
					results.count = mData.size();
					return results;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Back on the UI thread: a non-empty result redraws the dropdown, and an empty
					// one invalidates the adapter instead.
					if (results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}

				/**
				 * A picked suggestion fills the box with the user's name.
				 */
				@Override
				public CharSequence convertResultToString(Object resultValue) {
					// The value is an item from this adapter's list, so the cast to User holds.
					return ((User) resultValue).name;
				}
			};
		}
		return mFilter;
	}

	/**
	 * Only the name and photo are cached; the other views in the shared row layout are left as
	 * inflated.
	 */
	static class ViewHolder {
		public TextView nameTv;
		public ImageView photoIv;
	}
}
