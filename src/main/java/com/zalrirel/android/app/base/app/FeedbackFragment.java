/*
 * Shows the feedback form for one device and sends the report by email. loadDeviceInfo collects
 * the app, phone and device strings from the package manager, Build and the arguments.
 * onCreateView shows those strings and offers the log file as an attachment. The send button stops
 * file logging, builds the report from the same strings plus the typed description, and hands it
 * to an email app. The sent flag then decides how much the back button unwinds.
 */
package com.zalrirel.android.app.base.app;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.Logger2;

import java.io.File;
import java.util.Date;

public class FeedbackFragment extends ManagedFragment implements View.OnClickListener {
    /**
     * Set after a send; on back it closes the whole feedback flow instead of only this screen.
     */
    private boolean sent;
    private String deviceName;

    private String phoneVersion;
    private String appVersion;
    private String deviceDetail;

    /**
     * Looks the field up in the activity's view tree, so it works only while this fragment's view
     * is attached.
     */
    private String getTextById(int viewId) {
        EditText editText = (EditText) getActivity().findViewById(viewId);
        return editText.getText().toString();
    }

    @Override
    protected String getLogTag() {
        return "FragmentFeedback";
    }

    private void updateLogAttachment(View root) {
        CheckBox attach = (CheckBox) root.findViewById(AppResources.ViewIds.attach_log);
        File file = Logger2.getLogFile();
        // The log is offered only when it is a regular, non-empty file. Otherwise the box is
        // hidden and unchecked, so sendEmail attaches nothing.
        if (file.isFile() && file.length() > 0) {
            attach.setChecked(true);
            // The label shows the file's last-modified time as year-month-day and 24-hour time.
            attach.setText(getString(AppResources.ResourceIds.attach_log_file, DateFormat.format("yyyy-MM-dd HH:mm:ss",
                    new Date(file.lastModified()))));
            attach.setVisibility(View.VISIBLE);
        } else {
            attach.setChecked(false);
            attach.setVisibility(View.GONE);
        }
    }

    private void loadDeviceInfo() {
        appVersion = getAppInfo();
        phoneVersion = Build.MODEL + " " + Build.VERSION.RELEASE;
        // Both values come from the screen that opened this one. The chooser passes a firmware
        // version string and the device name; the no-device path passes an empty detail and a
        // not-connected title.
        deviceDetail = getArguments().getString("key.device.detail");
        deviceName = getArguments().getString("key.device.title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(AppResources.LayoutRes.fragment_feedback, container, false);
        loadDeviceInfo();

        root.findViewById(AppResources.ViewIds.back).setOnClickListener(this);
        TextView title = (TextView) root.findViewById(AppResources.ViewIds.title);
        title.setText(AppResources.ResourceIds.feedback);
        TextView send = (TextView) root.findViewById(AppResources.ViewIds.action);
        send.setText(AppResources.ResourceIds.send);
        send.setOnClickListener(this);

        TextView deviceNameView = (TextView) root.findViewById(AppResources.ViewIds.device_name);
        deviceNameView.setText(deviceName);

        TextView phoneVersionView = (TextView) root.findViewById(AppResources.ViewIds.phone_version);
        phoneVersionView.setText(phoneVersion);

        TextView appVersionView = (TextView) root.findViewById(AppResources.ViewIds.app_version);
        appVersionView.setText(appVersion);
        TextView deviceDetailView = (TextView) root.findViewById(AppResources.ViewIds.device_version);
        // An empty detail, as on the no-device path, hides the version line instead of showing a
        // blank one.
        if (TextUtils.isEmpty(deviceDetail)) {
            deviceDetailView.setVisibility(View.GONE);
        } else {
            deviceDetailView.setVisibility(View.VISIBLE);
            deviceDetailView.setText(deviceDetail);
        }

        updateLogAttachment(root);
        return root;
    }

    /**
     * The report is a header line, then the name, phone, app and device detail one per line, a
     * blank line, a second header and the typed description. On the no-device path the detail line
     * is empty.
     */
    private String buildReport() {
        StringBuilder builder = new StringBuilder();
        builder.append(getString(AppResources.ResourceIds.basic_info)).append("\n");
        builder.append(deviceName).append("\n");
        builder.append(phoneVersion).append("\n");
        builder.append(appVersion).append("\n");
        builder.append(deviceDetail).append("\n");
        builder.append("\n");
        builder.append(getString(AppResources.ResourceIds.problem_description)).append("\n");
        builder.append(getTextById(AppResources.ViewIds.detail));
        return builder.toString();
    }

    public String getAppInfo() {
        String appName = "";
        String appVersion = "";
        try {
            PackageManager packageManager = getActivity().getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            ApplicationInfo appInfo = packageManager.getApplicationInfo(getActivity().getPackageName(), 0);
            appVersion = info.versionName;
            appName = (String) packageManager.getApplicationLabel(appInfo);
            // A missing version name makes the whole result empty, so the app name is dropped too.
            if (TextUtils.isEmpty(appVersion)) {
                return "";
            }
        } catch (Exception e) {
            // On failure the method still returns whatever was read; if nothing was read, the
            // result is a single space.
            e.printStackTrace();
        }
        // For example, a label "Label" with version "1.2" gives "Label 1.2".
        return appName + " " + appVersion;
    }

    public void sendEmail(String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(AppResources.ResourceIds.mail_to)});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(AppResources.ResourceIds.email_title));
        intent.putExtra(Intent.EXTRA_TEXT, content);
        // Without a view the checkbox cannot be read, and no email is started at all.
        if (getView() != null) {
            CheckBox attach = (CheckBox) getView().findViewById(AppResources.ViewIds.attach_log);
            if (attach.isChecked()) {
                File file = Logger2.getLogFile();
                // The file is checked again because it may have changed since the form was built.
                if (file.isFile() && file.length() > 0) {
                    Uri uri = Uri.fromFile(file);
                    // The flag lets the receiving app read the attached file through the Uri.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                }
            }
            // resolveActivity returns null when no installed app handles the send intent. Starting
            // the intent then would throw, so a toast is shown instead.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            } else {
                AndroidUtils.showToast(getContext(), AppResources.ResourceIds.no_email_client);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == AppResources.ViewIds.back) {
            hideKeyboard();
            // The entry named FragmentFeedbackMenu is the one FeedbackMenuFragment adds when it
            // opens the first question. Popping it therefore removes the question, chooser and
            // form screens in one step.
            if (sent) {
                // POP_BACK_STACK_INCLUSIVE also pops the menu's own back stack entry
                getFragmentManager().popBackStack("FragmentFeedbackMenu", android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                getFragmentManager().popBackStack();
            }
        } else if (v.getId() == AppResources.ViewIds.action) {
            if (Logger2.isLogToFile()) {
                // File logging is stopped before the report is built, so the attached log no
                // longer grows.
                Logger2.setLogToFile(false);
            }
            sendEmail(buildReport());
            hideKeyboard();
            // Set whether or not an email app was found, so the next back press closes the whole
            // flow.
            sent = true;
        }
    }

    @Override
    public void onDeviceAdded(EngineHost device) {

    }

    @Override
    public void onDeviceRemoved(EngineHost device) {

    }

    @Override
    public void onEvent(EngineHost device, int event, Object data) {

    }
}
