/*
 * Reads one characteristic and finishes when message 1010 reports that read. On success, the value
 * is parsed through the task controller into result, which subclasses can expose.
 */
package com.zalrirel.android.a.a.b.task;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Message;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.ble.data.UuidValue;
import com.zalrirel.android.util.MessageAttachments;

import java.util.UUID;

/*
 * 读某个特性的数据
 */
public abstract class ReadCharacteristicTask extends BaseTask {
    /**
     * Service that holds the characteristic; looked up on the connector at start.
     */
    private UUID serviceUuid;

    /**
     * Used both to find the characteristic and to match the read callback to this task.
     */
    private UUID characteristicUuid;
    /**
     * Reported when the read callback status is not success.
     */
    private int failCode;
    /**
     * Parsed characteristic object; stays null if the read fails.
     */
    protected GattRequest result;

    public ReadCharacteristicTask(UUID serviceUuid, UUID characteristicUuid, int failCode) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.failCode = failCode;
    }

    @Override
    public void start() {
        BluetoothGattService service = bleHelper.getConnector().getService(serviceUuid);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        // The value arrives as message 1010, not from this call.
        bleHelper.getConnector().readCharacteristic(characteristic);
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1010: {// on characteristic read
                MessageAttachments data = (MessageAttachments)msg.obj;
                int status = (Integer)data.get("attachment.gatt.status");
                UuidValue uuidValue =
                        (UuidValue)data.get("attachment.gatt.characteristic.data");
                // Reads of other characteristics return false, so they stay available to other
                // handlers.
                if (characteristicUuid.equals(uuidValue.characteristicUuid)) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        // On failure, result keeps its previous value, which is null for a fresh
                        // task.
                        listener.onError(failCode);
                    } else {
                        // result is set before onDone(), so the listener can read it inside its
                        // onDone callback.
                        result = bleHelper.getTaskController().applyData(uuidValue);
                        listener.onDone();
                    }
                    return true;
                }
            }
        }
        return false;
    }
}
