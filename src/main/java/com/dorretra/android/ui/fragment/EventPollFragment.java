/*
 * Shows three EventPollListFragment tabs in a pager that can't be swiped, linked to a TabHost
 * through TabAdapter, one tab for each event type constant below. The opening tab index and a code
 * string come from saved state, or else from the arguments. Each tab's arguments get its type and
 * the same code. The pager's page-change callbacks are set to this fragment, but all of them are
 * empty.
 */
package com.dorretra.android.ui.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.dorretra.android.R;
import com.dorretra.android.ui.adapter.TabAdapter;
import com.dorretra.android.util.Util;
import com.dorretra.android.widget.NonSwipeableViewPager;
import com.dorretra.android.widget.TabItemLayout;

public class EventPollFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
	private TabAdapter 						mAdapter;
	private NonSwipeableViewPager 			mViewPager;
	/**
	 * These values go under the type key in each tab's arguments, in tab order: public, hosted,
	 * private.
	 */
	public static final String EP_TYPE_PUBLIC = "public";
	public static final String EP_TYPE_HOSTED = "sniff_hosted";
	public static final String EP_TYPE_PRIVATE = "private";
	
	public static EventPollFragment newInstance() {
		return new EventPollFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.activity_zap, container, false);
		mViewPager = (NonSwipeableViewPager) root.findViewById(R.id.pager_tab);
		TabHost tabHost = (TabHost) root.findViewById(android.R.id.tabhost);
		tabHost.setup();
		tabHost.getTabWidget().setDividerDrawable(null);
		tabHost.getTabWidget().setStripEnabled(false);
		// setShowDividers only exists from Honeycomb on, so it is called only there.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB)
			tabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);		
		// Saved state wins over the arguments; onSaveInstanceState copies the arguments into it,
		// so both hold the same keys.
		Bundle initBundle = savedInstanceState;
		if (initBundle == null)
			initBundle = getArguments();
		// With no bundle, the first tab opens and the code is empty. Bundle.getInt gives 0 for a
		// missing key, but getString gives null, so code can be null when a bundle lacks it.
		int defaultTab = 0;
		String code = "";
		if (initBundle != null) {
			defaultTab = initBundle.getInt(Util.getIntentName("defaulttab"));
			code = initBundle.getString(Util.getIntentName("code"));
		}		
		mAdapter = new TabAdapter(getActivity(), tabHost, mViewPager);
		Bundle bundle1 = new Bundle(); 
		Bundle bundle2 = new Bundle();
		Bundle bundle3 = new Bundle();
		bundle1.putString(Util.getIntentName("type"), EP_TYPE_PUBLIC);
		bundle1.putString(Util.getIntentName("code"), code);
		bundle2.putString(Util.getIntentName("type"), EP_TYPE_HOSTED);
		bundle2.putString(Util.getIntentName("code"), code);
		bundle3.putString(Util.getIntentName("type"), EP_TYPE_PRIVATE);
		bundle3.putString(Util.getIntentName("code"), code);
		// Tabs are added left, center, right, so pager indexes 0, 1 and 2 are public, hosted and
		// private.
		mAdapter.addTab(tabHost.newTabSpec("main").setIndicator(new TabItemLayout(
				getActivity(), getString(R.string.text_public), R.drawable.bg_tab_left)),
				EventPollListFragment.class, bundle1);
		mAdapter.addTab(tabHost.newTabSpec("pending").setIndicator(new TabItemLayout(
				getActivity(), getString(R.string.text_sniff_hosted), R.drawable.bg_tab_center)),
				EventPollListFragment.class, bundle2);
		mAdapter.addTab(tabHost.newTabSpec("history").setIndicator(new TabItemLayout(
				getActivity(), getString(R.string.text_private_event), R.drawable.bg_tab_right)),
				EventPollListFragment.class, bundle3);
		// A limit of two pages on each side keeps all three tabs created, even from the first or
		// last tab.
		mViewPager.setOffscreenPageLimit(2);
		// defaultTab picks the opening tab using the index order set by the addTab calls above.
		mViewPager.setCurrentItem(defaultTab, true);
		mViewPager.setOnPageChangeListener(this);
		return root;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The arguments are saved, so a recreated fragment reads the same tab and code.
		outState.putAll(getArguments());
	}
	
	@Override
	public void onPageScrollStateChanged(int position) { }

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) { }

	@Override
	public void onPageSelected(int position) {	
	}
}
