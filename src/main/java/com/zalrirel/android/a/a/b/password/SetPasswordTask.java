/*
 * Creates a password in four steps: write it as the super password, read the state, write it as
 * the admin password, then read the state again. Both reads are checked, and a bad state is fed
 * back into onError under the current step. Errors come out as 100114 or 100115 depending on the
 * step.
 */
package com.zalrirel.android.a.a.b.password;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.ble.core.gatt.service.security.SecurityRequest;

public class SetPasswordTask extends CompositeTask {

    private String password;

    public SetPasswordTask(String password) {
        this.password = password;
    }

    @Override
    public void start() {
        executeTask(new WriteSuperPasswordTask(WritePasswordTask.Action.CREATE, password), 0);
    }

    @Override
    public void onError(int errorCode) {
        // Failures up to and including the first state check give 100114, which CreatePasswordTask
        // turns into a retry; once the admin write has begun they give 100115. Example: a busy
        // state at step 1 calls onError(100104), which maps to 100114.
        switch (state) {
            case 0:
                listener.onError(100114);
                break;
            case 1:
                if (errorCode == 100104) {
                    listener.onError(100114);
                } else {
                    listener.onError(100115);
                }
                break;
            case 2:
            case 3:
                listener.onError(100115);
                break;
        }
    }

    @Override
    protected String getTaskName() {
        return "SetPasswordTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0: { // 비번 쓰기 완료, 현재 상태 읽기
                executeTask(new ReadStateTask(), 1);
                break;
            }
            case 1: { // 상태읽기 완료, 상태 검증, 비번 생성
                SecurityRequest request = ((ReadStateTask)currentTask).getRequest();
                if (request.isBusy() || !request.isReady()) {
                    onError(100104);
                } else {
                    executeTask(new WriteAdminPasswordTask(WritePasswordTask.Action.CREATE, password), 2);
                }
                break;
            }
            case 2: { // 생성완료, 상태 읽기
                executeTask(new ReadStateTask(), 3);
                break;
            }
            case 3: { // 상태 읽기 완료, 값 검증
                SecurityRequest request = ((ReadStateTask)currentTask).getRequest();
                // The final check requires validity rather than readiness; its 100103 lands in the
                // step-3 case and becomes 100115.
                if (request.isBusy() || !request.isValid()) {
                    onError(100103);
                } else {
                    listener.onDone();
                }
                break;
            }
        }
    }
}
