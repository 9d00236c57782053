/*
 * Shows two DealListFragment tabs in a pager that can't be swiped, linked to a TabHost through
 * TabAdapter. Each tab gets its own arguments under the same type key that DealListFragment reads:
 * "corporate" for the first tab and "individual" for the second. The pager opens on the first tab.
 */
package com.dorretra.android.ui.fragment;

import android.os.Build;
import android.os.Bundle;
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

public class DealsFragment extends BaseFragment {
	private TabAdapter 						mAdapter;
	private NonSwipeableViewPager 			mViewPager;	

	public static DealsFragment newInstance() {
		return new DealsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.activity_zap, container, false);
		mViewPager = (NonSwipeableViewPager) root.findViewById(R.id.pager_tab);
		TabHost tabHost = (TabHost) root.findViewById(android.R.id.tabhost);
		tabHost.setup();
		// With no divider and no strip, only each TabItemLayout's own background marks the tabs.
		tabHost.getTabWidget().setDividerDrawable(null);
		tabHost.getTabWidget().setStripEnabled(false);
		// setShowDividers only exists from Honeycomb on, so it is called only there; the SDK
		// string is parsed to compare levels.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB)
			tabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
		mAdapter = new TabAdapter(getActivity(), tabHost, mViewPager);
		Bundle bundle1 = new Bundle(); Bundle bundle2 = new Bundle();
		bundle1.putString(Util.getIntentName("type"), "corporate");
		bundle2.putString(Util.getIntentName("type"), "individual");
		mAdapter.addTab(tabHost.newTabSpec("main").setIndicator(new TabItemLayout(
				getActivity(), getString(R.string.text_corporate), R.layout.item_tab_menu_deals, R.drawable.bg_tab_left)),
				DealListFragment.class, bundle1);
		// The right-hand background ends the tab row that the left-hand background on the first
		// tab starts.
		mAdapter.addTab(tabHost.newTabSpec("history").setIndicator(new TabItemLayout(
				getActivity(), getString(R.string.text_individual), R.layout.item_tab_menu_deals,
				R.drawable.bg_tab_right)), DealListFragment.class, bundle2);
		// Keeping up to two pages on each side holds both tabs in memory, so moving between them
		// does not rebuild a list and start a new fetch.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setCurrentItem(0, true);
		return root;
	}

}
