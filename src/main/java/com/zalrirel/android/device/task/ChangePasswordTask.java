/*
 * Changes the heater password through a chain of child tasks: bonding, a 2 second pause, verifying
 * the old password through the super password write, a settings read that confirms the
 * verification, and then SetPasswordTask with the new password. Each child's completion re-enters
 * onDone, which switches on the step last passed to executeTask and starts the next child.
 * handleMessage consumes the delayed handler messages 20 and 21, which pace the sequence and limit
 * how long verification may take, and cancel removes both. The new password can be read from
 * getChangedPassword only after the last step succeeds.
 */
package com.zalrirel.android.device.task;

import android.os.Message;

import com.zalrirel.android.a.a.b.password.WritePasswordTask;
import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.a.a.b.task.CreateBondTask;
import com.zalrirel.android.heater.characteristic.HeaterSettingsCharacteristic;

public class ChangePasswordTask extends CompositeTask{
    private String oldPassword;
    private String newPassword;
    /**
     * Stays null until the STEP_FINISH2 step completes.
     */
    private String changedPassword;

    public ChangePasswordTask(String oldPassword, String newPassword){
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    public void start() {
        executeTask(new CreateBondTask(), STEP_CREATE_BOND);
    }

    @Override
    public void onError(int errorCode) {
        // Every child error becomes 100110, except 100113 in STEP_FINISH and 100115 in
        // STEP_FINISH2.
        switch(state) {
            case STEP_CREATE_BOND:
                listener.onError(100110);
                break;

            case STEP_SET_PASSWORD:
                // The 6 second timeout armed before verification is removed; otherwise message 21
                // could still reach handleMessage in this step and report a second error.
                bleHelper.getHandler().removeMessages(21);
                listener.onError(100110);
                break;

            case STEP_FINISH:
                // 100113 is the code onDone raises itself when the settings check fails, so it is
                // passed on unchanged.
                if (errorCode == 100113)
                    listener.onError(errorCode);
                else listener.onError(100110);
                break;

            case STEP_FINISH2:
                // SetPasswordTask reports 100114 or 100115; 100115 is reported as 100112.
                if (errorCode == 100115)
                    listener.onError(100112);
                else listener.onError(100110);
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean isHandled = true;

        // Other messages in this waiting state return false and are not passed to the parent
        // handler.
        if(state == STEP_PASSWORD_CHANGE_WAITING) {
            switch(msg.what){
                // waiting time elapsed
                case 20:
                    onDone();
                    break;
                default:
                    isHandled = false;
                    break;
            }
        }
        // verification of the old password timed out
        else if (state == STEP_SET_PASSWORD && msg.what == 21) {
            currentTask.cancel();
            listener.onError(100126);
        }
        else isHandled = super.handleMessage(msg);

        return isHandled;
    }

    @Override
    protected String getTaskName() {
        return "ChangePasswordTask";
    }

    @Override
    public void onDone() {
        switch(state){
            case STEP_CREATE_BOND:
                // Bonding is done. Message 20 arrives 2000 ms later and calls onDone in the
                // waiting state, which starts verification.
                bleHelper.getHandler().sendEmptyMessageDelayed(20, 2000L);
                state = STEP_PASSWORD_CHANGE_WAITING;
                break;
            case STEP_PASSWORD_CHANGE_WAITING:
                // Arms a 6000 ms limit on verifying the old password before that verification
                // starts.
                bleHelper.getHandler().sendEmptyMessageDelayed(21, 6000L);
                WriteSuperPasswordTask task = new WriteSuperPasswordTask(WritePasswordTask.Action.VERIFY, oldPassword);
                executeTask(task, STEP_SET_PASSWORD);
                break;

            case STEP_SET_PASSWORD:
                bleHelper.getHandler().removeMessages(21);
                ReadSettingsTask readSettingTask = new ReadSettingsTask();
                executeTask(readSettingTask, STEP_FINISH);
                break;

            case STEP_FINISH:
                // currentTask is still the finished ReadSettingsTask, so its settings are taken
                // before the next executeTask replaces it.
                ReadSettingsTask step = (ReadSettingsTask) currentTask;
                HeaterSettingsCharacteristic settings = step.getSettings();

                // The task continues only when flag bit 4 is clear and the super password is
                // marked verified.
                if (settings.isFlagBit4() || !settings.isSuperPasswordVerified()) {
                    onError(100113);
                    break;
                }

                SetPasswordTask task2 = new SetPasswordTask(newPassword);
                executeTask(task2, STEP_FINISH2);
                break;
            case STEP_FINISH2:
                // Set before the listener is notified, so getChangedPassword already returns the
                // new value inside listener.onDone.
                changedPassword = newPassword;
                listener.onDone();
                break;
        }
    }

    @Override
    public void cancel() {
        super.cancel();

        // Both delayed messages are removed so that neither the pause nor the timeout can act
        // after cancellation.
        bleHelper.getHandler().removeMessages(20);
        bleHelper.getHandler().removeMessages(21);
    }

    public String getChangedPassword() {
        return changedPassword;
    }

    static final int STEP_CREATE_BOND = 0;
    static final int STEP_PASSWORD_CHANGE_WAITING = 1;
    static final int STEP_SET_PASSWORD = 2;
    static final int STEP_FINISH = 3;
    static final int STEP_FINISH2 = 4;
}
