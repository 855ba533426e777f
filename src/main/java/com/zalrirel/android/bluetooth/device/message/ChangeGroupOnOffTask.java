/*
 * Switches a group on or off on the device and then reads back all channel values as the response.
 * start goes straight to the group-value write, which completes as step 3. Step 3 launches the
 * channel read as step 4, and step 4 stores the result and notifies the listener. setChange must
 * be called first, because the group, preset, mode and groupIndex read bound all come from it.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.bluetooth.device.AbstractDevice.GroupChangeRequest;
import com.zalrirel.android.ble.characteristic.ChannelValueCharacteristic;

public class ChangeGroupOnOffTask extends CompositeTask {

    private GroupChangeRequest groupConfig;
    private int groupIndex;
    private ChannelValueCharacteristic response;

    /**
     * Reads channels 0 to groupIndex - 1; the step number is passed in so that the completion is
     * routed to the right case.
     */
    private void queryChannelValues(int state) {
        ChannelValueTask tmpTask = new ChannelValueTask();
        tmpTask.setRange(0, groupIndex - 1);
        executeTask(tmpTask, state);
    }

    private void queryGroup() {
        GroupValueTask tmpTask = new GroupValueTask(groupConfig.group.getIndex());
        executeTask(tmpTask, 1);
    }

    private void queryPreset() {
        PresetValueTask tmpTask = new PresetValueTask();
        tmpTask.setRange(groupConfig.preset.getIndex(), groupIndex);
        executeTask(tmpTask, 2);
    }

    private void writeGroupValue() {
        // In preset mode the write carries the preset's index in PRESET_INDEX mode; otherwise it
        // sends VALUE mode with a value of 0. Both writes report back as step 3.
        if (groupConfig.presetMode) {
            WriteGroupValueTask tmpTask = new WriteGroupValueTask(groupConfig.group.getIndex(),
                    groupConfig.preset.getIndex(), WriteGroupValueTask.ValueMode.PRESET_INDEX);
            executeTask(tmpTask, 3);
        } else {
            WriteGroupValueTask tmpTask = new WriteGroupValueTask(groupConfig.group.getIndex(),
                    0, WriteGroupValueTask.ValueMode.VALUE);
            executeTask(tmpTask, 3);
        }
    }

    @Override
    public void start() {
        writeGroupValue();
    }

    @Override
    public void onError(int errorCode) {
        listener.onError(errorCode);
    }

    public void setChange(GroupChangeRequest groupConfig, int groupIndex) {
        this.groupConfig = groupConfig;
        this.groupIndex = groupIndex;
    }

    @Override
    protected String getTaskName() {
        return "ChangeGroupOnOffTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0:
                queryGroup();
                break;

            case 1:
                queryPreset();
                break;

            case 2:
                writeGroupValue();
                break;

            case 3:
                queryChannelValues(4);
                break;

            case 4:
                response = ((ChannelValueTask)currentTask).getResult();
                listener.onDone();
                break;
        }
    }

    public ChannelValueCharacteristic getResponse() {
        return response;
    }
}
