/*
 * Shows firmware update progress for the device held by DeviceDetailFragment and reports the
 * outcome in a separate OkDialog. Events arrive through onEvent and are filtered to that device:
 * progress events move the bar, while a failure action or a state other than 3 ends the dialog.
 * The transfer starts at most once per instance, and the screen is kept on from the connection
 * until onStop.
 */
package com.zalrirel.android.app.base.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrirel.android.app.base.service.FirmwareUpdateHelper;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.util.Logger2;

/**
 * Shows firmware update progress for one device and starts the update once it connects. A
 * firmware_file_uri argument makes it send that file through startFirmwareUpdate(Uri) instead.
 */
public class FirmwareUpdateDialog extends DeviceDetailFragment implements DialogInterface.OnClickListener {

    /**
     * Last reported fraction from 0 to 1. It is kept so that a later state change can judge
     * whether the transfer finished.
     */
    private float progress;
    private OkDialog resultDialog;
    /**
     * Stops a reconnect from starting a second transfer.
     */
    private boolean firmwareStarted;
    private TextView statusText;
    private ProgressBar progressBar;
    private Uri firmwareFileUri;

    /**
     * Creates the result dialog only once. Later calls, such as a success followed by a state
     * change, do nothing because resultDialog is already set.
     */
    private void showResultDialog(int result) {

        Logger2.debug("DialogFirmwareUpdate", "showFirmwareUpdateResultDialog()");

        if (resultDialog == null) {

            resultDialog = new OkDialog();

            Bundle arguments = new Bundle();
            arguments.putCharSequence("key.title", device.getName());

            arguments.putCharSequence("key.content", getActivity().getString(result));
            resultDialog.setArguments(arguments);

            resultDialog.setListener(new OkDialog.OkListener() {
                @Override
                public void onOk() {
                    resultDialog.dismiss();
                }
            });

            resultDialog.show(getFragmentManager(), "DialogOk");
        }
    }

    public FirmwareUpdateDialog() {
        // Back presses and outside touches do not close it, so the Cancel button is the only way
        // out, and that button always cancels the transfer.
        setCancelable(false);
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog createDialog(Bundle savedInstanceState) {

        AlertDialog.Builder result = new AlertDialog.Builder(getActivity());
        View content = getActivity().getLayoutInflater().inflate(AppResources.LayoutRes.dialog_firmware_update, null);

        // The views are captured here and updated from onEvent, which relies on createDialog
        // having run first.
        progressBar = (ProgressBar) content.findViewById(AppResources.ViewIds.firmware_update_progress_bar);
        statusText = (TextView) content.findViewById(AppResources.ViewIds.firmware_update_text);

        result.setTitle(device.getName());

        result.setView(content);

        result.setNegativeButton(AppResources.ResourceIds.cancel, this);

        return result.create();
    }

    @Override
    public void onDeviceAdded(EngineHost engine) {
    }

    @Override
    public void onEvent(EngineHost engine, int event, Object data) {

        Logger2.debug("DialogFirmwareUpdate", "onDeviceUpdated(" + engine.getDeviceName() + ", " + event + ", " + data + ")");
        // Events for other devices are ignored.
        if (!engine.getDeviceName().equals(device.getDeviceName())) return;

        switch (event) {
            case 10005:
                progress = (Float) data;
                // Example: data 0.5 sets the bar to 50 and formats the text with 50.0.
                progressBar.setProgress((int) (progress * 100));
                statusText.setText(getActivity().getString(AppResources.ResourceIds.firmware_update_percent, progress * 100));
                // A progress of exactly 1.0 counts as success, and the dialog then closes.
                if (progress == 1) {
                    showResultDialog(AppResources.ResourceIds.firmware_update_success);
                    closeDialog();
                }
                break;

            case 10001:

                // Only action 20002 ends the dialog, and it does so with the failure message.
                switch ((Integer) data) {

                    case 20002:

                        showResultDialog(AppResources.ResourceIds.firmware_update_fail);
                        closeDialog();
                        break;

                    default:
                        break;
                }
                break;

            case 10000:

                int state = (Integer) data;
                // Any state other than 3 closes the dialog.
                if (state != 3) {

                    // a nearly complete progress counts as a successful update
                    if (Math.abs(1 - progress) < 0.01f) {
                        showResultDialog(AppResources.ResourceIds.firmware_update_success_2);
                    }

                    closeDialog();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onDeviceRemoved(EngineHost engine) {
    }

    @Override
    protected String getLogTag() {
        return "DialogFirmwareUpdate";
    }

    @Override
    protected void onDeviceConnected() {

        // Set on each connection; onStop clears it.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (!firmwareStarted) {
            firmwareStarted = true;

            // Without a file argument, the file name comes from
            // FirmwareUpdateHelper.getNewFirmwareFileName.
            if (firmwareFileUri == null) {
                device.startFirmwareUpdate(FirmwareUpdateHelper.getNewFirmwareFileName(device));
            }
            else {
                device.startFirmwareUpdate(firmwareFileUri);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel stops the transfer; the dialog closes as a normal button press.
        device.cancelFirmwareUpdate();
        closeDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must not be null here. A missing key leaves firmwareFileUri null.
        firmwareFileUri = getArguments().getParcelable("firmware_file_uri");
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
