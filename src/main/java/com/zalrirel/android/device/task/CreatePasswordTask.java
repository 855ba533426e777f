/*
 * Asks the app for a new password by raising event 10100 on the BLE helper's listener, then waits
 * in the idle step for message 1100 carrying that password. The password is handed to
 * SetPasswordTask, whose messages are forwarded while it runs and whose success ends this task.
 * Its codes 100114 and 100115 are reported as 100106 and 100107.
 */
package com.zalrirel.android.device.task;

import android.os.Message;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.util.MessageAttachments;

public class CreatePasswordTask extends CompositeTask {

    @Override
    public void start() {
        state = STEP_IDLE;
        bleHelper.getListener().onEvent(bleHelper, 10100, null);
    }

    @Override
    public void onError(int errorCode) {
        switch (state) {
            case STEP_SET_PASSWORD:
                // After 100114 the state returns to idle, so a new 1100 message can start another
                // attempt. After 100115 the state stays in the set step.
                if (errorCode == 100114) {
                    errorCode = 100106;
                    state = STEP_IDLE;
                } else if (errorCode == 100115) {
                    errorCode = 100107;
                }

                listener.onError(errorCode);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean isHandled = false;

        switch(state) {
            case STEP_IDLE:
                switch(msg.what) {
                    // new password submitted
                    case 1100: {
                        isHandled = true;
                        MessageAttachments attachments = (MessageAttachments) msg.obj;
                        // msg.obj must be a MessageAttachments holding the new password under this
                        // key.
                        String newPassword = (String) attachments.get("attachment.password.new");
                        SetPasswordTask task = new SetPasswordTask(newPassword);
                        executeTask(task, STEP_SET_PASSWORD);
                    }
                    break;
                    default:
                        break;
                }
                break;

            case STEP_SET_PASSWORD:
                isHandled = currentTask.handleMessage(msg);
                break;

            default:
                break;
        }
        return isHandled;
    }

    @Override
    protected String getTaskName() {
        return "CreatePasswordTask";
    }

    @Override
    public void onDone() {
        switch(state){
            case STEP_SET_PASSWORD:
                listener.onDone();
                break;
        }
    }

    static final int STEP_IDLE = 0;
    static final int STEP_SET_PASSWORD = 1;
}
