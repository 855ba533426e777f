/*
 * Fetches the value bytes of every preset in presetIndices by running one PresetValueTask at a
 * time, and collects the results in values. start launches the task for the next index, and onDone
 * stores that task's result and calls start again until the list is used up. An empty list
 * finishes at once, and the first error ends the whole run.
 */
package com.zalrirel.android.bluetooth.device.message;

import android.util.SparseArray;

import com.zalrirel.android.a.a.b.task.CompositeTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets values for all presets.
 *
 */

public class AllPresetValuesTask extends CompositeTask {
    private List<Integer> presetIndices = new ArrayList<>();
    private int dataLength;
    private int nextIndex;
    private SparseArray<byte[]> values = new SparseArray<>();

    @Override
    public void start() {
        if (presetIndices.size() == 0) {
            listener.onDone();
        } else {
            PresetValueTask task = new PresetValueTask();
            // Every preset is requested with the same dataLength, which that task uses to decide
            // whether one notification chunk or two are expected.
            task.setRange(presetIndices.get(nextIndex++), dataLength);
            executeTask(task, 0);
        }
    }

    @Override
    public void onError(int errorCode) {
        listener.onError(errorCode);
    }

    /**
     * Must be called before start. The single dataLength is shared by all indices, so a later call
     * also replaces the length used for indices added earlier.
     */
    public void addPresets(List<Integer> indices, int dataLength) {
        presetIndices.addAll(indices);
        this.dataLength = dataLength;
    }

    @Override
    protected String getTaskName() {
        return "GetAllPresetValuesTask";
    }

    @Override
    public void onDone() {
        // Keyed by the index decoded from the response, so a repeated index overwrites its earlier
        // entry.
        values.put(((PresetValueTask) currentTask).getResult().getIndex(),
                ((PresetValueTask) currentTask).getResult().getValues());
        if (nextIndex < presetIndices.size()) {
            start();
        } else {
            listener.onDone();
        }
    }

    public SparseArray<byte[]> getValues() {
        return values;
    }
}
