/*
 * Starts GATT service discovery and finishes on message 1009: a success status gives onDone, and
 * any other status gives error 100004.
 */
package com.zalrirel.android.a.a.b.task;

import android.bluetooth.BluetoothGatt;
import android.os.Message;

import com.zalrirel.android.util.MessageAttachments;

/*
 * 发现设备服务
 */
public class DiscoverTask extends BaseTask {

    @Override
    public void start() {
        // Results arrive only as message 1009; start itself reports nothing.
        bleHelper.getConnector().discoverServices();
    }

    @Override
    public void cancel() {
    }

    @Override
    protected String getTaskName() {
        return "DiscoverTask";
    }

    @Override
    public boolean handleMessage(Message orig) {
        boolean ret = false;
        switch (orig.what) {
            case 1009: { // on services discovered
                MessageAttachments attachments = (MessageAttachments)orig.obj;
                int status = (Integer)attachments.get("attachment.gatt.status");
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    listener.onError(100004);
                } else {
                    listener.onDone();
                }
                // Every 1009 message is consumed, whichever outcome it produced.
                ret = true;
                break;
            }
            default:
                break;
        }

        return ret;
    }
}
