/*
 * Binds deals to list rows that show title, description, discount, currency, price and a
 * thumbnail. setData swaps the list reference, and getCount reports zero for a null list. getView
 * reuses rows through a ViewHolder tag. It loads each thumbnail with Glide as a center-cropped
 * bitmap and wraps it in a drawable with rounded corners before it reaches the image view.
 */
package com.dorretra.android.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.dorretra.android.R;
import com.dorretra.android.model.Deal;

import java.util.ArrayList;

public class DealsListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<Deal> mData;
    private Context mContext;

    public DealsListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    public void setData(ArrayList<Deal> list) {
        mData = list;
    }

    public int getCount() {
        return (mData == null) ? 0 : mData.size();
    }

    /**
     * No item or id is exposed; rows are read by position from mData.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_deals, null);
            holder = new ViewHolder();
            holder.titleTv = (TextView) convertView.findViewById(R.id.tv_title);
            holder.contentTv = (TextView) convertView.findViewById(R.id.tv_content);
            holder.discountTv = (TextView) convertView.findViewById(R.id.tv_discount);
            holder.currencyTv = (TextView) convertView.findViewById(R.id.tv_currency);
            holder.priceTv = (TextView) convertView.findViewById(R.id.tv_price);
            holder.photoIv = (ImageView) convertView.findViewById(R.id.iv_photo);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Deal deal = mData.get(position);
        holder.titleTv.setText(deal.title);
        holder.contentTv.setText(deal.content);
        // The discount is shown as a percentage, so 15 becomes "15%".
        holder.discountTv.setText(deal.discount + "%");
        holder.currencyTv.setText(deal.currency);
        holder.priceTv.setText(deal.price);
        // A final copy lets the anonymous target below set the drawable on this row's view.
        final ImageView photoIv = holder.photoIv;
        // The target is bound to this row's image view, so Glide drops the earlier request for
        // that view when the row is recycled.
        Glide.with(mContext)
                .load(deal.photoMini)
                .asBitmap()
                .centerCrop()
                .placeholder(R.drawable.ic_default)
                .error(R.drawable.ic_default)
                .into(new BitmapImageViewTarget(photoIv) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                        circularBitmapDrawable.setCornerRadius(mContext.getResources().getDimension(R.dimen.rounder_corner));
                        photoIv.setImageDrawable(circularBitmapDrawable);
                    }
                });

        return convertView;
    }

    /**
     * Caches the row's child views, so lookups happen only when a row is inflated.
     */
    static class ViewHolder {
        public TextView titleTv;
        public TextView contentTv;
        public TextView discountTv;
        public TextView currencyTv;
        public TextView priceTv;
        public ImageView photoIv;
    }
}
