/*
 * Reads the security state and writes the engineer-mode-off request only if the device reports
 * engineer mode; otherwise it completes at once. Either path ends in plain completion, and any
 * failure is reported as 100121.
 */
package com.zalrirel.android.a.a.b.password;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.util.Logger2;

/**
 * 엔지니어 모드인 경우에만 엔지니어 모드를 종료한다.
 */
public class CloseEngineerModeIfNeedTask extends CompositeTask {

    @Override
    public void start() {
        executeTask(new ReadStateTask(), 0);
    }

    @Override
    public void onError(int errorCode) {
        // The same code covers a failed read and a failed write.
        listener.onError(100121);
    }

    @Override
    protected String getTaskName() {
        return "CloseEngineerModeIfNeedTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0: {
                if (((ReadStateTask)currentTask).getRequest().isEngineerMode()) {
                    Logger2.debug("CloseEngineerModeIfNeedTask", "close engineer mode");
                    executeTask(new CloseEngineerModeTask(), 1);
                } else {
                    Logger2.debug("CloseEngineerModeIfNeedTask", "not engineer mode, do nothing");
                    listener.onDone();
                }

                break;
            }
            // Reached only after CloseEngineerModeTask succeeded.
            case 1:
                listener.onDone();
                break;
        }
    }
}
