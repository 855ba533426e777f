/*
 * Writes one relay change to the device as a single channel-value write and keeps the
 * characteristic the write returns. The relay change object, fixed at construction, provides both
 * the channel index and the encoded data bytes.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.bluetooth.device.AbstractDevice.RelayChannel;
import com.zalrirel.android.ble.characteristic.ChannelValueCharacteristic;

public class ChangeRelayTask extends CompositeTask {

    private RelayChannel.RelayChange relayConfig;
    private ChannelValueCharacteristic response;

    public ChangeRelayTask(RelayChannel.RelayChange relayConfig) {
        this.relayConfig = relayConfig;
    }

    @Override
    public void start() {
        SetChannelValueTask tmpTask = new SetChannelValueTask();
        tmpTask.setData(relayConfig.getIndex(), relayConfig.getData());
        executeTask(tmpTask, 0);
    }

    @Override
    public void onError(int errorCode) {
        listener.onError(errorCode);
    }

    @Override
    protected String getTaskName() {
        return "ChangeRelayTask";
    }

    @Override
    public void onDone() {
        // start launches exactly one child, so the first completion is the write and it ends the
        // task.
        response = ((SetChannelValueTask)currentTask).getResult();
        listener.onDone();
    }

    public ChannelValueCharacteristic getResponse() {
        return response;
    }

}
