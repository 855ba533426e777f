/*
 * Runs one GATT exchange as a task. start builds a request from the subclass and writes it to the
 * device; handleMessage then watches for two events on that characteristic. A changed notification
 * whose content passes matches is stored in response and sets dataReceived. The later write
 * confirmation for the same UUID ends the task with onDone when data arrived and the status is
 * GATT_SUCCESS, and with onError carrying the subclass's failure code otherwise. Subclasses supply
 * createRequest and getFailureCode, and may narrow matches.
 */
package com.zalrirel.android.bluetooth.device.message;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import com.zalrirel.android.a.a.b.task.BaseTask;
import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.ble.data.UuidValue;
import com.zalrirel.android.ble.characteristic.NotificationCharacteristic;
import com.zalrirel.android.util.Logger2;
import com.zalrirel.android.util.MessageAttachments;

/**
 * 一个Gatt类型的读写任务
 */

public abstract class GattTask extends BaseTask {
    /**
     * Set by start and null before it, so handleMessage relies on start having run before any
     * message is delivered.
     */
    private GattRequest request;
    private int errorCode;
    /**
     * Reset on each start and set only by a matching notification; the write confirmation needs it
     * to be true to report success.
     */
    private boolean dataReceived;

    protected GattRequest response;

    /**
     * 获取要读或写的数据
     */
    protected abstract GattRequest createRequest();

    /**
     * 获取失败的错误码
     */
    protected abstract int getFailureCode();

    /**
     * Keeps no cancelled flag, so nothing in handleMessage behaves differently after a cancel.
     */
    @Override
    public void cancel() {

    }

    /**
     * The request and the error code are captured once per start, so later messages are compared
     * against this request; an answer from an earlier run no longer counts.
     */
    @Override
    public void start() {
        request = createRequest();
        errorCode = getFailureCode();
        dataReceived = false;

        // The request is turned into a platform characteristic and written; the result comes later
        // through handleMessage, not from this call.
        final BluetoothGattCharacteristic characteristic = bleHelper.getConnector().toGattCharacteristic(request);
        bleHelper.getConnector().writeCharacteristic(characteristic);
    }

    /**
     * Returns true when this task consumed the message and false to let it pass on; another UUID,
     * an unrelated notification or any other message kind returns false.
     */
    @Override
    public boolean handleMessage(final Message message) {
        switch (message.what) {
            // characteristic written
            case 1011: {
                final int status = (int) ((MessageAttachments) message.obj).get("attachment.gatt.status");
                final UuidValue data = (UuidValue) ((MessageAttachments) message.obj).get("attachment.gatt.characteristic.data");
                // check UUID to process data
                if (request.getUuid().equals(data.characteristicUuid)) {
                    // A confirmation that comes before any matching notification counts as
                    // failure, so the notification must come first.
                    if (!dataReceived) {
                        Logger2.warn(getTaskName(), "why get MSG_ON_CHARACTERISTIC_WRITE before MSG_ON_CHARACTERISTIC_CHANGED");
                        listener.onError(errorCode);
                        break;
                    }

                    // Even when data was received, a failed write status turns the whole exchange
                    // into an error.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        listener.onError(errorCode);
                        break;
                    }

                    // By now response holds the content of the matched notification.
                    listener.onDone();
                    break;
                } else {
                    // it is not my business
                    return false;
                }
            }

            // characteristic changed
            case 1012: {
                UuidValue data = (UuidValue) ((MessageAttachments) message.obj).get("attachment.gatt.characteristic.data");
                // find characteristic according to the UUID
                GattRequest notification = bleHelper.getTaskController().applyData(data);
                // applyData resolves the raw UUID value into a characteristic object; only
                // notification characteristics carry content that can answer this request.
                if (notification instanceof NotificationCharacteristic) {
                    GattRequest request = ((NotificationCharacteristic) notification).getContent();
                    // Content that fails matches falls through to return false, leaving response
                    // and dataReceived unchanged.
                    if (matches(request)) {
                        this.response = request;
                        dataReceived = true;
                        break;
                    }
                }

                // it is not my business
                return false;
            }

            default:
                // it is not my business
                return false;
        }

        return true;
    }

    /**
     * 判断给定的数据是不是我们要的结果
     */
    protected boolean matches(final GattRequest data) {
        // Default rule: the content has the same UUID as the request, and null content never
        // matches.
        return data != null && data.getUuid().equals(request.getUuid());
    }
}
