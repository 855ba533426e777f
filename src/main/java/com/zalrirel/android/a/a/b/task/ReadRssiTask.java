/*
 * Asks the connector for the remote RSSI and waits for message 1015, which carries the GATT status
 * and the value. A successful status stores the value and reports done; any other status reports
 * 100006.
 */
package com.zalrirel.android.a.a.b.task;

import android.bluetooth.BluetoothGatt;
import android.os.Message;

import com.zalrirel.android.util.MessageAttachments;

/**
 * Reads the remote RSSI once; getRssi is valid only after the listener's onDone.
 */
public class ReadRssiTask extends BaseTask {
    private int rssi;

    @Override
    public void start() {
        bleHelper.getConnector().readRemoteRssi();
    }

    @Override
    protected String getTaskName() {
        return "ReadRssiTask";
    }

    /**
     * cancel does nothing, so an RSSI read already requested is not withdrawn.
     */
    @Override
    public void cancel() {
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1015: // remote rssi read
                MessageAttachments attachments = (MessageAttachments) msg.obj;
                int status = (int) attachments.get("attachment.gatt.status");
                // This local shadows the field; the field is only written on success, so a failed
                // read leaves its earlier value (0 for a new task).
                int rssi = (int) attachments.get("attachment.gatt.rssi");
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    listener.onError(100006);
                } else {
                    this.rssi = rssi;
                    listener.onDone();
                }
                break;
        }

        // Returns false even after handling 1015, so the message is never marked as consumed here.
        return false;
    }

    public int getRssi() {
        return rssi;
    }
}
