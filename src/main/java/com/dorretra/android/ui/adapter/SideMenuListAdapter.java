/*
 * Supplies side-menu rows from the list given to setData, drawing position 0 as a home row with
 * only an icon and every other position as an icon plus title. Each call inflates a new view, and
 * convertView is not reused.
 */
package com.dorretra.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorretra.android.R;
import com.dorretra.android.model.SideMenu;

import java.util.ArrayList;

public class SideMenuListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<SideMenu> mData;
	
	public SideMenuListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}
	
	public void setData(ArrayList<SideMenu> data) {
		mData = data;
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
	public View getView(int index, View convertView, ViewGroup parent) {
		View view;
		if (index == 0) {
			view = mInflater.inflate(R.layout.list_item_side_home, null);
		} else {
			view = mInflater.inflate(R.layout.list_item_side_menu, null);
		}
		
		// The selected flag is applied to both icon and title so the views can be styled by their
		// selected state.
		ImageView iconIv = (ImageView) view.findViewById(R.id.iv_icon);
		SideMenu item = mData.get(index);
		iconIv.setImageResource(item.icon);
		iconIv.setSelected(item.isSelected);
		
		// The home layout is not searched for a title view.
		if (index != 0) {
			TextView titleTv = (TextView) view.findViewById(R.id.tv_title);
			titleTv.setText(item.title);
			titleTv.setSelected(item.isSelected);
		}

		return view;
	}
	
	static class ViewHolder {
		public ImageView iconIv;
		public TextView titleTv;
	}
}
