/*
 * Reads several timers one after another. It runs a GetTimerValueTask for each queued timer and
 * stores each reply's data under the index that the reply reports. Any child error is passed
 * straight on and ends the run.
 */
package com.zalrirel.android.bluetooth.device.message;

import android.util.SparseArray;

import com.zalrirel.android.a.a.b.task.CompositeTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 读取多个定时器
 */

public class GetTimerValuesTask extends CompositeTask {
    private SparseArray<byte[]> values = new SparseArray<>();

    private List<Integer> timers = new ArrayList<>();

    @Override
    protected String getTaskName() {
        return "GetTimerValuesTask";
    }

    /**
     * Position of the next timer to launch; it advances as each child starts and is not reset by
     * start.
     */
    private int index;

    @Override
    public void start() {
        if (timers.size() == 0) {
            listener.onDone();
            return;
        }

        executeTask(new GetTimerValueTask(timers.get(index++)), 0);
    }

    @Override
    public void onError(final int errorCode) {
        listener.onError(errorCode);
    }

    @Override
    public void onDone() {
        // The key is the index carried in the reply, not the requested timer number; two replies
        // with the same index keep only the last one.
        values.put(((GetTimerValueTask) currentTask).getResponse().getIndex(), ((GetTimerValueTask) currentTask).getResponse().getData());
        if (index < timers.size()) {
            start();
        } else {
            listener.onDone();
        }
    }

    public void addTimers(final List<Integer> timers) {
        this.timers.addAll(timers);
    }

    public SparseArray<byte[]> getValues() {
        return values;
    }
}
