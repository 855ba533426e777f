package com.zalrirel.android.a.a.b.task;

import android.os.Message;

import com.zalrirel.android.util.Logger2;

/*
 * 由多个子任务组成的任务，state记录当前执行到的步骤
 */
public abstract class CompositeTask extends BaseTask implements CommandBase.Listener {
    protected CommandBase currentTask;
    protected int state = -1;

    /**
     * The state is set before start() is called, because a subtask that finishes synchronously
     * calls onDone() immediately and needs the new state.
     */
    protected void executeTask(CommandBase task, int state) {
        Logger2.debug(getTaskName(), "executeTask(" + task + ", " + state + ")");

        // This task is the listener, so the subtask's onDone and onError return here. A null
        // class means no follow-on task.
        task.init(bleHelper, this, null);
        currentTask = task;
        this.state = state;
        currentTask.start();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (currentTask != null) {
            return currentTask.handleMessage(msg);
        }
        return false;
    }

    @Override
    public void cancel() {
        Logger2.debug(getTaskName(), "cancel()");
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        // -1 matches no state in the subclasses, so after cancel no further messages are accepted.
        state = -1;
    }

}
