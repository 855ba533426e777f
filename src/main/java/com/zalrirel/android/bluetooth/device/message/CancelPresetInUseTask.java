/*
 * Shuts down all modules for a preset index, then reads the channel values and keeps them as a raw
 * byte array. setPresetIndex must be called before start, because the index feeds both the
 * shutdown request and the read range 0 to presetIndex - 1.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.a.a.b.task.CompositeTask;

public class CancelPresetInUseTask extends CompositeTask {

    private int presetIndex;
    /**
     * Raw channel bytes from the final read; null until onDone reaches step 1.
     */
    private byte[] response;

    @Override
    public void start() {
        executeTask(new ShutdownAllModulesTask(presetIndex), 0);
    }

    @Override
    public void onError(int errorCode) {
        listener.onError(errorCode);
    }

    public void setPresetIndex(int presetIndex) {
        this.presetIndex = presetIndex;
    }

    @Override
    protected String getTaskName() {
        return "CancelPresetInUseTask";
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
                response = ((ChannelValueTask)currentTask).getResult().getValues();
                listener.onDone();
            }
            break;
        }
    }

    public byte[] getResponse() {
        return response;
    }
}
