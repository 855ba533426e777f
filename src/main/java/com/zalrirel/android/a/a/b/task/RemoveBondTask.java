/*
 * Removes the bond with the connected device and finishes once the bond is gone. start finishes at
 * once if Bluetooth is off or the bond state is already BOND_NONE. Otherwise it calls removeBond
 * and, while shouldWaitForBond is true, waits for messages. handleMessage finishes on message
 * 1004, on Bluetooth turning off, or on a bond state change to BOND_NONE, and reports 100000 when
 * a bond change carries GATT_FAILURE.
 */
package com.zalrirel.android.a.a.b.task;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Message;

import com.zalrirel.android.ble.util.BluetoothUtils;
import com.zalrirel.android.util.MessageAttachments;
import com.zalrirel.android.util.Logger2;

public class RemoveBondTask extends BaseTask {
    /**
     * When false, start reports done right after removeBond without waiting for a bond state
     * message; it starts as true.
     */
    private boolean shouldWaitForBond = true;

    @Override
    public void start() {
        if (!BluetoothUtils.isEnabled(bleHelper.getContext())) {
            listener.onDone();

        } else if (bleHelper.getConnector().getBondState() == BluetoothDevice.BOND_NONE) {
            listener.onDone();

        } else {
            bleHelper.getConnector().removeBond();
            if (!shouldWaitForBond) {
                listener.onDone();
            }
        }
    }

    @Override
    protected String getTaskName() {
        return "RemoveBondTask";
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1004:
                listener.onDone();
                break;

            case 1006: // bluetooth state changed
                boolean bleOn = (boolean) ((MessageAttachments) msg.obj).get("attachment.ble.state");
                // Bluetooth turning off counts as success, matching start, which also finishes
                // when Bluetooth is disabled.
                if (!bleOn) {
                    listener.onDone();
                }
                break;

            case 1007: // bond state changed
                MessageAttachments attachments = (MessageAttachments) msg.obj;
                int status = (int) attachments.get("attachment.gatt.status");
                int bondState = (int) attachments.get("attachment.gatt.state");

                // A GATT failure is reported as 100000. Any other bond state besides NONE is
                // only logged and keeps waiting.
                if (status == BluetoothGatt.GATT_FAILURE) {
                    listener.onError(100000);
                } else if (bondState == BluetoothDevice.BOND_NONE) {
                    listener.onDone();
                } else {
                    Logger2.warn("RemoveBondTask",
                            "why receive MSG_ON_BOND_STATE_CHANGE with status " + status + " and state "
                                    + bondState);
                }
                // Only the bond state message returns true; 1004 and 1006 are acted on but still
                // return false.
                return true;
        }

        return false;
    }
}
