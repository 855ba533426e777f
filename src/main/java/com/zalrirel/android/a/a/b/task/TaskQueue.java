/*
 * Runs tasks one at a time for a connection. A chain of predefined tasks runs first, following a
 * class-to-next-class map. Tasks added with addTask wait in a FIFO list until that chain is over.
 * Completions come back through onDone, which either starts the next class in the chain or the
 * next queued task. The callback hears about each completion, the end of the chain and
 * characteristic notifications that no task consumed. setListener must be called before start,
 * because start and onDone use the callback without a check.
 */
package com.zalrirel.android.a.a.b.task;

import android.os.Message;

import com.zalrirel.android.ble.data.UuidValue;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.util.Logger2;
import com.zalrirel.android.util.MessageAttachments;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * 多条命令排队执行的队列基类。
 */
public abstract class TaskQueue implements CommandBase.Listener, CommandTarget {
    /**
     * Tasks added by addTask, waiting in arrival order.
     */
    private ArrayList<CommandBase> pendingTasks = new ArrayList<CommandBase>();

    protected EngineHost bleHelper;
    protected CommandTarget.Listener callback;

    /**
     * Predefined chain: each key is a task class mapped to the class that runs after it.
     * LinkedHashMap keeps insertion order, so the first key put is the first task run.
     */
    protected LinkedHashMap<Class, Class> predefinedTasks = new LinkedHashMap<Class, Class>();

    /**
     * False while the predefined chain runs; queued tasks start only after it turns true. stop
     * does not reset it.
     */
    protected boolean predefinedDone;
    /**
     * The one running task, whether predefined or queued; null when idle.
     */
    protected CommandBase currentTask;

    public TaskQueue(EngineHost bleHelper) {
        this.bleHelper = bleHelper;
        // getPredefinedTasks is called from this constructor, so an override runs before the
        // subclass's own fields are initialised.
        predefinedTasks.putAll(getPredefinedTasks());
    }

    protected abstract String getTag();

    // 默认没有预先设置的命令
    protected Map<Class, Class> getPredefinedTasks() {
        return new LinkedHashMap<Class, Class>();
    }

    private void runPredefinedClass(Class task) {
        Logger2.debug(getTag(), "executePredefinedTask(" + task + ")");
        // The next class comes from the map; a class missing as a key gets null, which ends the
        // chain after it.
        Class nexttask = predefinedTasks.get(task);
        try {
            runTask((CommandBase)task.newInstance(), nexttask);
        } catch (Exception e) {
            // If instantiation fails, the error is logged and no task starts.
            Logger2.error(getTag(), "", e);
        }
    }

    // 执行预先定义的命令
    protected void runPredefinedTask(CommandBase task) {
        Logger2.debug(getTag(), "executePredefinedTask(" + task + ")");
        // The next class is looked up by the running instance's class. Example: with the map {A→B,
        // B→null}, start runs A with next B; when A is done, createTask builds B, and this lookup
        // gives B a next of null.
        runTask(task, predefinedTasks.get(task.getClass()));
    }

    protected void runTask(CommandBase task, Class nexttask) {
        Logger2.debug(getTag(), "executePredefinedTask(" + task + ", " + nexttask + ")");

        // The queue is the listener, so every task's onDone returns to this class.
        task.init(bleHelper, this, nexttask);
        currentTask = task;
        currentTask.start();
    }

    @Override
    public void setListener(CommandTarget.Listener callback) {
        this.callback = callback;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The running task gets the first chance at every message.
        if (currentTask != null && currentTask.handleMessage(msg)) {
            return true;
        }
        boolean ret;
        switch (msg.what) {
            // An unconsumed characteristic change is passed to the callback as a request from the
            // device.
            case 1012: { // on characteristic change
                MessageAttachments data = (MessageAttachments)msg.obj;
                UuidValue uuidValue =
                        (UuidValue)data.get("attachment.gatt.characteristic.data");
                this.callback.onTaskRequest(this, uuidValue);
                ret = true;
                break;
            }
            default:
                ret = false;
                break;
        }
        return ret;
    }

    @Override
    public void addTask(CommandBase task) {
        Logger2.debug(getTag(), "addTask(" + task + ")");
        // While the predefined chain still runs, executeNextTask returns at once, so the task only
        // waits in the list.
        pendingTasks.add(task);
        executeNextTask();
    }

    @Override
    public void onDone() {
        Logger2.debug(getTag(), "onDone()");
        // The callback is told before currentTask is cleared or replaced, so it sees the task that
        // finished.
        this.callback.onTaskDone(this, currentTask);
        if (predefinedDone) {
            currentTask = null;
            executeNextTask();
        } else {
            // 执行预先设置的命令
            CommandBase nextCommand = currentTask.createTask();
            if (nextCommand != null) {
                runPredefinedTask(nextCommand);
            } else {
                // 预先设定的命令都执行完了,通知队列已经完成
                currentTask = null;
                // The order matters: predefinedDone must be true before executeNextTask, or the
                // queued tasks would stay blocked.
                predefinedDone = true;
                onAllPredefinedDone();
                this.callback.onPredefinedTasksOver(CommandTarget.Listener.TaskResult.DONE);
                executeNextTask();
            }
        }
    }

    @Override
    public boolean isPredefinedDone() {
        return predefinedDone;
    }

    @Override
    public void start() {
        Logger2.debug(getTag(), "start()");
        // An empty map ends the chain at once, with the same steps as when its last task
        // completes.
        if (predefinedTasks.isEmpty()) {
            predefinedDone = true;
            onAllPredefinedDone();
            this.callback.onPredefinedTasksOver(CommandTarget.Listener.TaskResult.DONE);
            executeNextTask();
        } else {
            predefinedDone = false;
            // Only the first key is started here; later ones run only as follow-on classes reached
            // through createTask.
            Class first = predefinedTasks.keySet().iterator().next();
            runPredefinedClass(first);
        }
    }

    @Override
    public void stop() {
        Logger2.debug(getTag(), "stop()");
        // The running task is cancelled without a callback to onTaskDone.
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        pendingTasks.clear();
    }

    /**
     * Hook called once when the predefined chain ends, before the callback hears of it; does
     * nothing by default.
     */
    protected void onAllPredefinedDone() {
    }

    // 执行队列排队中的任务
    protected void executeNextTask() {
        Logger2.debug(getTag(), "executeNormalTaskIfNeed()");
        if (!predefinedDone) {
            return;
        }
        Logger2.debug(getTag(), "mPredefinedTasksOver=" + predefinedDone);
        // Queued tasks get a null next class, so they never start a chain of their own.
        if (currentTask == null && pendingTasks.size() > 0) {
            currentTask = pendingTasks.remove(0);
            currentTask.init(bleHelper, this, null);
            Logger2.debug(getTag(), "execute " + currentTask);
            currentTask.start();
        } else if (currentTask != null) {
            Logger2.debug(getTag(), "there is one running task.");
        } else if (pendingTasks.size() == 0) {
            Logger2.debug(getTag(), "there is no tasks in the queue.");
        }
    }

    @Override
    public void cancelFirmwareUpdate() {
        Logger2.debug(getTag(), "removeFirmwareUpdateTask()");
        // 删除等待列表中的固件升级任务
        Iterator<CommandBase> iterator = pendingTasks.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() instanceof FirmwareUpdateTask) {
                iterator.remove();
            }
        }

        // 如果当前正在执行的任务是固件升级，则取消当前任务
        if (currentTask != null && currentTask instanceof FirmwareUpdateTask) {
            currentTask.cancel();
            currentTask = null;

            executeNextTask();
        }

    }

}
