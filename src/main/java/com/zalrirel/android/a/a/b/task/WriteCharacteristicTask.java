/*
 * Writes one characteristic and finishes when message 1011 reports that write. Subclasses build
 * the request object and name the error code. On success, the write callback data is parsed into
 * response for subclasses to return.
 */
package com.zalrirel.android.a.a.b.task;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.ble.data.UuidValue;
import com.zalrirel.android.util.MessageAttachments;

/*
 * 写某个特性数据
 */
public abstract class WriteCharacteristicTask extends BaseTask {

    /**
     * Taken from getFailCode at start and reported when the write status is not success.
     */
    private int failCode;
    /**
     * The request built at start; its characteristic UUID matches the write callback to this task.
     */
    private GattRequest request;
    /**
     * Parsed characteristic object after a successful write; null before then or after a failure.
     */
    protected GattRequest response;

    @Override
    public void start() {
        // createRequest runs only here, so any data a subclass sets must be set before start.
        request = createRequest();
        failCode = getFailCode();
        // The connector converts the request into a platform characteristic, and the write result
        // arrives later as message 1011.
        BluetoothGattCharacteristic characteristic = bleHelper.getConnector().toGattCharacteristic(request);
        bleHelper.getConnector().writeCharacteristic(characteristic);
    }

    protected abstract GattRequest createRequest();

    @Override
    public void cancel() {
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1011: {// on characteristic write
                MessageAttachments data = (MessageAttachments)msg.obj;
                int status = (Integer)data.get("attachment.gatt.status");
                UuidValue uuidValue = (UuidValue)data.get("attachment.gatt.characteristic.data");
                // Writes to other characteristics return false, so they stay available to other
                // handlers.
                if (request.getCharacteristicUuid().equals(uuidValue.characteristicUuid)) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        listener.onError(failCode);
                    } else {
                        // response is parsed before onDone(), so a parent can read getResult()
                        // inside its callback.
                        response = bleHelper.getTaskController().applyData(uuidValue);
                        listener.onDone();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    protected abstract int getFailCode();
}
