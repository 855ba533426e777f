/*
 * Adds password, name and engineer-mode handling to a BLE device engine. Each public call checks
 * its input against length limits read from integer resources. Valid input is posted to the
 * engine's handler as a message carrying MessageAttachments, under the codes that PasswordTaskBase
 * and CreatePasswordTask respond to; invalid input is reported at once through notifyError. When
 * tasks finish, handleTaskEvent turns their results into password, name and engineer-mode updates,
 * and handleTaskErrorCode translates task error codes into engine error codes. Results from tasks
 * that finish before the predefined setup is done count as local and are not announced.
 */
package com.zalrirel.android.lock.engine.impl;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.zalrirel.android.ble.connection.AbstractBleDevice;
import com.zalrirel.android.a.a.b.password.ChangePasswordTask;
import com.zalrirel.android.a.a.b.password.CheckFeatureStateTask;
import com.zalrirel.android.a.a.b.password.CloseEngineerModeIfNeedTask;
import com.zalrirel.android.a.a.b.password.DisconnectTaskHandler;
import com.zalrirel.android.a.a.b.password.ReadStateTask;
import com.zalrirel.android.a.a.b.password.WriteNameTask;
import com.zalrirel.android.a.a.b.task.CommandBase;
import com.zalrirel.android.a.a.b.task.CommandTarget;
import com.zalrirel.android.util.Logger2;
import com.zalrirel.android.util.MessageAttachments;

public abstract class PasswordEngine extends AbstractBleDevice {

    /**
     * Inclusive length bounds, so a password of exactly the minimum or maximum length is accepted.
     */
    private int minPasswordLength;
    private int maxPasswordLength;
    private int minNameLength;
    private int maxNameLength;

    private DisconnectTaskHandler disconnectHandler;
    /**
     * Last known engineer-mode state; it starts false, so a first report of false counts as no
     * change.
     */
    private boolean engineerModeEnabled;

    protected PasswordEngine() {
    }

    public PasswordEngine(Context context, BluetoothDevice device, int mode, boolean isRemote, Looper looper, boolean shared) {
        super(context, device, mode, isRemote, looper, shared);
        initStates();
    }

    public PasswordEngine(Context context, String name, String address, Looper looper, boolean shared) {
        super(context, name, address, looper, shared);
        initStates();
    }

    private void initStates() {
        // getIdentifier returns 0 for a missing name, and getInteger then throws
        // Resources.NotFoundException, so all four resources must exist in the app's package.
        minPasswordLength = context.getResources().getInteger(context.getResources().getIdentifier("password_min_length", "integer", context.getPackageName()));
        maxPasswordLength = context.getResources().getInteger(context.getResources().getIdentifier("password_max_length", "integer", context.getPackageName()));
        minNameLength = context.getResources().getInteger(context.getResources().getIdentifier("name_min_length", "integer", context.getPackageName()));
        maxNameLength = context.getResources().getInteger(context.getResources().getIdentifier("name_max_length", "integer", context.getPackageName()));
    }

    private void updateEngineerMode(boolean enabled, boolean local) {
        Logger2.debug(getTag(), "updateEngineerModeInternal(" + enabled + ", " + local + ")");

        // Only a real change is stored, and only a non-local change is announced, as message 10103
        // with the new value.
        if (engineerModeEnabled != enabled) {
            engineerModeEnabled = enabled;

            if (!local) {
                sendMessage(10103, Boolean.valueOf(enabled));
            }
        } else {
            Logger2.debug(getTag(), "no change, do nothing");
        }
    }

    @Override
    protected CommandTarget createDisconnectingTask() {
        // Created once and reused for every later disconnect.
        if (disconnectHandler == null) {
            disconnectHandler = new DisconnectTaskHandler(this);
        }
        return disconnectHandler;
    }

    public boolean hasStrongSignal() {
        // True only when the current parser's second version is above 2.0; for example 2.1
        // qualifies but 2.0 does not.
        return getTaskController().getCurrentParser().getSecondVersion() > 2.0F;
    }

    @Override
    protected void handleTaskEvent(CommandTarget target, CommandBase task) {
        // Tasks finished before the predefined chain is done count as local, so updatePassword and
        // updateEngineerMode do not announce their results.
        boolean local = !target.isPredefinedDone();
        if (task instanceof ChangePasswordTask) {
            updatePassword(((ChangePasswordTask)task).getSavedPassword(), local);
        } else if (task instanceof WriteNameTask) {
            updateName(((WriteNameTask)task).getResult().getStringValue(), local);
        } else if (task instanceof CheckFeatureStateTask) {
            updateEngineerMode(((CheckFeatureStateTask)task).getFeatureState().isEngineerMode(), local);
        } else if (task instanceof ReadStateTask) {
            updateEngineerMode(((ReadStateTask)task).getRequest().isEngineerMode(), local);
        } else if (task instanceof CloseEngineerModeIfNeedTask) {
            updateEngineerMode(false, local);
        } else {
            super.handleTaskEvent(target, task);
        }
    }


    @Override
    protected void handleTaskErrorCode(CommandTarget target, CommandBase task, int errorCode) {
        // Example: ChangePasswordTask's 100110 becomes 20105 without clearing busy, while 100126
        // from either verify timeout becomes 20114 with busy cleared. Unlisted codes go to the
        // base engine.
        switch (errorCode) {
            case 100105:
                notifyError(20109, false);
                break;
            case 100110:
                notifyError(20105, false);
                break;
            case 100112:
                notifyError(20106, false);
                break;
            case 100113:
                notifyError(20107, false);
                break;
            case 100121:
                notifyError(20115, true);
                break;
            case 100123:
                notifyError(20111, true);
                break;
            case 100124:
                notifyError(20113, true);
                break;
            case 100125:
                notifyError(20112, true);
                break;
            case 100126:
                notifyError(20114, true);
                break;
            default:
                super.handleTaskErrorCode(target, task, errorCode);
        }
    }

    public void createPassword(String password) {
        Logger2.debug(getTag(), "createPassword(...)");

        // Drops any earlier create request still queued, so only the latest one is sent.
        handler.removeMessages(1100);

        // Example: with limits 4 and 8, a 3- or 9-character password is rejected with 20102, and
        // so is null.
        if (password != null && password.length() >= minPasswordLength && password.length() <= maxPasswordLength) {
            MessageAttachments attachments = new MessageAttachments();
            attachments.put("attachment.password.new", password);

            handler.sendMessage(handler.obtainMessage(1100, attachments));
        } else {
            notifyError(20102, false);
        }
    }

    public void changePassword(String oldPassword, String newPassword) {
        Logger2.debug(getTag(), "changePassword(...)");

        handler.removeMessages(1102);

        // The old password is checked first, so when both are out of range only 20107 is reported.
        if (oldPassword == null || oldPassword.length() < minPasswordLength || oldPassword.length() > maxPasswordLength) {
            notifyError(20107, false);
        } else if (newPassword == null || newPassword.length() < minPasswordLength || newPassword.length() > maxPasswordLength) {
            notifyError(20108, false);
        } else {
            MessageAttachments attachments = new MessageAttachments();
            attachments.put("attachment.password", oldPassword);
            attachments.put("attachment.password.new", newPassword);

            handler.sendMessage(handler.obtainMessage(1102, attachments));
        }
    }

    public void verifyPassword(String password) {
        Logger2.debug(getTag(), "verifyPassword(...)");

        handler.removeMessages(1101);

        if (password != null && password.length() >= minPasswordLength && password.length() <= maxPasswordLength) {
            MessageAttachments attachments = new MessageAttachments();
            attachments.put("attachment.password", password);

            handler.sendMessage(handler.obtainMessage(1101, attachments));
        } else {
            notifyError(20104, false);
        }
    }

    /**
     * 장치의 이름을 업데이트 한다.
     */
    public void setName(String name) {
        Logger2.debug(getTag(), "setName(" + name + ")");

        handler.removeMessages(1103);

        if (name == null || name.length() < minNameLength || name.length() > maxNameLength) {
            notifyError(20110, false);
        } else if (name.equals(getName())) {
            sendMessage(10003, name);
        } else {
            MessageAttachments attachments = new MessageAttachments();
            attachments.put("attachments.key.string", name);

            handler.sendMessage(handler.obtainMessage(1103, attachments));
        }
    }

    protected void updatePassword(String password, boolean local) {
        Logger2.debug(getTag(), "updatePasswordInternal(..., " + local + ")");
        // Nothing is stored here; only a non-local update is announced, as message 10102.
        if (!local) {
            sendMessage(10102, password);
        }
    }
}
