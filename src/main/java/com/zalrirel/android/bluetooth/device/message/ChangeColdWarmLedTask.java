/*
 * Writes one cold/warm LED preset change to the device as a single channel-value write and keeps
 * the characteristic the write returns. The change object supplies both the channel index and the
 * encoded bytes.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.bluetooth.device.AbstractDevice.ColdWarmLed;
import com.zalrirel.android.ble.characteristic.ChannelValueCharacteristic;

public class ChangeColdWarmLedTask extends CompositeTask {

    private ColdWarmLed.PresetValueChange colorConfig;
    private ChannelValueCharacteristic response;

    public ChangeColdWarmLedTask(ColdWarmLed.PresetValueChange colorConfig) {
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
        return "ChangeColdWarmLedTask";
    }

    @Override
    public void onDone() {
        // There is only one child task, so there is no step switch: the first completion is the
        // write, its result becomes the response and the listener is told at once.
        response = ((SetChannelValueTask)currentTask).getResult();
        listener.onDone();
    }

    public ChannelValueCharacteristic getResponse() {
        return response;
    }

}
