/*
 * Waits 2 seconds, then reads the heater settings twice and chooses the next task:
 * VerifyPasswordTask when flag bit 4 is set in the second read, and CreatePasswordTask otherwise.
 * Each read finishes through onDone, which switches on the current step. Message 10 ends the
 * pause, and message 11 is a 6 second timeout on the first read. Flag bit 4 from the first read is
 * kept and handed to the created VerifyPasswordTask in createTask. Any child error is reported as
 * 100117.
 */
package com.zalrirel.android.device.task;

import android.os.Message;

import com.zalrirel.android.a.a.b.task.CommandBase;
import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.heater.characteristic.HeaterSettingsCharacteristic;
import com.zalrirel.android.util.Logger2;

public class CheckPasswordTask extends CompositeTask{
    /**
     * Holds flag bit 4 from the first settings read; only createTask uses it.
     */
    private boolean passwordValid;

    public CheckPasswordTask() {
    }

    @Override
    public void start() {
        // No child task runs during the pause; the arrival of message 10 drives the first onDone.
        bleHelper.getHandler().sendEmptyMessageDelayed(10, 2000L);
        state = STEP_RETRY_WAITING;
    }

    @Override
    public void onError(int errorCode) {
        listener.onError(100117);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean isHandled = true;

        if(state == STEP_RETRY_WAITING) {
            switch(msg.what){
                // waiting time elapsed
                case 10:
                    onDone();
                    break;
                default:
                    isHandled = false;
                    break;
            }
        }
        else if (state == STEP_READ_PASSWORD_FLAG) {
            // Only message 11 is taken here. Any other message goes to the parent, so the running
            // read still receives its messages.
            switch(msg.what){
                // reading the password flag timed out
                case 11:
                    currentTask.cancel();
                    listener.onError(100126);
                    break;
                default:
                    isHandled = super.handleMessage(msg);
                    break;
            }
        }
        else isHandled = super.handleMessage(msg);

        return isHandled;
    }

    @Override
    protected String getTaskName() {
        return "CheckPasswordTask";
    }

    @Override
    public void onDone() {
        switch(state){
            case STEP_RETRY_WAITING:
                bleHelper.getHandler().sendEmptyMessageDelayed(11, 6000L);
                ReadSettingsTask task = new ReadSettingsTask();
                executeTask(task, STEP_READ_PASSWORD_FLAG);
                break;

            case STEP_READ_PASSWORD_FLAG:
                // The first read finished, so its pending timeout is removed and cannot fire
                // later.
                bleHelper.getHandler().removeMessages(11);
                HeaterSettingsCharacteristic step = ((ReadSettingsTask) currentTask)
                        .getSettings();
                passwordValid = step.isFlagBit4();
                ReadSettingsTask secFlagStep = new ReadSettingsTask();
                executeTask(secFlagStep, STEP_FINISH);
                break;

            case STEP_FINISH:
                HeaterSettingsCharacteristic step2 = ((ReadSettingsTask) currentTask)
                        .getSettings();
                // The choice uses the second read, while passwordValid keeps the result of the
                // first.
                if(step2.isFlagBit4()){
                    nextTaskClass = VerifyPasswordTask.class;
                }else{
                    nextTaskClass = CreatePasswordTask.class;
                }

                listener.onDone();
                break;
        }
    }

    @Override
    public CommandBase createTask() {
        CommandBase nestedTask = null;
        // Returns null when no next class was chosen or when instantiation throws; the exception
        // is logged, not rethrown.
        if (nextTaskClass != null) {
            try {
                nestedTask = (CommandBase) nextTaskClass.newInstance();
                // Only VerifyPasswordTask needs setup: it receives the first read's flag bit 4 as
                // its admin password switch.
                if(nestedTask instanceof VerifyPasswordTask){
                    VerifyPasswordTask verifyPasswordTask = (VerifyPasswordTask) nestedTask;
                    verifyPasswordTask.setUseAdminPassword(passwordValid);
                }
            } catch (Exception e) {
                Logger2.error(getTaskName(), "", e);
            }
        }
        return nestedTask;
    }

    @Override
    public void cancel() {
        super.cancel();

        // Both timers are cleared, because a late message 10 would otherwise call onDone and start
        // a read after cancel.
        bleHelper.getHandler().removeMessages(10);
        bleHelper.getHandler().removeMessages(11);
    }

    static final int STEP_RETRY_WAITING = 0;
    static final int STEP_READ_PASSWORD_FLAG = 1;
    static final int STEP_FINISH = 2;
}
