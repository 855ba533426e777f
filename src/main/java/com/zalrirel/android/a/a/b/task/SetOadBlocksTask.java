/*
 * Sends the firmware image as 18-byte packets, each holding a 2-byte block index and 16 data
 * bytes, in batches of up to 16 blocks. Within a batch, blocks are written one at a time through a
 * WriteOadBlockTask that reports back to this class. Each write response must echo the packet, and
 * each block characteristic notification carries the next index the device wants. A batch ends
 * when its notifications are complete or when timeout message 100 arrives after 2 seconds. The
 * next batch then starts at the index the device asked for, so blocks it missed are sent again;
 * the task is done once the device wants the index after the last block.
 */
package com.zalrirel.android.a.a.b.task;

import android.os.Message;

import com.zalrirel.android.ble.data.UuidValue;
import com.zalrirel.android.ble.identify.OadBlockCharacteristic;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.MessageAttachments;
import com.zalrirel.android.util.Logger2;

class SetOadBlocksTask extends BaseTask implements CommandBase.Listener {
    private static final String TAG = "SetOadBlocksTask";
    private byte[] blockData;
    private int blockCount;
    /**
     * Index of the last block the device has confirmed; -1 before the first batch, so sending
     * starts at block 0.
     */
    private int currentIndex = -1;
    private Batch currentBatch;
    private WriteOadBlockTask currentWriteTask;

    public void setBlockData(byte[] data, int blockCount) {
        blockData = data;
        this.blockCount = blockCount;
    }

    @Override
    protected String getTaskName() {
        return TAG;
    }

    @Override
    public void start() {
        // start also begins each later batch. For example, with 40 blocks the batches are 0..15,
        // 16..31 and then 32..39, the last end clamped to the final index. With a block count of 0
        // the last index is -1, so start reports done at once.
        if (currentIndex < lastBlockIndex()) {
            // Batch ids only label batches in the logs.
            Batch nextBatch = new Batch(nextBatchId++, currentIndex + 1,
                    clampEndIndex(currentIndex + 1, 16, lastBlockIndex()));
            startBatch(nextBatch);
        } else {
            listener.onDone();
        }
    }

    private void startBatch(Batch batch) {
        Logger2.debug(TAG, "startBatch(" + batch.describe() + ")");
        currentBatch = batch;
        writeCurrentBlock();
    }

    private int clampEndIndex(int startBlock, int size, int max) {
        // For example, a start of 32, size 16 and max 39 gives 47, which is clamped to 39.
        int end = startBlock + size - 1;
        return end <= max ? end : max;
    }

    /***************************************
     *       <Block Data Packet>          *
     * 1. Immediate Number - 2 Bytes      *
     * 2. Block Data       - 16 Bytes     *
     **************************************/

    private void writeCurrentBlock() {
        // nextBlockIndex is -1 once the batch's last block has been accepted, and then no write is
        // started.
        int index = currentBatch.nextBlockIndex();
        if (index >= 0) {
            byte[] packet = buildBlockPacket((short) index);
            Logger2.debug(TAG, "begin to write "
                    + currentBatch.getWrittenCount() + " block(#" + currentBatch.formatNextIndex() + ")"
                    + ":" + AndroidUtils.bytesToHex(packet));
            currentWriteTask = new WriteOadBlockTask(packet);
            // This class is the write task's listener, so its onDone and onError below receive the
            // result of each single block write.
            currentWriteTask.init(bleHelper, this, null);
            currentWriteTask.start();
        }
    }

    /**
     * Build a block data packet.
     * @param index is ImmediateNumber
     * @return byte[]
     */
    private byte[] buildBlockPacket(short index) {
        byte[] data = new byte[18];
        data[0] = AndroidUtils.shortToByte(index);
        data[1] = AndroidUtils.highByte(index);
        // Block n's data starts at byte n * 16; block 2, for example, copies bytes 32 to 47.
        System.arraycopy(blockData, index * 16, data, 2, 16);
        return data;
    }

    private int readBlockIndex(byte[] data) {
        // Reads the block index back from bytes 0 and 1 of the echoed packet, where
        // buildBlockPacket placed it.
        return AndroidUtils.combineBytes(data[1], data[0]);
    }

    private int lastBlockIndex() {
        return blockCount - 1;
    }

    private int nextBatchId;

    /**
     * Tracks one batch: nextIndex advances on each accepted write response, indexDeviceWants holds
     * the highest valid notification, and sentNumber and notificationNumber are the raw counts
     * that decide when the batch is finished.
     */
    private class Batch {
        final int startBlock;
        final int endBlock;
        final int batchId;
        private int sentNumber; // how many data sent to device
        private int notificationNumber; // how many notifications received from device
        /**
         * Stays -1 until a valid notification arrives; finishCurrentBatch then resends the whole
         * batch.
         */
        private int indexDeviceWants = -1; // how many data succeed or index device wants when error
        private int nextIndex; // how many data attempted or index app wants
        private boolean hasError;

        Batch(int batchId, int startBlock, int endBlock) {
            this.batchId = batchId;
            this.startBlock = startBlock;
            this.endBlock = endBlock;
            this.nextIndex = this.startBlock;
        }

        private void setHasError(boolean hasError) {
            Logger2.debug(TAG, "setHasError(" + hasError + ")");
            this.hasError = hasError;
        }

        String describe() {
            return new StringBuffer()
                    .append("Batch(")
                    .append(batchId).append(", ")
                    .append(startBlock).append("[0x").append(Integer.toHexString(startBlock)).append("]").append(", ")
                    .append(endBlock).append("[0x").append(Integer.toHexString(endBlock)).append("]").append(", ")
                    .append("blockNumber=").append(getBlockCount()).append(", ")
                    .append(")")
                    .toString();
        }

        String describeFull() {
            return new StringBuffer()
                    .append("Batch(")
                    .append(batchId).append(", ")
                    .append(startBlock).append("[0x").append(Integer.toHexString(startBlock)).append("]").append(", ")
                    .append(endBlock).append("[0x").append(Integer.toHexString(endBlock)).append("]").append(", ")
                    .append("nextIndex:").append(nextIndex).append("[0x").append(Integer.toHexString(nextIndex)).append("]").append(", ")
                    .append("sentNumber:").append(sentNumber).append(", ")
                    .append("indexDeviceWants:").append(indexDeviceWants).append("[0x").append(Integer.toHexString(indexDeviceWants)).append("]").append(", ")
                    .append("notificationNumber:").append(notificationNumber).append(", ")
                    .append("hasError:").append(hasError).append(", ")
                    .append("blockNumber=").append(getBlockCount()).append(", ")
                    .append("successNumber=").append(getSuccessCount()).append(", ")
                    .append(")")
                    .toString();
        }

        int nextBlockIndex() {
            return nextIndex <= endBlock ? nextIndex : -1;
        }

        String formatNextIndex() {
            return new StringBuffer()
                    .append(nextIndex).append("[0x").append(Integer.toHexString(nextIndex)).append("]")
                    .toString();
        }

        /**
         * Progress is measured against all blocks: with 256 blocks, a device wanting index 128
         * sends 0.5 with message 10005.
         */
        void updateIndexDeviceWants(int idx) {
            indexDeviceWants = idx;
            // report the progress of the whole transfer
            bleHelper.sendMessage(10005,
                    indexDeviceWants * 1.0f / blockCount);
        }

        void receiveNotification(byte[] data) {
            Logger2.debug(TAG, "receiveNotification(" + AndroidUtils.bytesToHex(data) + ")");
            notificationNumber++;
            Logger2.debug(TAG, "increase notificationNumber to " + notificationNumber);
            if (data.length != 2) {
                Logger2.warn(TAG, "receive invalid notification");

            } else {
                int value = AndroidUtils.combineBytes(data[1], data[0]);
                Logger2.debug(TAG, "indexDeviceWants=" + value + "[0x" + Integer.toHexString(value) + "]");
                // Valid values run from startBlock to endBlock + 1, where endBlock + 1 means the
                // whole batch arrived; a batch of 16..31 accepts 16 to 32.
                if (value < startBlock || value > endBlock + 1) { // notification array is in the range of block array
                    Logger2.warn(TAG, "indexDeviceWants is out of (" + startBlock + ", " + endBlock + ")");

                } else {
                    // Only a strictly larger index counts as progress. Equal, smaller,
                    // out-of-range or wrongly sized notifications mark the batch as errored, while
                    // the notification is still counted.
                    if (value > indexDeviceWants) {
                        updateIndexDeviceWants(value);
                        return;

                    } else if (value == indexDeviceWants) {
                        Logger2.warn(TAG, " duplicated indexDeviceWants");

                    } else {
                        Logger2.warn(TAG, " why indexDeviceWants is smaller than current value " + indexDeviceWants);
                    }
                }
            }

            setHasError(true);
        }

        void receiveWriteResponse(byte[] sentData, byte[] result) {
            Logger2.debug(TAG, "receiveWriteResponse("
                    + AndroidUtils.bytesToHex(sentData) + ","
                    + AndroidUtils.bytesToHex(result) + ")");
            sentNumber++;
            Logger2.debug(TAG, "increase sentNumber to " + sentNumber);
            // The response must equal the packet byte for byte and carry the index just written.
            // Otherwise nextIndex stays put and the batch is marked errored, so no more blocks of
            // this batch are written.
            if (!AndroidUtils.equalsBytes(sentData, result)) {
                Logger2.warn(TAG, "data not same");

            } else {
                int value = readBlockIndex(result);
                if (value != nextIndex) {
                    Logger2.warn(TAG, "index not same, current index is " + nextIndex +
                            ", received index is " + value);

                } else {
                    nextIndex++;
                    Logger2.debug(TAG, "increase nextIndex to " + nextIndex + "[0x" + Integer.toHexString(nextIndex) + "]");
                    return;
                }
            }

            setHasError(true);
        }

        int getBlockCount() {
            return endBlock - startBlock + 1;
        }

        /**
         * If there's no failure in one batch, the indexDeviceWants will point to next index.
         */
        int getSuccessCount() {
            return indexDeviceWants - startBlock;
        }

        /**
         * Maybe not all data written to device successfully.
         */
        int getWrittenCount() {
            return nextIndex - startBlock;
        }

        boolean isAllSent() {
            return nextIndex == endBlock + 1;
        }

        /**
         * With an error, the batch waits only for one notification per write response received.
         * Without one, it also needs a notification for every block; a 16-block batch is done at
         * 16 responses and 16 notifications.
         */
        boolean isBatchDone() {
            if (isError()) {
                return sentNumber == notificationNumber;

            } else {
                return sentNumber == notificationNumber && notificationNumber == getBlockCount();
            }
        }

        boolean isError() {
            return hasError;
        }
    }

    @Override
    public void onDone() {
        // The data and result are read before the field is cleared. Clearing it lets handleMessage
        // finish the batch when a notification arrives.
        byte[] sentData = currentWriteTask.getData();
        byte[] received = currentWriteTask.getResult().getValue();
        currentWriteTask = null;
        currentBatch.receiveWriteResponse(sentData, received);

        boolean gotError = currentBatch.isError();
        // After an error or after the batch's last block, no further write starts. The batch then
        // ends on a notification that completes it or on timeout message 100.
        if (gotError || currentBatch.nextBlockIndex() < 0) {
            // wait for the remaining notifications of this batch
            bleHelper.getHandler().sendEmptyMessageDelayed(100, 2000L);
        } else {
            writeCurrentBlock();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // An active block write gets each message first, so its own response is handled before
        // notifications are checked.
        if (currentWriteTask != null && currentWriteTask.handleMessage(msg)) {
            return true;
        }

        boolean isHandled = false;
        switch (msg.what) {
            case 1012: // characteristic changed
                UuidValue uuidValue = (UuidValue) ((MessageAttachments) msg.obj).get("attachment.gatt.characteristic.data");
                if (OadBlockCharacteristic.CHARACTERISTIC_UUID.equals(uuidValue.characteristicUuid)) {
                    // Only notifications from the block characteristic are counted toward the
                    // batch.
                    currentBatch.receiveNotification(uuidValue.value);

                    // A batch is not finished while one of its writes awaits its response.
                    if (currentWriteTask == null && currentBatch.isBatchDone()) {
                        finishCurrentBatch();
                    }
                    isHandled = true;
                }
                break;
            case 100: // notification timeout of one batch
                Logger2.debug(TAG, "receive MSG_RECEIVE_NOTIFICATION_OF_ONE_BATCH_TIMEOUT");
                // The timeout ends the batch with whatever the device has confirmed so far.
                finishCurrentBatch();
                isHandled = true;
                break;
        }

        return isHandled;
    }

    private void finishCurrentBatch() {
        Logger2.debug(TAG, "finishCurrentBatch(" + currentBatch.describeFull() + ")");
        // Drops any pending timeout so it cannot end the next batch.
        bleHelper.getHandler().removeMessages(100);

        // The last batch gets extra checks because the device may restart after the final block
        // without sending its last notification.
        if (currentBatch.endBlock == lastBlockIndex()) {
            Logger2.debug(TAG, "the batch reaches the end of blocks data, we need to check some special cases");

            if (currentBatch.isBatchDone()) {
                if (!currentBatch.isError()) {
                    Logger2.debug(TAG, "perfect end, everything is right, no error");
                }
            } else if (!currentBatch.isError() && currentBatch.isAllSent()
                    && (currentBatch.notificationNumber == currentBatch.getBlockCount() - 1)) {
                Logger2.debug(TAG, "everything is right except missing the last notification");
                if (currentBatch.getBlockCount() == 1) { // batch size == 1
                    Logger2.debug(TAG, "the batch only has one block, so no notification received since device reboots immediately after update");
                    currentBatch.updateIndexDeviceWants(lastBlockIndex() + 1);
                } else if (currentBatch.indexDeviceWants == currentBatch.endBlock) {
                    Logger2.debug(TAG, "there is no last notification, so no notification received since device reboots immediately after update");
                    currentBatch.updateIndexDeviceWants(lastBlockIndex() + 1);
                }
            }
        }

        // The next batch resumes after the last confirmed block. For example, if the device wants
        // 24 during batch 16..31, currentIndex becomes 23 and the next batch is 24..39; with no
        // valid notification, the same batch is sent again.
        currentIndex = currentBatch.indexDeviceWants == -1 ? currentBatch.startBlock - 1 : currentBatch.indexDeviceWants - 1;
        Logger2.debug(TAG, "currentIndex=" + currentIndex);

        // Reached when the device wants blockCount, that is, one past the last block.
        if (currentIndex == lastBlockIndex()) {
            Logger2.warn(TAG, "good job, task done");
            listener.onDone();
        } else {
            start();
        }
    }

    @Override
    public void onError(int errorCode) {
        // The pending timeout is removed before the error goes up, so it cannot fire for a task
        // that has already failed.
        bleHelper.getHandler().removeMessages(100);
        listener.onError(errorCode);
    }

    @Override
    public void cancel() {
        // Stops the timeout and the active write; the batch counters are left as they are.
        bleHelper.getHandler().removeMessages(100);
        if (currentWriteTask != null) {
            currentWriteTask.cancel();
            currentWriteTask = null;
        }
    }
}
