/*
 * Verifies a device password over BLE as a chain of subtasks, with state recording the current
 * step. start tries the password stored under the device name. If there is none, it sets state 0
 * and sends message 10101, and handleMessage then waits for message 1101 carrying a password. Each
 * path writes the password in verify mode, reads the password-state characteristic and checks the
 * matching verified flag; a verified super password is then written again through SetPasswordTask.
 * Success ends in savePassword, which reports onDone to the listener.
 */
package com.zalrirel.android.a.a.b.password;

import android.os.Message;

import com.zalrirel.android.lock.engine.ble.profile.device.PasswordStateCharacteristic;
import com.zalrirel.android.lock.engine.impl.DeviceSecurity;
import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.util.MessageAttachments;

/*
 * 使用已知密码验证设备
 * 1.writeAdminPassword or writeSuperPassword
 * 2.读取验证结果
 * 3.超级密码验证通过后执行SetPasswordTask
 */
public class VerifyPasswordTask extends CompositeTask {
    /**
     * Password under test, taken either from storage in start or from message 1101; later passed
     * to SetPasswordTask and savePassword.
     */
    private String password;
    /**
     * When true, the admin characteristic and isAdminVerified are used; otherwise the super ones.
     * setAdmin must be called before start to have any effect.
     */
    private boolean admin;

    @Override
    public void start() {
        // Stored passwords are used only when remembering is enabled; otherwise the task goes
        // straight to state 0 and message 10101.
        if (DeviceSecurity.isRememberPassword(bleHelper.getContext())) {
            password = loadPassword();
        } else {
            state = 0;
            bleHelper.sendMessage(10101, null);
            return;
        }
        // A device name with no stored password takes the same state 0 path.
        if (password == null) {
            state = 0;
            bleHelper.sendMessage(10101, null);
        } else {
            // The stored-password path uses states 10 to 13, apart from the manual states 1 to 5,
            // so a negative check there returns to state 0 instead of ending with an error.
            if (admin)
                executeTask(new WriteAdminPasswordTask(WritePasswordTask.Action.VERIFY, password), 10);
            else
                executeTask(new WriteSuperPasswordTask(WritePasswordTask.Action.VERIFY, password), 12);
        }
    }

    @Override
    public void onError(int error) {
        // Maps subtask failures to listener errors. Only states 2 and 5 pass 100109 through, and
        // that is the code onDone raises itself when a verified flag is missing. Example: in state
        // 2 a read without isSuperVerified calls onError(100109), and the listener gets 100109; a
        // failed write in state 1 gives 100108.
        switch (state) {
            case 1:
                listener.onError(100108);
                break;
            case 2:
                if (error == 100109)
                    listener.onError(error);
                else
                    listener.onError(100108);
                break;
            case 3:
                listener.onError(100108);
                break;
            case 4:
                listener.onError(100108);
                break;
            case 5:
                if (error == 100109)
                    listener.onError(error);
                else
                    listener.onError(100108);
                break;

            // A failing subtask on the stored-password path ends the task with 100108; only a
            // negative read result falls back to state 0.
            case 10:
            case 11:
            case 12:
            case 13:
                listener.onError(100108);
                break;

            default:
                break;
        }
        // After the reset to 0, a later message 1101 starts a new verification through
        // handleMessage. In states not listed, nothing is reported.
        state = 0;
    }

    @Override
    public void onDone() {

        boolean status;
        switch (state) {
            // Manual super path: 1 writes, 2 reads and checks, 3 sets the password, and then the
            // password is saved.
            case 1:
                executeTask(new ReadPasswordStateTask(), 2);
                break;
            case 2:
                // The cast holds because state 2 is entered only with a ReadPasswordStateTask.
                // hasError is tested first, so an error response never counts as verified.
                PasswordStateCharacteristic response = ((ReadPasswordStateTask)currentTask).getResult();
                status = !response.hasError() && response.isSuperVerified();
                if (status) {
                    executeTask(new SetPasswordTask(password), 3);
                } else {
                    onError(100109);
                }
                break;
            case 3:
                // State 3 is reached from both super paths, 2 and 13, after SetPasswordTask
                // completes.
                savePassword();
                break;
            case 4:
                // Manual admin path: 4 writes, 5 reads; admin passwords are saved without
                // SetPasswordTask.
                executeTask(new ReadPasswordStateTask(), 5);
                break;
            case 5:
                response = ((ReadPasswordStateTask)currentTask).getResult();
                status = !response.hasError() && response.isAdminVerified();
                if (status) {
                    savePassword();
                } else {
                    onError(100109);
                }
                break;

            case 10:
                executeTask(new ReadPasswordStateTask(), 11);
                break;
            case 11:
            {
                response = ((ReadPasswordStateTask)currentTask).getResult();
                status = !response.hasError() && response.isAdminVerified();
                if (status) {
                    savePassword();
                } else {
                    // A stored admin password that no longer verifies returns to state 0 and
                    // message 10101 instead of failing, so message 1101 can supply another
                    // password.
                    state = 0;
                    bleHelper.sendMessage(10101, null);
                }
                break;
            }

            case 12:
                executeTask(new ReadPasswordStateTask(), 13);
                break;
            case 13:
            {
                response = ((ReadPasswordStateTask)currentTask).getResult();
                status = !response.hasError() && response.isSuperVerified();
                if (status) {
                    executeTask(new SetPasswordTask(password), 3);
                } else {
                    // The same fallback for a stored super password that fails the check.
                    state = 0;
                    bleHelper.sendMessage(10101, null);
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected String getTaskName() {
        return "VerifyPasswordTask";
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret;
        // Only state 0 handles a message itself, and only message 1101. The listed busy states
        // forward to the running subtask. State -1 after cancel, and any unknown state, handle
        // nothing.
        switch (state) {
            case 0:
                switch (msg.what) {
                    case 1101: {
                        // The password is the "attachment.password" entry of msg.obj. Only the
                        // write starts here; the read and set steps follow through onDone.
                        MessageAttachments attachments = (MessageAttachments)msg.obj;
                        password = (String)attachments.get("attachment.password");
                        if (admin)
                            executeTask(new WriteAdminPasswordTask(WritePasswordTask.Action.VERIFY, password), 4);
                        else
                            executeTask(new WriteSuperPasswordTask(WritePasswordTask.Action.VERIFY, password), 1);
                        ret = true;
                        break;
                    }
                    default:
                        ret = false;
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:

            case 10:
            case 11:
            case 12:
            case 13:
                ret = currentTask.handleMessage(msg);
                break;
            default:
                ret = false;
                break;
        }

        return ret;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    /**
     * Looks up the password stored under the current device name.
     */
    private String loadPassword() {
        return DeviceSecurity.getPassword(bleHelper.getContext(), bleHelper.getDeviceName());
    }

    /**
     * Saves only when remembering is enabled but always reports onDone, so success does not depend
     * on that setting.
     */
    private void savePassword() {
        if (DeviceSecurity.isRememberPassword(bleHelper.getContext())) {
            DeviceSecurity.putPassword(bleHelper.getContext(), bleHelper.getDeviceName(), password);
        }
        listener.onDone();
    }
}
