/*
 * Writes bytes to a run of channels and collects the device's answer. setData fixes the range from
 * startChannel to startChannel + length - 1; start encodes it into the channel value
 * characteristic and writes it. handleMessage gathers notifications whose type byte is 2 and whose
 * bytes 2 and 3 echo that range. When the write confirmation arrives, the task finishes with the
 * applied write data if no notification came, finishes with an assembled answer when one can be
 * built, and otherwise clears the collected notifications and writes the same request again.
 * cancel only ends that retry loop.
 */
package com.zalrirel.android.bluetooth.device.message;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import com.zalrirel.android.a.a.b.task.BaseTask;
import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.ble.data.UuidValue;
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
 * Write multiple channel settings.
 */
public class SetChannelValueTask extends BaseTask {
    /** the request */
    private GattRequest request;
    private int startChannel;
    private int endChannel;
    /**
     * Raw channel bytes, one per channel, starting at startChannel.
     */
    private byte[] data;
    // the code for error
    private int errorCode;
    // the response
    private ChannelValueCharacteristic result;
    // multiple responses
    private List<byte[]> responses = new ArrayList<>();
    // the task has been cancelled!
    private volatile boolean cancelled;

    /**
     * Accepts only notifications on the notification characteristic whose type byte is 2 and whose
     * bytes 2 and 3, read unsigned, equal startChannel and endChannel; for example, for channels
     * 0..31, value[2] is 0 and value[3] is 31.
     */
    private boolean isExpectedResponse(final UuidValue notification) {
        if (NotificationCharacteristic.uuid.equals(notification.characteristicUuid)) {
            // Read unsigned, so 0xFF counts as 255 rather than -1.
            int type = AndroidUtils.toUnsigned(notification.value[0]);
            if (type == 2) {
                int startIndex = AndroidUtils
                        .toUnsigned(notification.value[2]);
                int endIndex = AndroidUtils
                        .toUnsigned(notification.value[3]);

                return startIndex == startChannel && endIndex == endChannel;
            }
        }

        return false;
    }

    /**
     * Parses data as a channel value payload and compares the bounds it reports with the requested
     * range.
     */
    private boolean matchesRange(final byte[] data) {
        ChannelValueCharacteristic characteristic = new ChannelValueCharacteristic(data);
        return characteristic.getChannelStart() == startChannel
                && characteristic.getChannelEnd() == endChannel;
    }

    /**
     * 多次回复的情况
     */
    private boolean tryAssembleResponse() {
        Logger2.debug("SetChannelValueTask", "isFinalDataExpected()");

        // 要读取的通道数超过16，现在这么处理
        int strategy = endChannel - startChannel + 1 > 16 ? 2: 1;
        switch (strategy) {
            case 1: {
                // 2 bytes, startChannel and endChannel

                for (int index = responses.size() - 1; index >= 0; --index) {
                    // Newest first: drop the first two bytes of each notification and take the
                    // first remainder whose bounds match.
                    byte[] data = Arrays.copyOfRange(responses.get(index), 2, responses.get(index).length);
                    if (matchesRange(data)) {
                        Logger2.debug("SetChannelValueTask", "final data is " + AndroidUtils.bytesToHex(data));
                        result = new ChannelValueCharacteristic(data);
                        return true;
                    }
                }
            }
            break;

            case 2:
                // 分两次回复
                if (responses.size() == strategy) {
                    // Byte 1 marks the part, 0 for the first and 1 for the second, and the two
                    // payloads after their four-byte headers must add up to the channel count; for
                    // example, 0..31 needs 32 bytes, such as 16 + 16.
                    byte[] start = responses.get(0);
                    byte[] end = responses.get(1);

                    // 2 bytes + startChannel + endChannel
                    if (start[1] != 0 || end[1] != 1
                            || endChannel - startChannel + 1 != start.length - 4 + end.length - 4) {
                        break;
                    }
                    // The length is the channel count plus two bound bytes; for example, 0..31
                    // gives 31 + 2 - 0 + 1 = 34.
                    byte[] finalData = new byte[endChannel + 2 - (startChannel)+1];
                    finalData[0] = (byte) startChannel;
                    finalData[1] = (byte) endChannel;
                    System.arraycopy(start, 4, finalData, 2, start.length - 4);
                    // The second payload lands right after the first, at offset 2 + (start.length
                    // - 4).
                    System.arraycopy(end, 4, finalData, start.length + 2 - 4, end.length - 4);
                    Logger2.debug("SetChannelValueTask", "final data is " + AndroidUtils.bytesToHex(finalData));
                    // The assembled bytes are checked against the range once more before they
                    // become the result.
                    if (matchesRange(finalData)) {
                        result = new ChannelValueCharacteristic(finalData);
                        return true;
                    }
                }
            break;
        }

        return false;
    }

    /**
     * Clears collected notifications before rewriting the same request, so parts from an earlier
     * round are not mixed with new ones.
     */
    private void restartQuery() {
        Logger2.debug("SetChannelValueTask", "restartQuery()");

        this.responses.clear();

        final BluetoothGattCharacteristic characteristic = bleHelper.getConnector().toGattCharacteristic(request);
        bleHelper.getConnector().writeCharacteristic(characteristic);
    }

    @Override
    protected String getTaskName() {
        return "SetChannelValueTask";
    }

    @Override
    public void start() {
        // Request and failure code are rebuilt on each start from the current setData values.
        this.request = createRequest();
        this.errorCode = getFailureCode();

        final BluetoothGattCharacteristic characteristic = bleHelper.getConnector().toGattCharacteristic(request);
        bleHelper.getConnector().writeCharacteristic(characteristic);
    }

    public void setData(final int startChannel, final byte[] data) {
        this.startChannel = startChannel;
        this.data = data;
        // For example, startChannel 4 with 3 bytes gives endChannel 6.
        this.endChannel = startChannel + data.length - 1;
    }

    @Override
    public boolean handleMessage(final Message message) {
        switch (message.what) {
            // characteristic written
            case 1011: {
                final int status = (int) ((MessageAttachments) message.obj).get("attachment.gatt.status");
                final UuidValue data = (UuidValue) ((MessageAttachments) message.obj).get("attachment.gatt.characteristic.data");
                // check UUID to process data
                if (request.getUuid().equals(data.characteristicUuid)) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        listener.onError(errorCode);
                        break;
                    }

                    // 没有收到通知，直接完成任务
                    if (responses.size() == 0) {
                        // No notification arrived, so the written data is resolved through
                        // applyData and cast into the result.
                        this.result = (ChannelValueCharacteristic) bleHelper.getTaskController().applyData(data);
                        listener.onDone();
                        break;
                    }

                    // 是否收到需要的数据，如果没有收到，或者没有完全收到，且任务未取消，就重新发一次
                    if (!tryAssembleResponse() && !cancelled) {
                        // reread data
                        restartQuery();
                    } else {
                        // Either an answer was assembled, or the task was cancelled and finishes
                        // with whatever result already holds.
                        listener.onDone();
                    }

                    break;
                } else {
                    // it is not my business
                    return false;
                }
            }

            // characteristic changed
            case 1012: {
                UuidValue data = (UuidValue) ((MessageAttachments) message.obj).get("attachment.gatt.characteristic.data");
                // keep the notification if it answers our range
                if (isExpectedResponse(data)) {
                    // Only the raw bytes are kept; they are parsed when the write confirmation
                    // arrives.
                    responses.add(data.value);
                    break;
                } else {
                    // it is not my business
                    return false;
                }
            }

            default:
                // it is not my business
                return false;
        }

        return true;
    }

    protected GattRequest createRequest() {
        final ChannelValueCharacteristic characteristic = (ChannelValueCharacteristic) bleHelper
                .getTaskController().getService(DeviceService.serviceUuid).getCharacteristic(ChannelValueCharacteristic.uuid);
        // startChannel is narrowed to a short for encoding.
        characteristic.encodeValues((short) startChannel, data);
        return characteristic;
    }

    protected int getFailureCode() {
        return 100203;
    }

    @Override
    public void cancel() {
        // Consulted only when a write confirmation arrives without an assembled answer; a write
        // already sent is not withdrawn.
        cancelled = true;
    }

    /**
     * 获取结果
     */
    public ChannelValueCharacteristic getResult() {
        return result;
    }
}
