/*
 * Asks the host app for a new password by raising event 10100, then waits in state 0 for message
 * 1100 carrying it. The password is written through SetPasswordTask. On success it is saved under
 * the device name when remembering is enabled, and completion is reported.
 */
package com.zalrirel.android.a.a.b.password;

import android.os.Message;

import com.zalrirel.android.lock.engine.impl.DeviceSecurity;
import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.util.MessageAttachments;

public class CreatePasswordTask extends CompositeTask {

    private String newPassword;

    @Override
    public void start() {
        state = 0;
        bleHelper.getListener().onEvent(bleHelper, 10100, null);
    }

    @Override
    public void onError(int errorCode) {
        switch (state) {
            case 1:
                // 100114 becomes 100106 and the task drops back to state 0, so a later 1100
                // message can retry with another password. 100115 becomes 100107.
                if (errorCode == 100114) {
                    errorCode = 100106;
                    state = 0;
                } else if (errorCode == 100115) {
                    errorCode = 100107;
                }

                listener.onError(errorCode);
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;

        switch (state) {
            case 0: // 비밀번호 생성 요청
                switch (msg.what) {
                    case 1100:
                        newPassword = (String) ((MessageAttachments)msg.obj).get("attachment.password.new");
                        executeTask(new SetPasswordTask(newPassword), 1);
                        handled = true;
                        break;
                }

                break;
            case 1:
                // While the write runs, messages go to it instead of being checked for 1100.
                handled = currentTask.handleMessage(msg);
                break;
        }

        return handled;
    }

    @Override
    protected String getTaskName() {
        return "CreatePasswordTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 1: // 성공
                if (DeviceSecurity.isRememberPassword(bleHelper.getContext())) {
                    DeviceSecurity.putPassword(bleHelper.getContext(), bleHelper.getDeviceName(), newPassword);
                }
                listener.onDone();
                break;
        }
    }
}
