/*
 * Sets the tilt sensitivity with a read-modify-write of the config characteristic. State 0 reads
 * it and writes sensitivity into the value. State 1 writes that value back, keeps the result for
 * getConfig, and reports done. An error from either step becomes code 100604.
 */
package com.zalrirel.android.config.task;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.device.characteristic.ConfigCharacteristic;

public class SetTiltSensitivityTask extends CompositeTask {
    private int sensitivity;
    private ConfigCharacteristic config;

    @Override
    public void start() {
        executeTask(new ReadConfigTask(), 0);
    }

    @Override
    public void onError(int code) {
        listener.onError(100604);
    }

    /**
     * Must be called before start; otherwise the default 0 is written.
     */
    public void setSensitivity(int value) {
        sensitivity = value;
    }

    @Override
    protected String getTaskName() {
        return "SetTiltSensitivityTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0:
                ConfigCharacteristic config = ((ReadConfigTask) currentTask).getConfig();
                config.writeSensitivity(sensitivity);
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
