/*
 * Turns notifications or indications for one characteristic on or off. The local setting is made
 * first, then the client characteristic configuration descriptor is written. The task finishes
 * when message 1014 confirms that descriptor write. Subclasses supply the UUIDs, the mode and the
 * fail code through the constructor.
 */
package com.zalrirel.android.a.a.b.task;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Message;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.util.Logger2;
import com.zalrirel.android.util.MessageAttachments;

import java.util.UUID;

/*
 * 使能Notify
 */
public abstract class EnableNotifyTask extends BaseTask {
    private UUID serviceUuid;
    private UUID characteristicUuid;
    /**
     * True selects indications; in that mode only enabling is supported.
     */
    private boolean indicate;
    private boolean enable;
    /**
     * Reported to the listener if the local setting or the descriptor write fails.
     */
    private int failCode;

    public EnableNotifyTask(UUID serviceUuid, UUID characteristicUuid, boolean indicate, boolean enable, int failCode) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.indicate = indicate;
        this.enable = enable;
        this.failCode = failCode;
    }

    @Override
    public void start() {
        BluetoothGattService gattService = bleHelper.getConnector().getService(serviceUuid);
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characteristicUuid);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattRequest.CLIENT_CHARACTERISTIC_CONFIG);
        // When the local setting fails, the error is reported synchronously and no descriptor is
        // written.
        if (!bleHelper.getConnector().setCharacteristicNotification(characteristic, enable)) {
            listener.onError(failCode);
            return;
        }

        if (indicate) {
            // Disabling in indicate mode throws a RuntimeException after the local setting has
            // already been changed.
            if (!enable) {
                throw new RuntimeException();
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        } else {
            if (enable) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
        }
        // Completion comes back as message 1014, handled below.
        bleHelper.getConnector().writeDescriptor(descriptor);

    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = false;
        switch (msg.what) {
            case 1014: {// descriptor write completed
                MessageAttachments attachments = (MessageAttachments)msg.obj;
                int status = (Integer)attachments.get("attachment.gatt.status");
                Logger2.debug(this.getTaskName(), "status=" + status);
                BluetoothGattDescriptor descriptor =
                        ((BluetoothGattDescriptor)attachments.get("attachment.gatt.descriptor"));
                UUID uuid = descriptor.getCharacteristic().getUuid();
                // Only a write to the configuration descriptor of this task's characteristic is
                // consumed. Descriptor writes for other characteristics return false and reach
                // other handlers.
                if (uuid.equals(characteristicUuid) && descriptor.getUuid().equals(GattRequest.CLIENT_CHARACTERISTIC_CONFIG)) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        listener.onError(failCode);
                    } else {
                        listener.onDone();
                    }
                    ret = true;
                }
            }
                break;
        }
        return ret;
    }
}
