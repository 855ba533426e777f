/*
 * Reads the security state and turns the security level off only when it is on; if it is already
 * off, the task completes without writing. Failures of either the read or the write are reported
 * as 100122.
 */
package com.zalrirel.android.a.a.b.password;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.ble.core.gatt.service.security.SecurityRequest;

public class DisableSecurityLevelIfNeedTask extends CompositeTask {

    @Override
    public void start() {
        executeTask(new ReadStateTask(), 0);
    }

    @Override
    public void onError(int errorCode) {
        // The same code SetSecurityLevelIfNeedTask reports for its failures.
        listener.onError(100122);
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

                if (request.isSecurityLevelEnabled()) {
                    executeTask(new SetSecurityLevelTask(false), 1);
                } else {
                    // 보안레벨 해제가 필요없으면, 성공으로 처리함.
                    listener.onDone();
                }
                break;
            case 1:
                listener.onDone();
                break;
        }
    }
}
