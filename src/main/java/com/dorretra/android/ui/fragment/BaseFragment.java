package com.dorretra.android.ui.fragment;

import android.support.v4.app.Fragment;

import com.dorretra.android.model.User;
import com.dorretra.android.ui.BaseActivity;

/**
 * Base of the app's fragments. Its hosts are always BaseActivity subclasses, so user data,
 * messages and logout go through the host activity.
 */
public class BaseFragment extends Fragment {

	public User getUserInfo() {
		return ((BaseActivity) getActivity()).getUserInfo();
	}

	public void tokenInvalid() {
		((BaseActivity) getActivity()).tokenInvalid();
	}

	public void showToast(String text) {
		((BaseActivity) getActivity()).showToast(text);
	}

	public void showInfo(String msg) {
		((BaseActivity) getActivity()).showInfo(msg);
	}
}
