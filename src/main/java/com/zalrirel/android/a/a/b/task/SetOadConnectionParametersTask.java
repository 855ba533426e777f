/*
 * Checks only whether the connection control service exists. Without it, start reports 100009,
 * which FirmwareUpdateTask treats as non-fatal; with it, start reports done without writing any
 * parameters. The onDone and onError methods forward unchanged to the parent listener.
 */
package com.zalrirel.android.a.a.b.task;

import android.os.Message;

import com.zalrirel.android.ble.core.profile.service.connection.ConnectionControlServices;
import com.zalrirel.android.util.Logger2;

public class SetOadConnectionParametersTask extends CompositeTask {
    @Override
    protected String getTaskName() {
        return "SetOadConnectionParametersTask";
    }

    @Override
    public void start() {
        if (bleHelper.getConnector().getService(ConnectionControlServices.SERVICE_UUID) == null) {
            listener.onError(100009);
        } else {
            Logger2.debug("SetOadConnectionParametersTask", "this feature has not been tested, so just return true");
            listener.onDone();
        }
    }

    @Override
    public void onDone() {
        listener.onDone();
    }

    @Override
    public void onError(int errorCode) {
        listener.onError(errorCode);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // No child task is started, so currentTask is used here and in cancel without being set
        // by this class.
        return currentTask.handleMessage(msg);
    }

    @Override
    public void cancel() {
        // Like handleMessage, this relies on currentTask, which this class never sets itself.
        currentTask.cancel();
    }
}
