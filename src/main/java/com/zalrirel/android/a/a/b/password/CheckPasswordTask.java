/*
 * After a 2-second delay, reads the password state and then the admin password state. From these
 * it picks the next task in the chain: VerifyPasswordTask when the admin state is valid, otherwise
 * CreatePasswordTask. The first read is guarded by a 6-second timeout message. createTask builds
 * the chosen task and, for verification, passes in whether the plain password state was valid.
 */
package com.zalrirel.android.a.a.b.password;

import android.os.Message;

import com.zalrirel.android.a.a.b.task.CommandBase;
import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.util.Logger2;

public class CheckPasswordTask extends CompositeTask {

    /**
     * Validity from the first read, kept until createTask hands it to VerifyPasswordTask through
     * setAdmin.
     */
    private boolean passwordValid;

    @Override
    public void start() {
        bleHelper.getHandler().
                sendEmptyMessageDelayed(10, 2000L);
        state = 0;
    }

    @Override
    public void onError(int errorCode) {
        // Every failure, at any step, is reported as 100117.
        listener.onError(100117);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;

        switch (state) {
            case 0:
                switch (msg.what) {
                    case 10:
                        onDone();
                        break;
                    default:
                        handled = false;
                }
                break;
            case 1:
                switch (msg.what) {
                    case 11:
                        // Message 11 fires only if the password-state read has not finished within
                        // 6 seconds.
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
        return "CheckPasswordTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0:
                // State 0 is reached only through the delayed message 10 arriving in
                // handleMessage.
                bleHelper.getHandler()
                        .sendEmptyMessageDelayed(11, 6000L);
                executeTask(new ReadPasswordStateTask(), 1);
                break;
            case 1: // read password state
                // Cancels the timeout as soon as the first read returns.
                bleHelper.getHandler().removeMessages(11);
                passwordValid = ((ReadPasswordStateTask)currentTask).getResult().isValid();
                executeTask(new ReadAdminStateTask(), 2);
                break;
            case 2: // read admin password state
                if (((ReadAdminStateTask)currentTask).getRequest().isValid()) {
                    nextTaskClass = VerifyPasswordTask.class;
                } else {
                    nextTaskClass = CreatePasswordTask.class;
                }
                listener.onDone();
                break;
        }
    }

    @Override
    public CommandBase createTask() {
        // Returns null when onDone never reached step 2, or when instantiation fails, in which
        // case the exception is logged. newInstance needs a public no-argument constructor.
        if (nextTaskClass != null) {
            try {
                CommandBase task = (CommandBase)nextTaskClass.newInstance();
                if (task instanceof VerifyPasswordTask) {
                    ((VerifyPasswordTask)task).setAdmin(passwordValid);
                }
                return task;
            } catch (Exception e) {
                Logger2.error(getTaskName(), "", e);
            }
        }

        return null;
    }

    @Override
    public void cancel() {
        super.cancel();
        bleHelper.getHandler().removeMessages(10);
        bleHelper.getHandler().removeMessages(11);
    }
}
