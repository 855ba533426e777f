/*
 * Fetches the names of every index in groupIndices by running one GroupNameTask at a time, and
 * collects them in names keyed by the id each response carries. start runs the next index, and
 * onDone records the answer and calls start again while indices remain. An empty list finishes at
 * once, and the first error ends the whole run.
 */
package com.zalrirel.android.bluetooth.device.message;

import android.util.SparseArray;

import com.zalrirel.android.a.a.b.task.CompositeTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets all group names.
 *
 */

public class GroupNamesTask extends CompositeTask {
    private List<Integer> groupIndices = new ArrayList<>();
    private int nextIndex;
    private SparseArray<String> names = new SparseArray<>();

    @Override
    public void start() {
        if (groupIndices.size() == 0) {
            listener.onDone();
        } else {
            executeTask(new GroupNameTask(groupIndices.get(nextIndex++)), 0);
        }
    }

    @Override
    public void onError(int errorCode) {
        listener.onError(errorCode);
    }

    /**
     * Must be called before start. Indices are queried in list order, and a repeated index just
     * overwrites its name.
     */
    public void addGroupIndices(List<Integer> indices) {
        groupIndices.addAll(indices);
    }

    @Override
    protected String getTaskName() {
        return "GetGroupNamesTask";
    }

    @Override
    public void onDone() {
        names.put(((GroupNameTask) currentTask).getResponse().getGroupId(),
                ((GroupNameTask) currentTask).getResponse().getName());
        if (nextIndex < groupIndices.size()) {
            start();
        } else {
            listener.onDone();
        }
    }

    public SparseArray<String> getNames() {
        return names;
    }
}
