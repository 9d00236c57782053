/*
 * Lists wallpapers with a title, a preview image and an apply button, reusing rows through a
 * ViewHolder kept in each row's tag. setData sets both the list and the id of the wallpaper to
 * label as "Default"; until then that id is "3". Apply taps go to the OnApplyClickListener with
 * the row position.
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
import com.dorretra.android.model.Wallpaper;

import java.util.ArrayList;

public class WallpaperListAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private Context mContext;
	private ArrayList<Wallpaper> mData;
	/**
	 * Each wallpaper's id is compared with this value in getView, and a null passed to setData
	 * matches no row.
	 */
	private String mSelected = "3";
	private OnApplyClickListener mListener;
	
	public interface OnApplyClickListener {
		public void onClick(int position);
	}
	
	public WallpaperListAdapter(Context context, OnApplyClickListener listener) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mListener = listener;
	}
	
	public void setData(ArrayList<Wallpaper> data, String selected) {
		mData = data;
		mSelected = selected;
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
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_wallpaper, null);
			holder = new ViewHolder();
			holder.titleTv = (TextView) convertView.findViewById(R.id.tv_wallpaper);
			holder.photoIv = (ImageView) convertView.findViewById(R.id.iv_wallpaper);
			holder.applyBtn = (Button) convertView.findViewById(R.id.btn_apply);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final Wallpaper wallpaper = mData.get(index);
		// The matching row's title is replaced by "Default" instead of the wallpaper's own title.
		holder.titleTv.setText((wallpaper.id.equals(mSelected)) ? "Default" : wallpaper.title);
		// Removing the transformation shows the button text without Button's default all-caps
		// styling.
		holder.applyBtn.setTransformationMethod(null);
		// A new listener is set on every bind, so a recycled button reports the current position
		// rather than an old one.
		holder.applyBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListener.onClick(index);
			}
		});
		
		// If photo is empty, a recycled row drops the previous wallpaper's load and shows the
		// default image. A null photo would throw here.
		if(!wallpaper.photo.equals("")) {
			Glide.with(mContext)
	        .load(wallpaper.photo)
	        .placeholder(R.drawable.ic_default)
	        .error(R.drawable.ic_default)
	        .into(holder.photoIv);
		} else {
			Glide.clear(holder.photoIv);
			holder.photoIv.setImageResource(R.drawable.ic_default);
		}
		
		return convertView;
	}
	
	static class ViewHolder {
		public TextView titleTv;
		public ImageView photoIv;
		public Button applyBtn;
	}
}
