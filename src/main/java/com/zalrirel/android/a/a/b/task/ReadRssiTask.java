package com.zalrirel.android.a.a.b.task;

import android.bluetooth.BluetoothGatt;
import android.os.Message;

import com.zalrirel.android.util.Extra2;

/**
 * Reads the remote RSSI once; getRssi is valid only after the listener's proceed.
 */
public class ReadRssiTask extends BaseTask {
    private int rssi;

    @Override
    public void start() {
        bleHelper.getDevice().readRssi();
    }

    @Override
    protected String getTaskName() {
        return "ReadRssiTask";
    }

    @Override
    public void cleanup() {
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1015: // remote rssi read
                Extra2 extra2 = (Extra2) msg.obj;
                int status = (int) extra2.get("attachment.gatt.status");
                int rssi = (int) extra2.get("attachment.gatt.rssi");
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    listener.handleError(100006);
                } else {
                    this.rssi = rssi;
                    listener.proceed();
                }
                break;
        }

        // Returns false even when the RSSI message was consumed.
        return false;
    }

    public int getRssi() {
        return rssi;
    }
}
