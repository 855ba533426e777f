/*
 * Reads the heater settings through one nested ReadSettingsTask that reports back to this task. On
 * success it chooses CreateBondTask as the next task when the admin password is not marked
 * verified. Messages and cancellation are forwarded to the nested read, and any failure is
 * reported as 100116.
 */
package com.zalrirel.android.device.task;

import android.os.Message;

import com.zalrirel.android.a.a.b.task.CreateBondTask;
import com.zalrirel.android.a.a.b.task.BaseTask;
import com.zalrirel.android.a.a.b.task.CommandBase;

public class CheckFeatureStateTask extends BaseTask implements CommandBase.Listener {

    /**
     * Null until start runs, so handleMessage and cancel need start to have been called first.
     */
    public ReadSettingsTask stateStep = null;

    public CheckFeatureStateTask() {
    }

    @Override
    public void start() {
        stateStep = new ReadSettingsTask();
        stateStep.init(bleHelper, this, null);
        stateStep.start();
    }

    @Override
    public void onError(int errorCode) {
        listener.onError(100116);
    }

    @Override
    public boolean handleMessage(Message msg) {
        return stateStep.handleMessage(msg);
    }

    @Override
    protected String getTaskName() {
        return "CheckFeatureStateTask";
    }

    @Override
    public void onDone() {
        if(!stateStep.getSettings().isAdminPasswordVerified()){
            nextTaskClass = CreateBondTask.class;
        }
        listener.onDone();
    }

    @Override
    public void cancel() {
        stateStep.cancel();
    }

}
