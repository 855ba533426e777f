/*
 * Opens the GATT connection through the host's connector and finishes when message 1008 reports
 * the result. start returns before the result is known.
 */
package com.zalrirel.android.a.a.b.task;

import android.bluetooth.BluetoothGatt;
import android.os.Message;

import com.zalrirel.android.util.MessageAttachments;

/*
 * 连接GATT
 */
public class ConnectTask extends BaseTask {

    @Override
    public void start() {
        bleHelper.getConnector().connect();
    }

    /**
     * Does nothing.
     */
    @Override
    public void cancel() {
    }

    @Override
    protected String getTaskName() {
        return "ConnectTask";
    }

    @Override
    public boolean handleMessage(Message orig) {
        boolean ret = false;
        switch (orig.what) {
            case 1008: { // on connection state change
                MessageAttachments attachments = (MessageAttachments)orig.obj;
                int status = (Integer)attachments.get("attachment.gatt.status");
                int gstate = (Integer)attachments.get("attachment.gatt.state");
                // A non-success status fails with 100002 whatever state is reported. With success,
                // only connected and disconnected end the task; any other state is consumed while
                // the task keeps waiting.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    listener.onError(100002);
                } else if (gstate == BluetoothGatt.STATE_CONNECTED) {
                    listener.onDone();
                } else if (gstate == BluetoothGatt.STATE_DISCONNECTED) {
                    listener.onError(100002);
                }
                ret = true;
                break;
            }
            default:
                break;
        }

        return ret;
    }
}
