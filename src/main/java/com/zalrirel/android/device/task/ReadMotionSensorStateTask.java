/*
 * Reads the heater settings characteristic through one nested ReadSettingsTask that reports back
 * to this task, and keeps the result for getSensorState once the read succeeds. Messages and
 * cancellation go straight to the nested read, and any failure is reported as 100100.
 */
package com.zalrirel.android.device.task;

import android.os.Message;

import com.zalrirel.android.a.a.b.task.BaseTask;
import com.zalrirel.android.a.a.b.task.CommandBase;
import com.zalrirel.android.heater.characteristic.HeaterSettingsCharacteristic;

public class ReadMotionSensorStateTask extends BaseTask implements CommandBase.Listener {

    public ReadSettingsTask stateStep = null;
    /**
     * Null until the nested read completes; it is set just before the listener is notified.
     */
    private HeaterSettingsCharacteristic sensorState;

    public ReadMotionSensorStateTask() {
    }

    @Override
    public void start() {
        stateStep = new ReadSettingsTask();
        stateStep.init(bleHelper, this, null);
        stateStep.start();
    }

    @Override
    public void onError(int errorCode) {
        listener.onError(100100);
    }

    @Override
    public boolean handleMessage(Message msg) {
        return stateStep.handleMessage(msg);
    }

    @Override
    protected String getTaskName() {
        return "ReadMotionSensorStateTask";
    }

    @Override
    public void onDone() {
        sensorState = stateStep.getSettings();
        listener.onDone();
    }

    @Override
    public void cancel() {
        stateStep.cancel();
    }

    public HeaterSettingsCharacteristic getSensorState() {
        return sensorState;
    }

}
