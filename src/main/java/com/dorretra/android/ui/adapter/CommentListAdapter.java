/*
 * Binds a list of comments to rows that show the author, vote counts, relative time, text and a
 * photo. Vote and report taps are forwarded to an OnActionClickListener with the row position.
 * setData only swaps the list reference, and getCount treats a null list as empty. getView reuses
 * rows through a ViewHolder stored as the view's tag, so every field and listener is set again on
 * each bind.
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
import com.dorretra.android.model.Comment;
import com.dorretra.android.util.DateUtil;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.ocpsoft.prettytime.PrettyTime;

public class CommentListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<Comment> mData;
    private Context mContext;
    private PrettyTime mPrettyTime;
    private OnActionClickListener mListener;

    public CommentListAdapter(Context context, OnActionClickListener listener) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mPrettyTime = new PrettyTime();
        mListener = listener;
    }

    public interface OnActionClickListener {
        void onVoteUpClick(int position);
        void onVoteDownClick(int position);
        void onReportClick(int position);
    }

    public void setData(ArrayList<Comment> list) {
        mData = list;
    }

    public int getCount() {
        return (mData == null) ? 0 : mData.size();
    }

    /**
     * No item or id is exposed; listeners receive the position, and callers index their own list.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_comment, null);
            holder = new ViewHolder();
            holder.nameTv= (TextView) convertView.findViewById(R.id.tv_name);
            holder.votesTv = (TextView) convertView.findViewById(R.id.tv_votes);
            holder.timeTv = (TextView) convertView.findViewById(R.id.tv_time);
            holder.commentTv = (TextView) convertView.findViewById(R.id.tv_comment);
            holder.reportTv = (TextView) convertView.findViewById(R.id.btn_report);
            holder.photoIv = (ImageView) convertView.findViewById(R.id.iv_user);
            holder.contentView = convertView.findViewById(R.id.layout_content);
            holder.downIv = (ImageView) convertView.findViewById(R.id.iv_down);
            holder.upIv = (ImageView) convertView.findViewById(R.id.iv_up);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Comment comment = mData.get(position);
        // The time string becomes milliseconds, then a date string, then a date, which PrettyTime
        // turns into relative text such as "3 hours ago".
        long time = DateUtil.timeStringToMilis(comment.time);
        holder.nameTv.setText(comment.user.toUpperCase());
        // For example, 4 likes and 1 dislike show as "4 upvotes, 1 downvotes".
        holder.votesTv.setText(comment.like + " upvotes, " + comment.dislike + " downvotes");
        holder.timeTv.setText(mPrettyTime.format(DateUtil.stringToDateTime(DateUtil.timeMilisToString(time))));
        holder.commentTv.setText(comment.content);
        // The report link is hidden for comments that already have a report.
        holder.reportTv.setVisibility(comment.hasReport() ? View.GONE : View.VISIBLE);
        // Row backgrounds alternate: position 0 is orange, 1 is yellow, 2 is orange again.
        int background = position % 2 == 0
                ? R.drawable.bg_comment_orange
                : R.drawable.bg_comment_yellow;
        holder.contentView.setBackgroundResource(background);

        // With an empty photo a recycled row drops the load it had and shows the default picture;
        // photo must not be null.
        if (!comment.photo.equals("")) {
            // Loaded photos get rounded corners with radius and margin of 5, and show the default
            // picture while loading and on error.
            Glide.with(mContext).load(comment.photo)
                    .bitmapTransform(new RoundedCornersTransformation(Glide.get(mContext).getBitmapPool(), 5, 5))
                    .placeholder(R.drawable.ic_user_default)
                    .error(R.drawable.ic_user_default).into(holder.photoIv);
        } else {
            Glide.clear(holder.photoIv);
            holder.photoIv.setImageResource(R.drawable.ic_user_default);
        }
        // Listeners are replaced on every bind, so a recycled row reports its new position rather
        // than the one it was built for.
        holder.upIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onVoteUpClick(position);
            }
        });
        holder.downIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onVoteDownClick(position);
            }
        });
        holder.reportTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onReportClick(position);
                // The link hides as soon as it is tapped; on later binds its visibility follows
                // comment.hasReport() again.
                holder.reportTv.setVisibility(View.GONE);
            }
        });
        return convertView;
    }

    /**
     * Holds the row's child views, so findViewById runs only when a row is first inflated.
     */
    public class ViewHolder {
        public TextView nameTv;
        public TextView votesTv;
        public TextView timeTv;
        public TextView commentTv;
        public TextView reportTv;
        public ImageView photoIv;
        public ImageView downIv;
        public ImageView upIv;
        public View contentView;
    }
}
