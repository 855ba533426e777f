/*
 * Switches the device indicator with a read-modify-write of the config characteristic. State 0
 * reads it and sets the indicator bit from enabled. State 1 writes the full value back, keeps the
 * written config for getConfig, and reports done. An error from either step becomes code 100602.
 */
package com.zalrirel.android.config.task;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.device.characteristic.ConfigCharacteristic;

public class SetIndicatorTask extends CompositeTask {
    private boolean enabled;
    private ConfigCharacteristic config;

    @Override
    public void start() {
        executeTask(new ReadConfigTask(), 0);
    }

    @Override
    public void onError(int code) {
        listener.onError(100602);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected String getTaskName() {
        return "SetIndicatorTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0:
                ConfigCharacteristic config = ((ReadConfigTask) currentTask).getConfig();
                // setEnabled must be called before start, or the default false is written.
                config.setIndicatorBit(enabled);
                final WriteConfigTask writeConfig = new WriteConfigTask();
                writeConfig.setData(config.getValue());
                executeTask(writeConfig, 1);
                break;
            case 1:
                // Stored before listener.onDone so the listener can read the result through
                // getConfig.
                this.config = ((WriteConfigTask) currentTask).getConfig();
                listener.onDone();
                break;
        }
    }

    /**
     * Null until the write step has finished.
     */
    public ConfigCharacteristic getConfig() {
        return config;
    }
}
