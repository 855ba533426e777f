/*
 * Entry screen for feedback: it turns capture of the log to a file on and off, and leads to the
 * question about a connected device. Turning capture on shows a prompt to reproduce the issue.
 * Turning it off asks for confirmation in an OK/Cancel dialog aimed at this fragment; OK opens the
 * same first-question screen that the send button opens directly. The capture button's label
 * follows Logger2's current state.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalrirel.android.util.Logger2;

public class FeedbackMenuFragment extends BaseFragment implements View.OnClickListener {
    private void showSendConfirm() {
        OkCancelDialog dialog = new OkCancelDialog();
        Bundle args = new Bundle();
        args.putString("key.title", getString(AppResources.ResourceIds.feedback));
        args.putString("key.content", getString(AppResources.ResourceIds.prompt_send_feedback));
        // Targeting this fragment with request code 0 routes the dialog's answer to
        // onActivityResult below.
        dialog.setTargetFragment(this, 0);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "DialogOkCancel");
    }

    private void showMessage(int resId) {
        OkDialog dialog = new OkDialog();
        Bundle args = new Bundle();
        args.putString("key.title", getString(AppResources.ResourceIds.feedback));
        args.putString("key.content", getString(resId));
        // No target is set, so this dialog only informs and reports nothing back.
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "DialogOk");
    }

    private void updateCaptureButton(View view) {
        Button captureLog = (Button) view.findViewById(AppResources.ViewIds.button_capture_log);
        if (Logger2.isLogToFile()) {
            captureLog.setText(AppResources.ResourceIds.stop_capturing_log);
        } else {
            captureLog.setText(AppResources.ResourceIds.start_capturing_log);
        }
    }

    @Override
    protected String getLogTag() {
        return "FragmentFeedbackMenu";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(AppResources.LayoutRes.fragment_feedback_menu, container, false);
        root.findViewById(AppResources.ViewIds.back).setOnClickListener(this);
        TextView title = (TextView) root.findViewById(AppResources.ViewIds.title);
        title.setText(AppResources.ResourceIds.feedback);
        root.findViewById(AppResources.ViewIds.button_capture_log).setOnClickListener(this);
        root.findViewById(AppResources.ViewIds.button_send_feedback).setOnClickListener(this);
        updateCaptureButton(root);
        return root;
    }

    private void showDeviceMenu() {
        FeedbackQ1Fragment feedback = new FeedbackQ1Fragment();
        Bundle args = new Bundle();
        args.putInt("key.container.id", containerId);
        feedback.setArguments(args);
        // The back stack entry is named after this screen; after a send, FeedbackFragment pops
        // back to it by that name.
        getFragmentManager().beginTransaction().replace(containerId, feedback, "FragmentFeedbackQ1").addToBackStack("FragmentFeedbackMenu").commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code 0 is the send-feedback prompt
        if (requestCode == 0) {
            // Cancel leaves the user on this menu with logging already stopped.
            if (resultCode == Activity.RESULT_OK) {
                showDeviceMenu();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == AppResources.ViewIds.back) {
            getFragmentManager().popBackStack();
        } else if (viewId == AppResources.ViewIds.button_capture_log) {
            // The state is toggled first, then read back to choose the follow-up dialog and the
            // label.
            Logger2.setLogToFile(!Logger2.isLogToFile());
            if (Logger2.isLogToFile()) {
                showMessage(AppResources.ResourceIds.prompt_reproduce_issue);
            } else {
                showSendConfirm();
            }
            updateCaptureButton(getView());
        } else if (viewId == AppResources.ViewIds.button_send_feedback) {
            showDeviceMenu();
        }
    }
}
