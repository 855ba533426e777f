package com.zalrirel.android.a.a.b.task;

import android.os.Message;

import com.zalrirel.android.ble.connection.EngineHost;

/*
 * 一条命令（任务）。队列或父任务通过Listener得到它的结果。
 */
public interface CommandBase {

    /**
     * nextTaskClass names the task that follows in a predefined chain. The listener gets onDone or
     * onError.
     */
    void init(EngineHost bleHelper, Listener listener, Class nextTaskClass);

    void start();

    void cancel();

    /**
     * Returns whether this task took the message.
     */
    boolean handleMessage(Message msg);

    /**
     * The next task of a predefined chain, or null at the end of the chain.
     */
    CommandBase createTask();

    interface Listener {
        void onDone();

        void onError(int errorCode);
    }
}
