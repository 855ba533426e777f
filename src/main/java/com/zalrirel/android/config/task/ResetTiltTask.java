/*
 * Resets the tilt event with a read-modify-write of the config characteristic. State 0 reads it
 * and sets the reset-tilt bit, and state 1 writes the value back and then reports done. An error
 * from either step is reported as the single code 100603.
 */
package com.zalrirel.android.config.task;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.device.characteristic.ConfigCharacteristic;

public class ResetTiltTask extends CompositeTask {
    @Override
    public void start() {
        executeTask(new ReadConfigTask(), 0);
    }

    @Override
    public void onError(int code) {
        listener.onError(100603);
    }

    @Override
    protected String getTaskName() {
        return "ResetTiltTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0:
                // The whole value read in state 0 is written back, so the other config bits are
                // kept as read.
                ConfigCharacteristic config = ((ReadConfigTask) currentTask).getConfig();
                config.setResetTiltBit(true); // reset the tilt event
                final WriteConfigTask writeConfig = new WriteConfigTask();
                writeConfig.setData(config.getValue());
                executeTask(writeConfig, 1);
                break;
            case 1:
                listener.onDone();
                break;
        }
    }
}
