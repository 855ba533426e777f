/*
 * Writes several presets in turn. startNext runs a WritePresetValueTask for the entry at index in
 * presetValues. Each onDone stores the response's values under the index that the response
 * reports, advances, and starts the next entry until none are left. An empty array completes at
 * once, and any error stops the sequence.
 */
package com.zalrirel.android.bluetooth.device.message;

import android.util.SparseArray;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.ble.characteristic.PresetValueCharacteristic;

/**
 * 用复合任务写入多个记忆值
 */

public class SetPresetValuesTask extends CompositeTask {
    private SparseArray<byte[]> presetValues;
    private SparseArray<byte[]> writtenValues = new SparseArray<>();
    private int index;

    // 写入下一个记忆值，没有剩余时返回 false
    private boolean startNext() {
        // Walks the SparseArray by position, so presets are written in ascending key order.
        if (index < presetValues.size()) {
            executeTask(new WritePresetValueTask(presetValues.keyAt(index), presetValues.valueAt(index)), 0);
            return true;
        }

        return false;
    }

    @Override
    protected String getTaskName() {
        return "SetPresetValuesTask";
    }

    @Override
    public void start() {
        // start the first preset
        if (!startNext()) {
            listener.onDone();
        }
    }

    @Override
    public void onDone() {
        PresetValueCharacteristic data = ((WritePresetValueTask) currentTask).getResponse();
        // Keyed by the index in the response rather than the requested key; a repeated index keeps
        // the last values.
        writtenValues.put(data.getIndex(), data.getValues());

        ++index;
        if (!startNext()) {
            listener.onDone();
        }
    }

    @Override
    public void onError(final int errorCode) {
        listener.onError(errorCode);
    }

    public void setPresetValues(final SparseArray<byte[]> presetValues) {
        this.presetValues = presetValues;
    }

    public SparseArray<byte[]> getWrittenValues() {
        return writtenValues;
    }
}
