/*
 * Reads names for a list of channels one at a time and collects them by channel. addChannelIndexes
 * fills the list before start. start launches a name read for the next position, and onDone
 * records each answer and calls start again until the list is used up.
 */
package com.zalrirel.android.bluetooth.device.message;

import android.util.SparseArray;

import com.zalrirel.android.a.a.b.task.CompositeTask;

import java.util.ArrayList;
import java.util.List;

public class GetChannelNamesTask extends CompositeTask {

    private List<Integer> channelIndexes = new ArrayList<>();
    private SparseArray<String> channelNames = new SparseArray<>();
    private int nextPos;

    @Override
    public void start() {
        // An empty list finishes at once without sending any request to the device.
        if (channelIndexes.size() == 0) {
            listener.onDone();
        } else {
            GetChannelNameTask tmpTask = new GetChannelNameTask(channelIndexes.get(nextPos++));
            executeTask(tmpTask, 0);
        }
    }

    @Override
    public void onError(int errorCode) {
        listener.onError(errorCode);
    }

    public void addChannelIndexes(List<Integer> indexes) {
        channelIndexes.addAll(indexes);
    }

    @Override
    protected String getTaskName() {
        return "GetChannelNamesTask";
    }

    @Override
    public void onDone() {
        GetChannelNameTask task = (GetChannelNameTask)currentTask;
        // The key is the channel reported in the reply, not the index that was requested; a
        // repeated index overwrites its earlier name.
        channelNames.put(task.getResponse().getChannel(), task.getResponse().getName());
        if (nextPos < channelIndexes.size()) {
            start();
        } else {
            listener.onDone();
        }
    }

    public SparseArray<String> getChannelNames() {
        return channelNames;
    }

}
