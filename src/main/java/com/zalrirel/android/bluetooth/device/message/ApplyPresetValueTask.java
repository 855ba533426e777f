/*
 * Applies a stored preset on the device and then reads back the channel values that result.
 * setPreset must run before start, because start sends an APPLY command built from presetValue and
 * the second step reads channels using presetIndex. Each child task's completion comes back to
 * onDone, which switches on the step number given to executeTask and casts currentTask to the
 * child started for that step.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.ble.characteristic.ChannelValueCharacteristic;

public class ApplyPresetValueTask extends CompositeTask {

    private int presetValue;
    private int presetIndex;
    /**
     * Stays null until the read-back step has finished.
     */
    private ChannelValueCharacteristic response;

    @Override
    public void start() {
        executeTask(new WritePresetValueTask(WritePresetValueTask.PresetValueAction.APPLY, presetValue), 0);
    }

    @Override
    public void onError(int errorCode) {
        listener.onError(errorCode);
    }

    public void setPreset(int presetValue, int presetIndex) {
        this.presetValue = presetValue;
        this.presetIndex = presetIndex;
    }

    @Override
    protected String getTaskName() {
        return "ApplyPresetValueTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0: {
                ChannelValueTask tmpTask = new ChannelValueTask();
                tmpTask.setRange(0, presetIndex - 1);
                executeTask(tmpTask, 1);
            }
            break;

            case 1: {
                response = ((ChannelValueTask)currentTask).getResult();
                listener.onDone();
            }
            break;
        }
    }

    public int getPresetValue() {
        return presetValue;
    }

    public ChannelValueCharacteristic getResponse() {
        return response;
    }
}
