package com.dorretra.android.ui.fragment;

/**
 * Shown for a side-menu position that has no section; it has no view of its own.
 */
public class EmptyFragment extends BaseFragment {

	public static EmptyFragment newInstance() {
		return new EmptyFragment();
	}
}
