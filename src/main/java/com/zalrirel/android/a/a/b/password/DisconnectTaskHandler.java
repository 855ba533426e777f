/*
 * Runs a task queue whose only predefined task is DisconnectTask. An error is logged and then
 * handled as if the queue had finished, so a failed disconnect still completes. Messages go only
 * to the current task.
 */
package com.zalrirel.android.a.a.b.password;

import android.os.Message;

import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.a.a.b.task.DisconnectTask;
import com.zalrirel.android.a.a.b.task.TaskQueue;
import com.zalrirel.android.util.Logger2;

import java.util.LinkedHashMap;
import java.util.Map;

public class DisconnectTaskHandler extends TaskQueue {

    public DisconnectTaskHandler(EngineHost host) {
        super(host);
    }

    @Override
    public void onError(int errorCode) {
        Logger2.debug("DisconnectTaskHandler", "onError(" + errorCode + ")");
        onDone();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returns false when no task is running.
        return currentTask != null && currentTask.handleMessage(msg);
    }

    @Override
    protected Map<Class, Class> getPredefinedTasks() {
        Map<Class, Class> map = new LinkedHashMap<>();
        // The null value means no task follows the disconnect.
        map.put(DisconnectTask.class, null);
        return map;
    }

    @Override
    protected String getTag() {
        return "DisconnectTaskHandler";
    }
}
