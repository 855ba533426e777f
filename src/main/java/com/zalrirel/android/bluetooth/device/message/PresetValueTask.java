/*
 * Reads the value bytes of one preset by writing its index to the preset value characteristic and
 * collecting the notifications that echo that index. handleMessage stores each matching
 * notification as a chunk. When the write completion for the request arrives, it tries to build a
 * result: on success it reports done, and otherwise it clears the chunks and writes the same
 * request again. Values longer than 17 bytes are expected in two chunks, and shorter ones in one.
 */
package com.zalrirel.android.bluetooth.device.message;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.ble.data.UuidValue;
import com.zalrirel.android.a.a.b.task.BaseTask;
import com.zalrirel.android.ble.characteristic.DeviceService;
import com.zalrirel.android.ble.characteristic.NotificationCharacteristic;
import com.zalrirel.android.ble.characteristic.PresetValueCharacteristic;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.Logger2;
import com.zalrirel.android.util.MessageAttachments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gets values for specific preset index; the values arrive as one or two notification chunks.
 *
 */

public class PresetValueTask extends BaseTask {
    private int presetIndex;
    /**
     * Expected byte count of the preset's values. It chooses between the one-chunk and two-chunk
     * checks, and must equal the combined two-chunk payload.
     */
    private int dataLength;

    private GattRequest request;
    private int failureCode;
    private volatile boolean cancelled;

    /**
     * Raw notification payloads for the current attempt, in arrival order; they are cleared before
     * each repeated write.
     */
    private List<byte[]> chunks = new ArrayList<>();

    /**
     * Stays null until a complete response is assembled, so it is still null if the task ends
     * through cancel.
     */
    private PresetValueCharacteristic result;

    // Byte 0 is the notification type, byte 2 echoes the requested preset index.
    private boolean matchesResponse(UuidValue uuidValue) {
        return NotificationCharacteristic.uuid.equals(uuidValue.characteristicUuid) &&
                AndroidUtils.toUnsigned(uuidValue.value[0]) == 5 && AndroidUtils.toUnsigned(uuidValue.value[2]) == presetIndex;
    }

    private boolean isValidData(byte[] data) {
        // Decodes the buffer as index followed by values, which is the layout that
        // isFinalDataExpected builds from two chunks.
        PresetValueCharacteristic valueCharacteristic = new PresetValueCharacteristic(data);
        return valueCharacteristic.getIndex() == presetIndex;
    }

    private GattRequest createCommand() {
        PresetValueCharacteristic valueCharacteristic =
                (PresetValueCharacteristic) bleHelper.getTaskController().getService(DeviceService.serviceUuid).
                        getCharacteristic(PresetValueCharacteristic.uuid);
        valueCharacteristic.encodeIndex(presetIndex);
        return valueCharacteristic;
    }

    private int getFailureCode() {
        return 100205;
    }

    private boolean isFinalDataExpected() {
        Logger2.debug(getTaskName(), "isFinalDataExpected()");
        int method;
        // Example: a dataLength of 24 requires two chunks, while 10 uses the single-chunk check.
        if (dataLength > 17) {
            method = 2;
        } else {
            method = 1;
        }
        switch (method) {
            case 1:
                // Scans the newest chunk first. Dropping the type and sequence bytes leaves the
                // index followed by values, and the first chunk whose index equals presetIndex
                // becomes the result.
                for (int i = chunks.size() - 1; i >= 0; --i) {
                    byte[] data = Arrays.copyOfRange(chunks.get(i), 2, chunks.get(i).length);
                    if (isValidData(data)) {
                        Logger2.debug(getTaskName(), "final data is " + AndroidUtils.bytesToHex(data));
                        result = new PresetValueCharacteristic(data);
                        return true;
                    }
                }
                break;
            case 2:
                // Only exactly two chunks are accepted; any other count makes this attempt fail,
                // so the query is repeated.
                if (chunks.size() == method) {
                    byte[] chunk1 = chunks.get(0);
                    byte[] chunk2 = chunks.get(1);
                    // Byte 1 must mark the chunks as first and second, and their payloads after
                    // the 3-byte header must sum to dataLength.
                    if (chunk1[1] == 0x00 && chunk2[1] == 0x01 &&
                            dataLength == ((chunk1.length - 3) + (chunk2.length - 3))
                            ) {
                        // Example: a dataLength of 24 with chunks of 20 and 10 bytes gives
                        // payloads of 17 and 7, which sum to 24. data is then 25 bytes with the
                        // index at 0, the first payload fills 1..17, and the second starts at
                        // chunk1.length + 1 - 3 = 18.
                        byte[] data = new byte[dataLength + 1];
                        data[0] = (byte) presetIndex;
                        System.arraycopy(chunk1, 3, data, 1, chunk1.length - 3);
                        System.arraycopy(chunk2, 3, data, chunk1.length + 1 - 3, chunk2.length - 3);
                        Logger2.debug(getTaskName(), "final data is " + AndroidUtils.bytesToHex(data));
                        if (isValidData(data)) {
                            result = new PresetValueCharacteristic(data);
                            return true;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void restartQuery() {
        Logger2.debug(getTaskName(), "restartQuery()");
        // Chunks from the failed attempt are dropped so they cannot mix with the next response.
        chunks.clear();
        // Reuses the request built in start, so the same index is written again.
        BluetoothGattCharacteristic gattCharacteristic = bleHelper.getConnector().toGattCharacteristic(request);
        bleHelper.getConnector().writeCharacteristic(gattCharacteristic);
    }

    @Override
    public void start() {
        // The request must be set before the write, because handleMessage compares the completed
        // write's UUID against it; failureCode is what listener.onError receives.
        request = createCommand();
        failureCode = getFailureCode();

        BluetoothGattCharacteristic gattCharacteristic = bleHelper.getConnector().toGattCharacteristic(request);
        bleHelper.getConnector().writeCharacteristic(gattCharacteristic);
    }

    /**
     * Must be called before start. It takes the preset index and the expected value length that
     * every response check uses.
     */
    public void setRange(int presetIndex, int dataLength) {
        this.presetIndex = presetIndex;
        this.dataLength = dataLength;
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 1011: // characteristic write finished
                int gattStatus = (int) ((MessageAttachments) message.obj).get("attachment.gatt.status");
                UuidValue uuidValue = (UuidValue) ((MessageAttachments) message.obj).get("attachment.gatt.characteristic.data");
                // Write completions for other characteristics fall through and return false,
                // leaving them to other handlers.
                if (request.getUuid().equals(uuidValue.characteristicUuid)) {
                    if (gattStatus != BluetoothGatt.GATT_SUCCESS) {
                        listener.onError(failureCode);
                    } else {
                        // The notifications are expected to arrive before the write completion;
                        // receiving none is treated as failure rather than retried.
                        if (chunks.size() == 0) {
                            Logger2.warn(getTaskName(), "why get " +
                                    "MSG_ON_CHARACTERISTIC_WRITE before MSG_ON_CHARACTERISTIC_CHANGED");
                            listener.onError(failureCode);
                        } else if (isFinalDataExpected() || cancelled) {
                            listener.onDone();
                        } else {
                            restartQuery();
                        }
                    }
                    return true;
                }
                break;
            case 1012: // characteristic changed
                UuidValue newUuidValue = (UuidValue) ((MessageAttachments) message.obj).get("attachment.gatt.characteristic.data");
                if (matchesResponse(newUuidValue)) {
                    chunks.add(newUuidValue.value);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    public PresetValueCharacteristic getResult() {
        return result;
    }

    @Override
    protected String getTaskName() {
        return "GetPresetValueTask";
    }

    @Override
    public void cancel() {
        // Only read at the next successful write completion, so no write in progress is
        // interrupted.
        cancelled = true;
    }
}
