package com.zalrirel.android.a.a.b.password;

import com.zalrirel.android.lock.engine.impl.DeviceSecurity;
import com.zalrirel.android.lock.engine.impl.PasswordEngine;
import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.a.a.b.task.CreateBondTask;

/**
 * 본딩1. 준비
 */
public class CreateBondTask2 extends CompositeTask {

    /**
     * Real bonding is needed when the signal is weak or the user has not reduced the security
     * level. Otherwise the security level is just turned on.
     */
    private boolean needsBonding() {
        return !((PasswordEngine)bleHelper).hasStrongSignal()
                || !DeviceSecurity.isSecurityReduced(bleHelper.getContext());
    }

    private void enableSecurityLevel() {
        SetSecurityLevelIfNeedTask task = new SetSecurityLevelIfNeedTask();
        task.setSecurityLevelEnabled(true);
        executeTask(task, 10);
    }

    @Override
    public void start() {
        if (needsBonding()) {
            executeTask(new CreateBondTask(), 0);
        } else {
            enableSecurityLevel();
        }
    }

    @Override
    public void onError(int errorCode) {
        switch (state) {
            case 0:
                // With a strong signal 100003 becomes 100123; other bonding errors pass as they are.
                switch (errorCode) {
                    case 100003:
                        if (((PasswordEngine)bleHelper).hasStrongSignal()) {
                            listener.onError(100123);
                        } else {
                            listener.onError(errorCode);
                        }
                        break;
                    default:
                        listener.onError(errorCode);
                }
                break;
            default:
                listener.onError(errorCode);
        }
    }

    @Override
    protected String getTaskName() {
        return "CreateBondTask2";
    }

    @Override
    public void onDone() {
        // Both paths, the real bond (0) and the security-level write (10), finish the same way.
        switch (state) {
            case 0:
                listener.onDone();
                break;
            case 10:
                listener.onDone();
                break;
        }
    }
}
