/*
 * Queue contract: its Listener hears when the predefined chain ends, with DONE or ERROR, and hears
 * the done or error outcome of each task.
 */
package com.zalrirel.android.a.a.b.task;

import android.os.Message;

import com.zalrirel.android.ble.data.UuidValue;

/*
 * 任务队列：先执行预先定义的任务链，然后依次执行排队的任务。
 */
public interface CommandTarget {

    void setListener(Listener listener);

    boolean handleMessage(Message msg);

    void addTask(CommandBase task);

    boolean isPredefinedDone();

    void start();

    void stop();

    void cancelFirmwareUpdate();

    interface Listener {
        enum TaskResult {
            DONE, ERROR
        }

        void onPredefinedTasksOver(TaskResult taskResult);

        /**
         * Both callbacks also pass the target, so one listener can serve several queues.
         */
        void onTaskDone(CommandTarget target, CommandBase task);

        void onTaskError(CommandTarget target, CommandBase task, int errorCode);

        void onTaskRequest(CommandTarget target, UuidValue data);
    }
}
