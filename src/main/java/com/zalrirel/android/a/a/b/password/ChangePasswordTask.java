/*
 * Changes the device password through a chain of sub-tasks: bond, wait 2 seconds, verify the old
 * password, read the security state, write the new password, then turn the security level off if
 * it is on. The state field tracks the current step. onDone advances it, and onError maps the
 * failing step's code to the one the listener gets. Handler messages 20 and 21 supply the settle
 * delay and a 6-second verify timeout. Once the new password is written, it is kept for
 * getSavedPassword and, if remembering is on, stored under the device name.
 */
package com.zalrirel.android.a.a.b.password;

import android.os.Message;

import com.zalrirel.android.lock.engine.impl.DeviceSecurity;
import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.ble.core.gatt.service.security.SecurityRequest;

public class ChangePasswordTask extends CompositeTask {

    /**
     * Stays null unless the password write in step 4 succeeded.
     */
    private String savedPassword;
    private String oldPassword;
    private String newPassword;

    public ChangePasswordTask(String oldPw, String newPw) {
        oldPassword = oldPw;
        newPassword = newPw;
    }

    @Override
    public void start() {
        executeTask(new CreateBondTask2(), 0);
    }

    @Override
    public void onError(int errorCode) {
        // Example: a 100003 during bonding reaches the listener as 100125, and any other bonding
        // error except 100123 reaches it as 100110.
        switch (state) {
            case 0: // bond
                switch (errorCode) {
                    case 100003:
                        listener.onError(100125);
                        break;
                    case 100123:
                        listener.onError(100124);
                        break;
                    default:
                        listener.onError(100110);
                }
                break;
            case 2: // verify password
                // Clears the pending timeout so it cannot also report 100126 after this failure.
                bleHelper.getHandler().removeMessages(21);
                listener.onError(100110);
                break;
            case 3: // read state
                // Covers the code that onDone raises itself for a busy or not-ready state.
                if (errorCode == 100113) {
                    listener.onError(errorCode);
                } else {
                    listener.onError(100110);
                }
                break;
            case 4: // set password
                if (errorCode == 100115) {
                    listener.onError(100112);
                } else {
                    listener.onError(100110);
                }
                break;
            case 5: // disable security level, 이곳은 실패가 발생해도 성공이다.
                // Completion is reported even though this step failed, because the new password is
                // already written by now.
                applyNewPassword();
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only state 1's delay and state 2's timeout are consumed here; other messages in state 1
        // are left unhandled.
        boolean handled = true;
        switch (state) {
            case 1:
                switch (msg.what) {
                    case 20:
                        onDone();
                        break;
                    default:
                        handled = false;
                }
                break;
            case 2:
                switch (msg.what) {
                    case 21:
                        // The verify step ran past 6 seconds, so it is cancelled before 100126 is
                        // reported.
                        currentTask.cancel();
                        listener.onError(100126);
                        break;
                    default:
                        handled = super.handleMessage(msg);
                }
                break;
            default:
                handled = super.handleMessage(msg);
        }
        return handled;
    }

    @Override
    protected String getTaskName() {
        return "ChangePasswordTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0: { // [bond]
                // Steps to state 1 and waits 2 s after bonding; message 20 then re-enters onDone
                // in state 1.
                bleHelper.getHandler().sendEmptyMessageDelayed(20, 2000L);
                state = 1;
                break;
            }
            case 1: { // 페어링 완료, 비번 확인
                // Armed before the verify starts and removed on its success or failure; otherwise
                // it fires in handleMessage.
                bleHelper.getHandler().sendEmptyMessageDelayed(21, 6000L);
                executeTask(new WriteSuperPasswordTask(WritePasswordTask.Action.VERIFY, oldPassword), 2);
                break;
            }
            case 2: { // 확인완료, 현재 상태 읽기,
                bleHelper.getHandler().removeMessages(21);
                executeTask(new ReadStateTask(), 3);
                break;
            }
            case 3: { // 상태읽기 완료, 상태 검증, 비번 생성
                // A bad state goes through onError while state is still 3, so the listener gets
                // 100113.
                SecurityRequest request = ((ReadStateTask)currentTask).getRequest();
                if (request.isBusy() || !request.isReady()) {
                    onError(100113);
                } else {
                    executeTask(new SetPasswordTask(newPassword), 4);
                }
                break;
            }
            case 4: { // 비번 생성 성공, security level disable
                savedPassword = newPassword;

                // 이 작업이 성공실패와 상관없이 성공으로 처리됨.
                executeTask(new DisableSecurityLevelIfNeedTask(), 5);
                break;
            }
            case 5: // 최종 보안레벨 변경성공
                applyNewPassword();
                break;
        }
    }

    private void applyNewPassword() {
        // Stores the password only when passwords are remembered; completion is reported either
        // way.
        if (DeviceSecurity.isRememberPassword(bleHelper.getContext())) {
            DeviceSecurity.putPassword(bleHelper.getContext(), bleHelper.getDeviceName(), newPassword);
        }

        listener.onDone();
    }

    @Override
    public void cancel() {
        // Removing both messages keeps a delayed settle or timeout from reviving a cancelled task.
        super.cancel();
        bleHelper.getHandler().removeMessages(20);
        bleHelper.getHandler().removeMessages(21);
    }

    public String getSavedPassword() {
        return savedPassword;
    }
}
