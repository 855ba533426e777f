/*
 * Saves the device's channels into one preset in two steps. A WritePresetValueTask with the SAVE
 * action runs for presetIndex (state 0), then a PresetValueTask reads the range presetIndex to
 * channelIndex (state 1), and its result becomes writeResult. Any child error ends the task.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.ble.characteristic.PresetValueCharacteristic;

/**
 * 保存通道到指定记忆
 */

public class SavePresetValueTask extends CompositeTask {
    private PresetValueCharacteristic writeResult;
    private int presetIndex;
    private int channelIndex;

    public SavePresetValueTask(final int presetIndex, final int channelIndex) {
        this.presetIndex = presetIndex;
        this.channelIndex = channelIndex;
    }

    @Override
    protected String getTaskName() {
        return "SavePresetValueTask";
    }

    @Override
    public void start() {
        executeTask(new WritePresetValueTask(WritePresetValueTask.PresetValueAction.SAVE, presetIndex), 0);
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0: {
                // The read starts only after the save has completed, so its result reflects what
                // was saved.
                PresetValueTask presetValueTask = new PresetValueTask();
                presetValueTask.setRange(presetIndex, channelIndex);
                executeTask(presetValueTask, 1);
            }
            break;

            case 1: {
                // Set before notifying the listener so getWriteResult is available in the
                // callback.
                writeResult = ((PresetValueTask) currentTask).getResult();
                listener.onDone();
            }
            break;
        }
    }

    @Override
    public void onError(final int errorCode) {
        // we fail directly
        listener.onError(errorCode);
    }

    public int getPresetIndex() {
        return presetIndex;
    }

    public PresetValueCharacteristic getWriteResult() {
        return writeResult;
    }
}
