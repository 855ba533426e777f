/*
 * Reads the values of a channel range by writing the range to the channel value characteristic and
 * collecting the notifications that echo that range. handleMessage stores each matching
 * notification as a chunk. When the write completion for the request arrives, it tries to assemble
 * a result from the chunks: on success it reports done, and otherwise it clears the chunks and
 * repeats the same write. Ranges of more than 16 channels are expected in two chunks, and smaller
 * ones in one.
 */
package com.zalrirel.android.bluetooth.device.message;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.ble.data.UuidValue;
import com.zalrirel.android.a.a.b.task.BaseTask;
import com.zalrirel.android.ble.characteristic.ChannelValueCharacteristic;
import com.zalrirel.android.ble.characteristic.DeviceService;
import com.zalrirel.android.ble.characteristic.NotificationCharacteristic;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.Logger2;
import com.zalrirel.android.util.MessageAttachments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gets channel values for a channel range; the values arrive as one or two notification chunks.
 *
 */

public class ChannelValueTask extends BaseTask {
    private int startIndex;
    private int endIndex;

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
    private ChannelValueCharacteristic result;

    // Byte 0 is the notification type, bytes 2 and 3 echo the requested range.
    private boolean matchesResponse(UuidValue uuidValue) {
        return NotificationCharacteristic.uuid.equals(uuidValue.characteristicUuid) &&
                AndroidUtils.toUnsigned(uuidValue.value[0]) == 2 &&
                AndroidUtils.toUnsigned(uuidValue.value[2]) == startIndex &&
                AndroidUtils.toUnsigned(uuidValue.value[3]) == endIndex;
    }

    private boolean isValidData(byte[] data) {
        // Decodes the buffer as start, end, then values, which is also the layout that
        // isFinalDataExpected assembles from two chunks.
        ChannelValueCharacteristic valueCharacteristic = new ChannelValueCharacteristic(data);
        return valueCharacteristic.getChannelStart() == startIndex &&
                valueCharacteristic.getChannelEnd() == endIndex;
    }

    private GattRequest createCommand() {
        ChannelValueCharacteristic valueCharacteristic =
                (ChannelValueCharacteristic) bleHelper.getTaskController().getService(DeviceService.serviceUuid).
                        getCharacteristic(ChannelValueCharacteristic.uuid);
        valueCharacteristic.encodeRange((short) startIndex, (short) endIndex);
        return valueCharacteristic;
    }

    private int getFailureCode() {
        return 100202;
    }

    private boolean isFinalDataExpected() {
        Logger2.debug(getTaskName(), "isFinalDataExpected()");
        int method;
        // Example: range 0..19 counts 20 channels, which is more than 16, so two chunks are
        // required; range 3..10 counts 8 and uses the single-chunk check.
        if (endIndex - startIndex + 1 > 16) {
            method = 2;
        } else {
            method = 1;
        }
        switch (method) {
            case 1:
                // Scans the newest chunk first. Dropping the type and sequence bytes leaves start,
                // end and values, and the first chunk whose decoded range equals the request
                // becomes the result.
                for (int i = chunks.size() - 1; i >= 0; --i) {
                    byte[] data = Arrays.copyOfRange(chunks.get(i), 2, chunks.get(i).length);
                    if (isValidData(data)) {
                        Logger2.debug(getTaskName(), "final data is " + AndroidUtils.bytesToHex(data));
                        result = new ChannelValueCharacteristic(data);
                        return true;
                    }
                }
                break;
            case 2:
                // Only exactly two chunks are accepted; one or three chunks make this attempt
                // fail, so the query is repeated.
                if (chunks.size() == method) {
                    byte[] chunk1 = chunks.get(0);
                    byte[] chunk2 = chunks.get(1);
                    // Byte 1 must mark the chunks as first and second, and their payloads after
                    // the 4-byte header must together hold exactly one byte per channel.
                    if (chunk1[1] == 0x00 && chunk2[1] == 0x01 &&
                            endIndex - startIndex + 1 == ((chunk1.length - 4) + (chunk2.length - 4))
                            ) {
                        // The buffer holds the channel count plus 2 bytes. Example: range 0..19
                        // with chunks of 20 and 8 bytes gives payloads of 16 and 4, which matches
                        // 20 channels. data is then 22 bytes, the first payload fills 2..17, and
                        // the second starts at chunk1.length + 2 - 4 = 18.
                        byte[] data = new byte[endIndex + 2 - startIndex + 1];
                        data[0] = (byte) startIndex;
                        data[1] = (byte) endIndex;
                        System.arraycopy(chunk1, 4, data, 2, chunk1.length - 4);
                        System.arraycopy(chunk2, 4, data, chunk1.length + 2 - 4, chunk2.length - 4);
                        Logger2.debug(getTaskName(), "final data is " + AndroidUtils.bytesToHex(data));
                        if (isValidData(data)) {
                            result = new ChannelValueCharacteristic(data);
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
        // Reuses the request built in start, so the same range is written again.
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
     * Must be called before start: createCommand encodes these values, and every response check
     * compares against them.
     */
    public void setRange(int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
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

    public ChannelValueCharacteristic getResult() {
        return result;
    }

    @Override
    protected String getTaskName() {
        return "GetChannelValueTask";
    }

    @Override
    public void cancel() {
        // Only read at the next successful write completion, so no write in progress is
        // interrupted.
        cancelled = true;
    }
}
