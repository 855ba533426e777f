/*
 * Fetches the value bytes of every index in groupIndices by running one GroupValueTask at a time,
 * and collects them in values keyed by the index each response reports. start runs the next index,
 * and onDone stores the answer and calls start again while indices remain. An empty list finishes
 * at once, and the first error ends the whole run.
 */
package com.zalrirel.android.bluetooth.device.message;

import android.util.SparseArray;

import com.zalrirel.android.a.a.b.task.CompositeTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets values for all groups.
 *
 */

public class GroupValuesTask extends CompositeTask {
    private List<Integer> groupIndices = new ArrayList<>();
    private int nextIndex;
    private SparseArray<byte[]> values = new SparseArray<>();

    @Override
    public void start() {
        if (groupIndices.size() == 0) {
            listener.onDone();
        } else {
            executeTask(new GroupValueTask(groupIndices.get(nextIndex++)), 0);
        }
    }

    @Override
    public void onError(int errorCode) {
        listener.onError(errorCode);
    }

    /**
     * Must be called before start. Indices are queried in list order, and a repeated index
     * overwrites its earlier entry.
     */
    public void addGroupIndices(List<Integer> indices) {
        groupIndices.addAll(indices);
    }

    @Override
    protected String getTaskName() {
        return "GetGroupValuesTask";
    }

    @Override
    public void onDone() {
        values.put(((GroupValueTask) currentTask).getResponse().getGroupIndex(),
                ((GroupValueTask) currentTask).getResponse().getValues());
        if (nextIndex < groupIndices.size()) {
            start();
        } else {
            listener.onDone();
        }
    }

    public SparseArray<byte[]> getValues() {
        return values;
    }
}
