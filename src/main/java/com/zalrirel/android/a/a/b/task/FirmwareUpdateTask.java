package com.zalrirel.android.a.a.b.task;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Message;

import com.zalrirel.android.ble.identify.IdentifyCharacteristic.IdentifyInfo;
import com.zalrirel.android.util.Logger2;

/**
 * Sets OAD connection parameters, checks the device's firmware image, then sends the file. The
 * file comes from assets when a file name is given, otherwise from the Uri.
 */
public class FirmwareUpdateTask extends CompositeTask {
    private Uri firmwareUri;
    private String targetFileName;
    /**
     * When true, file logging is switched on for the update and switched off again afterwards. It
     * is static, so it is shared by every instance.
     */
    private static boolean forceLogToFile = false;
    private boolean wasLogToFile;

    public FirmwareUpdateTask(Uri uri) {
        firmwareUri = uri;
    }

    public FirmwareUpdateTask(String fileName) {
        targetFileName = fileName;
    }

    @Override
    public void start() {
        // Records whether file logging was already on, so only logging that this task enabled is
        // turned off later.
        wasLogToFile = Logger2.isLogToFile();
        if (forceLogToFile && !wasLogToFile) {
            Logger2.setLogToFile(true);
        }

        executeTask(new SetOadConnectionParametersTask(), 0);
    }

    @Override
    protected String getTaskName() {
        return "FirmwareUpdateTask";
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onDone() {
        switch (state) {
            case 0:
                state = 1;
                onDone(); // go straight on to the firmware check
                break;
            case 1:
                executeTask(new CheckFirmwareTask(), 2);
                break;
            case 2:
                IdentifyInfo identifyInfo = ((CheckFirmwareTask) currentTask).getResponse();
                // targetFileName wins when both are set; only one constructor sets either field.
                if (targetFileName != null) {
                    executeTask(new SendFirmwareFileTask(identifyInfo, targetFileName), 3);
                } else {
                    executeTask(new SendFirmwareFileTask(identifyInfo, firmwareUri), 3);
                }
                break;
            case 3:
                // Logging is restored on success, on error and on cancel, because any of these
                // may end the task.
                if (!wasLogToFile && forceLogToFile) {
                    Logger2.setLogToFile(false);
                }
                listener.onDone();
                break;
        }
    }

    @Override
    public void onError(int errorCode) {
        switch (state) {
            case 0:
                // A missing connection control service is not fatal and the update continues. Any
                // other error in state 0 fails the update like the later steps.
                if (errorCode == 100009) { // there's no connection control service
                    Logger2.info("FirmwareUpdateTask",
                            "fail to set connection parameters because there's no connection control service.");
                    // State is still 0 here, so onDone() moves to 1 and starts the firmware
                    // check.
                    onDone();
                    break;
                }

            default:
                if (!wasLogToFile && forceLogToFile) {
                    Logger2.setLogToFile(false);
                }
                listener.onError(100019);
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        return currentTask.handleMessage(msg);
    }

    @Override
    public void cancel() {
        super.cancel();
        if (!wasLogToFile && forceLogToFile) {
            Logger2.setLogToFile(false);
        }
    }
}
