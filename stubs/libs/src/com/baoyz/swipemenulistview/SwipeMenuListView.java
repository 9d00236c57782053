// Stand-in for SwipeMenuListView: a ListView whose rows, once a menu creator is set, hold a swipe
// menu made by that creator. A horizontal swipe to the left on a row shows its menu (to the right:
// hides it); tapping a menu item calls onMenuItemClick(position, menu, index), and false closes it.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private final int mSlop;
	private SwipeMenuCreator mCreator;
	private OnMenuItemClickListener mMenuListener;
	private int mOpenPosition = -1;
	private float mDownX, mDownY;
	private boolean mSwiping;

	/**
	 * This stub has only this constructor; the library also offers one taking just a Context.
	 */
	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		mCreator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mMenuListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mOpenPosition = -1;
		// A creator set after this call has no effect until the adapter is set again, unlike the
		// library, which asks the creator as each row is built.
		super.setAdapter(mCreator == null || adapter == null ? adapter : new MenuAdapter(adapter));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mCreator != null) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				mDownX = ev.getX();
				mDownY = ev.getY();
				mSwiping = false;
			} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mSwiping) {
				float dx = ev.getX() - mDownX;
				if (Math.abs(dx) > mSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
					mSwiping = true;
					// The menu appears at once, without the library's sliding animation, and the
					// row's content narrows to make room instead of moving aside.
					openMenu(dx < 0 ? pointToPosition((int) mDownX, (int) mDownY) - getHeaderViewsCount() : -1);
					// the rows and the list stop tracking this gesture
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				}
			}
			if (mSwiping) return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/** Shows the menu of the row at position (adapter position), hiding any other; -1 hides all. */
	private void openMenu(int position) {
		mOpenPosition = position;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof Row) ((Row) getChildAt(i)).showMenu();
		}
	}

	/** A list row: the adapter's view followed by the menu items, which show when swiped. */
	private class Row extends LinearLayout {
		final SwipeMenu menu = new SwipeMenu();
		final LinearLayout menuView;
		int position;

		Row(Context context) {
			super(context);
			mCreator.create(menu);
			menuView = new LinearLayout(context);
			for (int i = 0; i < menu.items.size(); i++) {
				SwipeMenuItem item = menu.items.get(i);
				TextView button = new TextView(context);
				button.setGravity(Gravity.CENTER);
				button.setText(item.title);
				button.setTextSize(item.titleSize);
				button.setTextColor(item.titleColor);
				if (item.background != 0) button.setBackgroundResource(item.background);
				final int index = i;
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mMenuListener == null || !mMenuListener.onMenuItemClick(position, menu, index))
							openMenu(-1);
					}
				});
				menuView.addView(button, new LayoutParams(item.width, LayoutParams.MATCH_PARENT));
			}
			addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}

		void setContent(View content) {
			if (getChildAt(0) != content) {
				if (getChildCount() > 1) removeViewAt(0);
				if (content.getParent() instanceof ViewGroup) ((ViewGroup) content.getParent()).removeView(content);
				ViewGroup.LayoutParams lp = content.getLayoutParams();
				addView(content, 0, new LayoutParams(0, lp != null && lp.height > 0 ? lp.height : LayoutParams.WRAP_CONTENT, 1));
			}
			showMenu();
		}

		void showMenu() {
			menuView.setVisibility(position == mOpenPosition ? VISIBLE : GONE);
		}
	}

	/** Wraps each row of the app's adapter in a Row; everything else is the app's adapter. */
	private class MenuAdapter implements WrapperListAdapter {
		private final ListAdapter mAdapter;

		MenuAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
			row.position = position;
			row.setContent(mAdapter.getView(position, row.getChildCount() > 1 ? row.getChildAt(0) : null, parent));
			return row;
		}

		@Override public ListAdapter getWrappedAdapter() { return mAdapter; }
		@Override public boolean areAllItemsEnabled() { return mAdapter.areAllItemsEnabled(); }
		@Override public boolean isEnabled(int position) { return mAdapter.isEnabled(position); }
		@Override public void registerDataSetObserver(DataSetObserver observer) { mAdapter.registerDataSetObserver(observer); }
		@Override public void unregisterDataSetObserver(DataSetObserver observer) { mAdapter.unregisterDataSetObserver(observer); }
		@Override public int getCount() { return mAdapter.getCount(); }
		@Override public Object getItem(int position) { return mAdapter.getItem(position); }
		@Override public long getItemId(int position) { return mAdapter.getItemId(position); }
		@Override public boolean hasStableIds() { return mAdapter.hasStableIds(); }
		@Override public int getItemViewType(int position) { return mAdapter.getItemViewType(position); }
		@Override public int getViewTypeCount() { return mAdapter.getViewTypeCount(); }
		@Override public boolean isEmpty() { return mAdapter.isEmpty(); }
	}
}
