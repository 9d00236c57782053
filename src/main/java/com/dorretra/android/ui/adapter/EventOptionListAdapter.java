/*
 * Builds list rows for event options, binding each row straight from the list passed to setData.
 * Rows whose isDefault is 0 show title, address, price, description and a Glide-loaded photo,
 * while any other value shows a fixed default layout with nothing bound. No view is recycled, so
 * each getView call inflates a new row.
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
import com.dorretra.android.model.EventOption;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class EventOptionListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private ArrayList<EventOption> mData;
	
	public EventOptionListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}
	
	public void setData(ArrayList<EventOption> data) {
		mData = data;
	}

	@Override
	public int getCount() {
		// There are zero rows until setData supplies a non-null list, so getView is not reached
		// before then.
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
	public View getView(int index, View convertView, ViewGroup parent) {
		View view;
		EventOption event = mData.get(index);
		if(event.isDefault == 0) {
			// convertView is ignored, so scrolling inflates and binds a fresh view each time.
			view = mInflater.inflate(R.layout.list_item_event_option, null);
			
			TextView titleTv = (TextView) view.findViewById(R.id.tv_title);
			TextView addressTv = (TextView) view.findViewById(R.id.tv_address);
			TextView priceTv = (TextView) view.findViewById(R.id.tv_price);
			TextView descTv = (TextView) view.findViewById(R.id.tv_description);
			
			titleTv.setText(event.title);
			addressTv.setText(event.address);
			priceTv.setText(event.price);
			descTv.setText(event.description);
			
			ImageView profileIv = (ImageView) view.findViewById(R.id.iv_photo);
			
			// The photo is drawn with corner radius 5 and margin 5, and the user placeholder shows
			// while loading and also on error.
			Glide.with(mContext)
			.load(event.photo)
			.bitmapTransform(new RoundedCornersTransformation(Glide.get(mContext).getBitmapPool(), 5, 5))
			.placeholder(R.drawable.ic_user_default)
			.error(R.drawable.ic_user_default)
			.into(profileIv);
		} else {
			// Default rows take no data from the option.
			view = mInflater.inflate(R.layout.list_item_event_option_default, null);
		}
		
		return view;
	}

}
