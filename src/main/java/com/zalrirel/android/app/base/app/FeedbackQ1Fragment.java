/*
 * Asks whether the feedback is about a connected device. Yes opens the device chooser; the no
 * button opens the feedback form directly with no device. Both screens replace this one in the
 * same container, under a back stack entry named after this screen, so back from either returns
 * here.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FeedbackQ1Fragment extends BaseFragment implements View.OnClickListener {
    protected void showDeviceChooser() {
        DeviceChooserFragment chooser = new DeviceChooserFragment();
        Bundle args = new Bundle();
        args.putInt("key.container.id", containerId);
        chooser.setArguments(args);
        getFragmentManager().beginTransaction().replace(containerId, chooser, "FragmentFeedbackChooseDevice")
                .addToBackStack("FragmentFeedbackQ1").commit();
    }

    private void showNoDeviceFeedback() {
        FeedbackFragment feedback = new FeedbackFragment();
        Bundle args = new Bundle();
        // An empty detail makes the form hide its version line and leaves that line of the report
        // blank.
        String detail = "";
        String title = getString(AppResources.ResourceIds.device_not_connected);
        args.putString("key.device.detail", detail);
        args.putString("key.device.title", title);
        args.putInt("key.container.id", containerId);
        feedback.setArguments(args);
        getFragmentManager().beginTransaction().replace(containerId, feedback, "FragmentFeedback")
                .addToBackStack("FragmentFeedbackQ1")
                .commit();
    }

    @Override
    protected String getLogTag() {
        return "FragmentFeedbackQ1";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(AppResources.LayoutRes.fragment_feedback_q1, container, false);
        root.findViewById(AppResources.ViewIds.back).setOnClickListener(this);
        TextView title = (TextView) root.findViewById(AppResources.ViewIds.title);
        title.setText(AppResources.ResourceIds.feedback);
        root.findViewById(AppResources.ViewIds.button_yes).setOnClickListener(this);
        root.findViewById(AppResources.ViewIds.button_no).setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == AppResources.ViewIds.back) {
            getFragmentManager().popBackStack();
        } else if (viewId == AppResources.ViewIds.button_yes) {
            showDeviceChooser();
        } else {
            showNoDeviceFeedback();
        }
    }
}
