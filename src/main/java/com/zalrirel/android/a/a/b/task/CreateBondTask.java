/*
 * Bonds with the device through the host's connector. The task finishes at once when a bond
 * already exists; otherwise it waits for message 1007.
 */
package com.zalrirel.android.a.a.b.task;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Message;

import com.zalrirel.android.util.MessageAttachments;

/*
 * 与设备配对
 */
public class CreateBondTask extends BaseTask {

    @Override
    public void start() {
        // When already bonded, onDone is called from inside start, which is why CompositeTask sets
        // its state before starting a subtask.
        if (bleHelper.getConnector().getBondState() == BluetoothDevice.BOND_BONDED) {
            listener.onDone();
        } else {
            bleHelper.getConnector().createBond();
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    protected String getTaskName() {
        return "CreateBondTask";
    }

    @Override
    public boolean handleMessage(Message orig) {
        boolean ret = false;
        switch (orig.what) {
            case 1007: { // on bond state change
                MessageAttachments attachments = (MessageAttachments)orig.obj;
                int status = (Integer)attachments.get("attachment.gatt.status");
                int state = (Integer)attachments.get("attachment.gatt.state");

                // A GATT failure is reported with its own error code, ahead of the state checks.
                if (status == BluetoothGatt.GATT_FAILURE) {
                    listener.onError(100017);
                } else if (state == BluetoothDevice.BOND_BONDED) {
                    listener.onDone();
                } else if (state == BluetoothDevice.BOND_NONE) {
                    // Bonding that ends with no bond fails with 100003, unlike a GATT failure,
                    // which gives 100017.
                    listener.onError(100003);
                }
                ret = true;
                break;
            }
        }

        return ret;
    }
}
