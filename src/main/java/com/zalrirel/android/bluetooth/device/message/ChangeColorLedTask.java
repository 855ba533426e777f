/*
 * Sends one colour value to the device through a single channel-value write and keeps the returned
 * characteristic. The colour value is fixed at construction and can still be read through
 * getColorConfig after the task completes.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.bluetooth.device.AbstractDevice.ColorChannel;
import com.zalrirel.android.ble.characteristic.ChannelValueCharacteristic;

public class ChangeColorLedTask extends CompositeTask {

    private ColorChannel.ColorValue colorConfig;
    private ChannelValueCharacteristic response;

    public ChangeColorLedTask(ColorChannel.ColorValue colorConfig) {
        this.colorConfig = colorConfig;
    }

    @Override
    public void start() {
        SetChannelValueTask tmpTask = new SetChannelValueTask();
        tmpTask.setData(colorConfig.getIndex(), colorConfig.getData());
        executeTask(tmpTask, 0);
    }

    @Override
    public void onError(int errorCode) {
        listener.onError(errorCode);
    }

    @Override
    protected String getTaskName() {
        return "ChangeColorLedTask";
    }

    @Override
    public void onDone() {
        // The only child is the write started in start, so onDone takes its result without
        // checking state.
        response = ((SetChannelValueTask)currentTask).getResult();
        listener.onDone();
    }

    public ChannelValueCharacteristic getResponse() {
        return response;
    }

    public ColorChannel.ColorValue getColorConfig() {
        return colorConfig;
    }

}
