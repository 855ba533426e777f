/*
 * Writes a dimmer change to the device, then reads channel values back as the response. The write
 * uses the index and bytes carried by the change, and the read uses scrIndex from the constructor.
 * Each child's completion returns to onDone with the step number given to executeTask.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.bluetooth.device.AbstractDevice.DimmerChannel;
import com.zalrirel.android.ble.characteristic.ChannelValueCharacteristic;

public class ChangeScrTask extends CompositeTask {

    private DimmerChannel.DimmerChange scrConfig;
    private ChannelValueCharacteristic response;
    /**
     * Set once in the constructor and used only for the read-back range.
     */
    private final int scrIndex;

    public ChangeScrTask(DimmerChannel.DimmerChange scrConfig, int scrIndex) {
        this.scrConfig = scrConfig;
        this.scrIndex = scrIndex;
    }

    @Override
    public void start() {
        SetChannelValueTask tmpTask = new SetChannelValueTask();
        tmpTask.setData(scrConfig.getIndex(), scrConfig.getData());
        executeTask(tmpTask, 0);
    }

    @Override
    public void onError(int errorCode) {
        listener.onError(errorCode);
    }

    @Override
    protected String getTaskName() {
        return "ChangeScrTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0: {
                ChannelValueTask tmpTask = new ChannelValueTask();
                // The read bound is scrIndex as passed, with nothing subtracted.
                tmpTask.setRange(0, scrIndex);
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

    public ChannelValueCharacteristic getResponse() {
        return response;
    }

}
