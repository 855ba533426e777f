/*
 * Writes one value to a whole group on the device and then reads back all channel values as the
 * response. start issues the group write directly, which completes as step 2. Step 2 starts the
 * channel read as step 3, and step 3 stores the result and notifies the listener. setChange must
 * be called before start to supply the group, its value and the read bound.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.bluetooth.device.AbstractDevice.GroupValue;
import com.zalrirel.android.ble.characteristic.ChannelValueCharacteristic;

public class ChangeGroupValueTask extends CompositeTask {

    private GroupValue groupConfig;
    private int groupIndex;
    private ChannelValueCharacteristic response;

    private void queryChannelValues(int state) {
        ChannelValueTask tmpTask = new ChannelValueTask();
        tmpTask.setRange(0, groupIndex - 1);
        executeTask(tmpTask, state);
    }

    private void queryGroup() {
        GroupValueTask tmpTask = new GroupValueTask(groupConfig.group.getIndex());
        executeTask(tmpTask, 1);
    }

    private void writeGroupValue() {
        // VALUE mode: WriteGroupValueTask narrows the group's index and the value to a byte each,
        // so a value of 300 is sent as 44.
        WriteGroupValueTask tmpTask = new WriteGroupValueTask(groupConfig.group.getIndex(),
                groupConfig.value, WriteGroupValueTask.ValueMode.VALUE);
        executeTask(tmpTask, 2);
    }

    @Override
    public void start() {
        writeGroupValue();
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
        return "ChangeGroupValueTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0:
                queryGroup();
                break;

            case 1:
                writeGroupValue();
                break;

            case 2:
                queryChannelValues(3);
                break;

            case 3:
                response = ((ChannelValueTask)currentTask).getResult();
                listener.onDone();
                break;
        }
    }

    public ChannelValueCharacteristic getResponse() {
        return response;
    }
}
