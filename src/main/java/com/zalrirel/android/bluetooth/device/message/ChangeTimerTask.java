/*
 * Writes a timer's data to the device and then reads the same timer back as the response.
 * setTimerConfig must be called before start, because both the write and the read take the timer
 * index from it. Each child completion returns to onDone with the step number given to
 * executeTask.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.bluetooth.device.AbstractDevice.TimerHolder;
import com.zalrirel.android.ble.characteristic.TimerCharacteristic;

public class ChangeTimerTask extends CompositeTask {

    private TimerHolder timerConfig;
    private TimerCharacteristic response;

    @Override
    public void start() {
        WriteTimerTask tmpTask = new WriteTimerTask(timerConfig.timer.getIndex(), timerConfig.timer.getData());
        executeTask(tmpTask, 0);
    }

    @Override
    public void onError(int errorCode) {
        listener.onError(errorCode);
    }

    public void setTimerConfig(TimerHolder timerConfig) {
        this.timerConfig = timerConfig;
    }

    @Override
    protected String getTaskName() {
        return "ChangeTimerTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0: {
                GetTimerValueTask tmpTask = new GetTimerValueTask(timerConfig.timer.getIndex());
                executeTask(tmpTask, 1);
            }
            break;

            case 1: {
                // Step 1's child is the GetTimerValueTask started above, so the cast holds; its
                // response becomes this task's result.
                response = ((GetTimerValueTask)currentTask).getResponse();
                listener.onDone();
            }
            break;
        }
    }

    public TimerCharacteristic getResponse() {
        return response;
    }
}
