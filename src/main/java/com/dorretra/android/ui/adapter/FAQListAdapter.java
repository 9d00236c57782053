/*
 * Backs an expandable FAQ list. The caller hands over the entry list with setData, the group count
 * follows its size, and every group has exactly one child, so expanding a question reveals one
 * answer row under it. Group and child rows both read from the same Model at the group position,
 * and each row view is inflated once and refilled when reused.
 */
package com.dorretra.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dorretra.android.R;
import com.dorretra.android.model.Model;

import java.util.ArrayList;

/**
 * One group per FAQ entry: the group row is the question (Model.id) and its single child is the
 * answer (Model.name).
 */
public class FAQListAdapter extends BaseExpandableListAdapter {
	private LayoutInflater mInflater;
	private ArrayList<Model> mData;

	public FAQListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Keeps the caller's list itself and does not notify the view, so the caller has to call
	 * notifyDataSetChanged afterwards for the list to refresh.
	 */
	public void setData(ArrayList<Model> data) {
		mData = data;
	}

	@Override
	public int getGroupCount() {
		// A null list, before setData is called, counts as zero groups, so the view can be
		// attached before data arrives.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mData.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mData.get(groupPosition).name;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are positions and shift when the list changes, which matches hasStableIds returning
		// false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent, so the root's layout parameters are not resolved against
			// the list; a recycled view is simply given the new question text.
			convertView = mInflater.inflate(R.layout.list_item_faq_group, null);
		}
		((TextView) convertView.findViewById(R.id.tv_question)).setText(mData.get(groupPosition).id);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_faq_child, null);
		}
		((TextView) convertView.findViewById(R.id.tv_content)).setText(mData.get(groupPosition).name);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Answer rows report as not selectable, so clicks on them are not passed on as child
		// clicks.
		return false;
	}
}
