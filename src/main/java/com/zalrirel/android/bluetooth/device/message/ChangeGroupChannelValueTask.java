/*
 * Sets every channel of a group to one value by rewriting the smallest contiguous block of channel
 * bytes that covers the group. It reads the current channel values, copies the block from the
 * lowest to the highest group channel offset and overwrites the group's offsets. It then writes
 * the block back and reads all values again as the response. setChange must be called before
 * start, because groupIndex bounds both reads.
 */
package com.zalrirel.android.bluetooth.device.message;

import android.util.SparseIntArray;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.bluetooth.device.AbstractDevice.AbstractChannel;
import com.zalrirel.android.bluetooth.device.AbstractDevice.Channel;
import com.zalrirel.android.bluetooth.device.AbstractDevice.GroupValue;
import com.zalrirel.android.ble.characteristic.ChannelValueCharacteristic;

import java.util.Arrays;

public class ChangeGroupChannelValueTask extends CompositeTask {

    private GroupValue groupConfig;
    private int groupIndex;
    private ChannelValueCharacteristic response;

    private void writeChannelValues(int index, byte[] data) {
        SetChannelValueTask tmpTask = new SetChannelValueTask();
        tmpTask.setData(index, data);
        executeTask(tmpTask, 1);
    }

    /**
     * Serves both the first read (step 0) and the final read (step 2), so the step is a parameter;
     * both reads cover 0 to groupIndex - 1.
     */
    private void queryChannelValues(int state) {
        ChannelValueTask tmpTask = new ChannelValueTask();
        tmpTask.setRange(0, groupIndex - 1);
        executeTask(tmpTask, state);
    }

    @Override
    public void start() {
        queryChannelValues(0);
    }

    @Override
    public void onError(int errorCode) {
        listener.onError(errorCode);
    }

    public void setChange(GroupValue groupConfig, int groupIndex) {
        this.groupConfig = groupConfig;
        this.groupIndex = groupIndex;
    }

    @Override
    protected String getTaskName() {
        return "ChangeGroupChannelValueTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0: {
                byte[] values = ((ChannelValueTask)currentTask).getResult().getValues();
                // SparseIntArray keeps its keys sorted ascending, so keyAt(0) and keyAt(size - 1)
                // are the lowest and highest offsets; an offset seen twice is stored once.
                SparseIntArray channelIndexes = new SparseIntArray();
                for (Channel c : groupConfig.group.getChannelList()) {
                    AbstractChannel ch = (AbstractChannel) c;
                    channelIndexes.put(ch.getValueOffset(), groupConfig.value);
                }
                int startIndex = channelIndexes.keyAt(0);
                int endIndex = channelIndexes.keyAt(channelIndexes.size() - 1);
                // The copy includes both ends: offsets 2 and 5 over values [10,11,12,13,14,15,16]
                // give [12,13,14,15]; where endIndex runs past values, Arrays.copyOfRange fills
                // the extra bytes with zero.
                byte newValues[] = Arrays.copyOfRange(values, startIndex, endIndex + 1);

                // only the group's channels get the new value, the others in the range keep theirs
                for (int i = 0; i < newValues.length; i++) {
                    if (channelIndexes.indexOfKey(startIndex + i) >= 0) {
                        newValues[i] = (byte) groupConfig.value;
                    }
                }

                // With value 99 the example block becomes [99,13,14,99] and is written starting at
                // offset 2; its completion arrives as step 1.
                writeChannelValues(startIndex, newValues);
            }
            break;

            case 1: {
                queryChannelValues(2);
            }
            break;

            case 2:
                response = ((ChannelValueTask)currentTask).getResult();
                listener.onDone();
                break;
        }
    }

    public ChannelValueCharacteristic getResponse() {
        return response;
    }
}
