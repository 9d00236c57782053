/*
 * Help screen: inflates the help layout, sends five entries to one click handler and shows a fixed
 * version string. onClick opens the feedback, privacy, terms or FAQ activity. Every other click is
 * treated as the tutorial entry and handed to the host activity.
 */
package com.dorretra.android.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorretra.android.R;
import com.dorretra.android.ui.FAQListActivity;
import com.dorretra.android.ui.FeedbackActivity;
import com.dorretra.android.ui.MainActivity;
import com.dorretra.android.ui.PrivacyActivity;
import com.dorretra.android.ui.TermsActivity;

public class HelpFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Takes no arguments; the fragment needs no state to build its view.
     */
    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.layout_help, container, false);

        rootView.findViewById(R.id.tv_help_terms).setOnClickListener(this);
        rootView.findViewById(R.id.tv_help_privacy).setOnClickListener(this);
        rootView.findViewById(R.id.tv_help_feedback).setOnClickListener(this);
        rootView.findViewById(R.id.tv_help_faq).setOnClickListener(this);
        rootView.findViewById(R.id.tv_help_tutorial).setOnClickListener(this);

        ((TextView)rootView.findViewById(R.id.app_version)).setText("1.2.4");

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Any id that matches none of the four checks falls into the final branch. Of the
        // registered views, only the tutorial entry gets there. That branch casts the host to
        // MainActivity, so the fragment must be hosted by one.
        if (v.getId() == R.id.tv_help_feedback) {
            startActivity(new Intent(getActivity(), FeedbackActivity.class));
        } else if (v.getId() == R.id.tv_help_privacy) {
            startActivity(new Intent(getActivity(), PrivacyActivity.class));
        } else if (v.getId() == R.id.tv_help_terms) {
            startActivity(new Intent(getActivity(), TermsActivity.class));
        } else if (v.getId() == R.id.tv_help_faq) {
            startActivity(new Intent(getActivity(), FAQListActivity.class));
        } else { // tutorial
            ((MainActivity)getActivity()).showTutorialScreen();
        }
    }
}
