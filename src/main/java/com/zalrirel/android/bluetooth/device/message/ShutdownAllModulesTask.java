/*
 * Writes zero to channels 0 through channelCount - 1 with one SetChannelValueTask starting at
 * channel 0, then keeps that task's result.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.ble.characteristic.ChannelValueCharacteristic;

/**
 * 关闭所有模块
 */

public class ShutdownAllModulesTask extends CompositeTask {
    private int channelCount;
    private ChannelValueCharacteristic result;

    public ShutdownAllModulesTask(final int channelCount) {
        this.channelCount = channelCount;
    }

    @Override
    protected String getTaskName() {
        return "ShutdownAllModulesTask";
    }

    @Override
    public void start() {
        SetChannelValueTask setChannelValueTask = new SetChannelValueTask();
        // A new byte array is all zeros; for example, a channelCount of 8 writes 0 to channels
        // 0..7.
        setChannelValueTask.setData(0, new byte[channelCount]);
        executeTask(setChannelValueTask, 0);
    }

    @Override
    public void onDone() {
        // Whatever the SetChannelValueTask assembled or applied; it may be null if that task
        // finished after a cancel without an answer.
        result = ((SetChannelValueTask)currentTask).getResult();
        listener.onDone();
    }

    @Override
    public void onError(final int errorCode) {
        listener.onError(errorCode);
    }

    public ChannelValueCharacteristic getResult() {
        return result;
    }
}
