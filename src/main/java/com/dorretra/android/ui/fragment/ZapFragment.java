/*
 * Builds a three-tab screen in which every tab hosts a ZapListFragment, each told which list to
 * show by a "type" string in its argument bundle: main, pending or history. A TabHost supplies the
 * tab strip and a NonSwipeableViewPager the pages, and TabAdapter joins them, receiving each tab
 * spec with its fragment class and bundle. The starting tab comes from a "defaulttab" int in the
 * saved state or the arguments. reloadMainFragment lets a caller re-fetch the first tab's list,
 * and it relies on onCreateView having already built the adapter.
 */
package com.dorretra.android.ui.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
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

public class ZapFragment extends BaseFragment implements OnPageChangeListener {
    private NonSwipeableViewPager mViewPager;
    private TabAdapter mAdapter;

    /**
     * Type codes sent to each ZapListFragment; that fragment passes them to the server and uses
     * the history code to enable swipe-to-delete.
     */
    public static final String ZAP_TYPE_MAIN = "1";
    public static final String ZAP_TYPE_PENDING = "2";
    public static final String ZAP_TYPE_HISTORY = "3";

    public static ZapFragment newInstance() {
        return new ZapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_zap, container, false);

        mViewPager = (NonSwipeableViewPager) v.findViewById(R.id.pager_tab);

        TabHost tabHost = (TabHost) v.findViewById(android.R.id.tabhost);
        // setup() is required before tabs are added to a TabHost found by id rather than hosted in
        // a TabActivity.
        tabHost.setup();
        tabHost.getTabWidget().setDividerDrawable(null);
        tabHost.getTabWidget().setStripEnabled(false);

        // setShowDividers only exists from API 11 (Honeycomb), so older devices skip it and rely
        // on the null divider drawable set above.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB){
            tabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        }

        mAdapter = new TabAdapter(getActivity(), tabHost, mViewPager);

        Bundle bundle1 = new Bundle();
        Bundle bundle2 = new Bundle();
        Bundle bundle3 = new Bundle();

        // All three bundles use the same key and differ only in the type value, so one fragment
        // class serves every tab.
        bundle1.putString(Util.getIntentName("type"), ZAP_TYPE_MAIN);
        bundle2.putString(Util.getIntentName("type"), ZAP_TYPE_PENDING);
        bundle3.putString(Util.getIntentName("type"), ZAP_TYPE_HISTORY);

        // Tabs are added in the order main, pending, history, which fixes their page indexes at 0,
        // 1 and 2.
        mAdapter.addTab(tabHost.newTabSpec("main")
                        .setIndicator(new TabItemLayout(getActivity(), getString(R.string.text_main), R.drawable.bg_tab_left)),
                        ZapListFragment.class, bundle1);

        mAdapter.addTab(tabHost.newTabSpec("pending")
                        .setIndicator(new TabItemLayout(getActivity(), getString(R.string.text_pending), R.drawable.bg_tab_center)),
                        ZapListFragment.class, bundle2);

        mAdapter.addTab(tabHost.newTabSpec("history")
                        .setIndicator(new TabItemLayout(getActivity(), getString(R.string.text_history), R.drawable.bg_tab_right)),
                        ZapListFragment.class, bundle3);

        Bundle data;

        // Saved state is preferred once the fragment has been recreated; otherwise the arguments
        // set by the creator are used.
        if (savedInstanceState == null) {
            data = this.getArguments();
        } else {
            data = savedInstanceState;
        }

        int defaultTab = 0;
        if (data != null) {
            // Bundle.getInt returns 0 when the key is absent, so a missing value falls back to the
            // first tab.
            defaultTab = data.getInt(Util.getIntentName("defaulttab"));
        }

        // With three pages, a limit of 3 keeps every tab's fragment alive instead of destroying
        // and recreating them as the user switches.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setCurrentItem(defaultTab, true);
        mViewPager.addOnPageChangeListener(this);

        return v;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Index 0 is the main tab added first; the cast holds because every tab uses ZapListFragment.
     */
    public void reloadMainFragment() {
        ((ZapListFragment) mAdapter.getRegisteredFragment(0)).refresh();
    }

}
