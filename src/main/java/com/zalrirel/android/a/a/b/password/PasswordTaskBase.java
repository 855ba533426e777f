/*
 * Extends the task queue with the password engine's command messages. When the base queue does not
 * consume a message, change password (1102), rename (1103), close engineer mode (1104) and read
 * RSSI (1019) become queued tasks. Errors go to the callback first. After the predefined tasks are
 * done the queue moves on to its next task, while an error during them ends the predefined run as
 * ERROR.
 */
package com.zalrirel.android.a.a.b.password;

import android.os.Message;

import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.a.a.b.task.CommandTarget;
import com.zalrirel.android.a.a.b.task.ReadRssiTask;
import com.zalrirel.android.a.a.b.task.TaskQueue;
import com.zalrirel.android.util.MessageAttachments;

public abstract class PasswordTaskBase extends TaskQueue {

    public PasswordTaskBase(EngineHost host) {
        super(host);
    }

    @Override
    public void onError(int errorCode) {
        callback.onTaskError(this, currentTask, errorCode);

        if (predefinedDone) {
            currentTask = null;
            executeNextTask();
        } else {
            callback.onPredefinedTasksOver(CommandTarget.Listener.TaskResult.ERROR);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base queue gets the first chance; a message it handles is never queued as a command
        // here.
        boolean handled = super.handleMessage(msg);
        if (!handled) {
            switch (msg.what) {
                case 1102: {
                    // The keys match those PasswordEngine.changePassword puts into the
                    // attachments.
                    String oldPassword = (String) ((MessageAttachments)msg.obj).get("attachment.password");
                    String newPassword = (String) ((MessageAttachments)msg.obj).get("attachment.password.new");
                    addTask(new ChangePasswordTask(oldPassword, newPassword));
                    handled = true;
                    break;
                }
                case 1103: {
                    String name = (String) ((MessageAttachments)msg.obj).get("attachments.key.string");
                    addTask(new WriteNameTask(name));
                    handled = true;
                    break;
                }
                case 1104:
                    addTask(new CloseEngineerModeIfNeedTask());
                    handled = true;
                    break;
                case 1019:
                    addTask(new ReadRssiTask());
                    handled = true;
                    break;
                default:
            }
        }

        return handled;
    }
}
