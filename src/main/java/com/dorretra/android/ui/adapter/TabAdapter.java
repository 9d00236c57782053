package com.dorretra.android.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * Pages one fragment per tab and keeps the TabHost and the ViewPager on the same position. The
 * page fragments live in the activity's fragment manager.
 */
public class TabAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
	/**
	 * Counts adapters so each one tags its page fragments apart from those of an earlier pager
	 * with the same view id (the main sections all use pager_tab).
	 */
	private static int sCount = 0;

	private final Context mContext;
	private final TabHost mTabHost;
	private final ViewPager mViewPager;
	private final int mId;
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	private final SparseArray<Fragment> mRegisteredFragments = new SparseArray<Fragment>();

	static final class TabInfo {
		private final Class<?> clss;
		private final Bundle args;

		TabInfo(Class<?> clss, Bundle args) {
			this.clss = clss;
			this.args = args;
		}
	}

	/**
	 * Content for the TabHost's own frame, which stays empty: the pager shows the pages.
	 */
	static class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		public DummyTabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	public TabAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		mContext = activity;
		mTabHost = tabHost;
		mViewPager = pager;
		mId = ++sCount;
		removeOldPages(activity.getSupportFragmentManager());
		mTabHost.setOnTabChangedListener(this);
		mViewPager.setAdapter(this);
		// Added rather than set, so a later setOnPageChangeListener by the caller keeps this one.
		mViewPager.addOnPageChangeListener(this);
	}

	/**
	 * Page fragments of a pager that has left the screen with its section would otherwise stay in
	 * the activity's fragment manager.
	 */
	private void removeOldPages(FragmentManager fm) {
		if (fm.getFragments() == null)
			return;
		String prefix = "android:switcher:" + mViewPager.getId() + ":";
		FragmentTransaction ft = null;
		for (Fragment fragment : fm.getFragments()) {
			if (fragment != null && fragment.getTag() != null && fragment.getTag().startsWith(prefix)) {
				if (ft == null)
					ft = fm.beginTransaction();
				ft.remove(fragment);
			}
		}
		if (ft != null)
			ft.commitAllowingStateLoss();
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabSpec.setContent(new DummyTabFactory(mContext));
		mTabs.add(new TabInfo(clss, args));
		// The pager learns of the page before the TabHost may select the first tab.
		notifyDataSetChanged();
		mTabHost.addTab(tabSpec);
	}

	/**
	 * The fragment now shown at this position, or null while it has not been created.
	 */
	public Fragment getRegisteredFragment(int position) {
		return mRegisteredFragments.get(position);
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = mTabs.get(position);
		return Fragment.instantiate(mContext, info.clss.getName(), info.args);
	}

	@Override
	public long getItemId(int position) {
		return mId * 100L + position;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		mRegisteredFragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		mRegisteredFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	@Override
	public void onTabChanged(String tabId) {
		mViewPager.setCurrentItem(mTabHost.getCurrentTab());
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		mTabHost.setCurrentTab(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
