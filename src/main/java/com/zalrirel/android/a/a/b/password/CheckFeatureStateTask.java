/*
 * Reads the device's security state through one ReadStateTask that it starts and drives itself,
 * forwarding every handler message to it. Any read failure is reported as 100116. On success, an
 * invalid state points the chain at CreateBondTask2 before completion is reported, and
 * getFeatureState exposes the read result.
 */
package com.zalrirel.android.a.a.b.password;

import android.os.Message;

import com.zalrirel.android.a.a.b.task.BaseTask;
import com.zalrirel.android.a.a.b.task.CommandBase;
import com.zalrirel.android.ble.core.gatt.service.security.SecurityRequest;

/**
 * 현재 상태를 읽고, 유효하지 않으면 본딩 작업으로 넘어간다.
 */
public class CheckFeatureStateTask extends BaseTask implements CommandBase.Listener {

    /**
     * Null until start runs and replaced on each start, so handleMessage, cancel and
     * getFeatureState depend on start having been called.
     */
    public ReadStateTask checkTask;

    @Override
    public void start() {
        checkTask = new ReadStateTask();
        checkTask.init(bleHelper, this, null);
        checkTask.start();
    }

    @Override
    public void onError(int errorCode) {
        listener.onError(100116);
    }

    @Override
    public boolean handleMessage(Message msg) {
        return checkTask.handleMessage(msg);
    }

    @Override
    protected String getTaskName() {
        return "CheckFeatureStateTask";
    }

    @Override
    public void onDone() {
        if (!checkTask.getRequest().isValid()) {
            nextTaskClass = CreateBondTask2.class;
        }

        listener.onDone();
    }

    @Override
    public void cancel() {
        checkTask.cancel();
    }

    public SecurityRequest getFeatureState() {
        return checkTask.getRequest();
    }
}
