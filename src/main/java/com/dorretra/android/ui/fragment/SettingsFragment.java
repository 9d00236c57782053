/*
 * Settings screen. Three entries open the profile, wallpaper and friend-list activities through
 * onClick. A switch reflects and changes the notification setting held by the host BaseActivity.
 * Building the view also keeps the soft keyboard hidden for the host window.
 */
package com.dorretra.android.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;

import com.dorretra.android.R;
import com.dorretra.android.ui.BaseActivity;
import com.dorretra.android.ui.FriendListActivity;
import com.dorretra.android.ui.ProfileActivity;
import com.dorretra.android.ui.WallpaperActivity;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.layout_settings, container, false);

        rootView.findViewById(R.id.tv_settings_profile).setOnClickListener(this);
        rootView.findViewById(R.id.tv_settings_wallpaper).setOnClickListener(this);
        rootView.findViewById(R.id.tv_settings_friends).setOnClickListener(this);

        SwitchCompat notifSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_notif);
        // The initial state is set before the listener is attached, so showing the current value
        // does not call enableNotif. Each toggle after that writes straight through to the host
        // activity.
        notifSwitch.setChecked(((BaseActivity)getActivity()).isNotifEnabled());
        notifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((BaseActivity) getActivity()).enableNotif(isChecked);
            }
        });

        // This changes the whole activity's window, not just this fragment, so the setting stays
        // after the fragment is gone.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return rootView;
    }

    /**
     * Only the three registered entries are handled; any other id is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_settings_profile) {
            startActivity(new Intent(getActivity(), ProfileActivity.class));
        } else if (v.getId() == R.id.tv_settings_friends) {
            startActivity(new Intent(getActivity(), FriendListActivity.class));
        } else if (v.getId() == R.id.tv_settings_wallpaper) {
            startActivity(new Intent(getActivity(), WallpaperActivity.class));
        }
    }
}
