/*
 * Reads the security state and writes the security level only when it differs from the wanted
 * value, completing at once when it already matches. Failures at either step are reported as
 * 100122.
 */
package com.zalrirel.android.a.a.b.password;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.ble.core.gatt.service.security.SecurityRequest;

public class SetSecurityLevelIfNeedTask extends CompositeTask {

    /**
     * The wanted level; it stays false unless setSecurityLevelEnabled is called before start.
     */
    private boolean securityLevelEnabled;

    @Override
    public void start() {
        executeTask(new ReadStateTask(), 0);
    }

    @Override
    public void onError(int errorCode) {
        listener.onError(100122);
    }

    public void setSecurityLevelEnabled(boolean securityLevelEnabled) {
        this.securityLevelEnabled = securityLevelEnabled;
    }

    @Override
    protected String getTaskName() {
        return "SetSecurityLevelIfNeedTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0:
                SecurityRequest request = ((ReadStateTask)currentTask).getRequest();

                // Example: wanted true while the device reports false, so a write to true runs as
                // step 1.
                if (request.isSecurityLevelEnabled() != securityLevelEnabled) {
                    executeTask(new SetSecurityLevelTask(securityLevelEnabled), 1);
                } else {
                    listener.onDone();
                }
                break;
            case 1:
                listener.onDone();
                break;
        }
    }
}
