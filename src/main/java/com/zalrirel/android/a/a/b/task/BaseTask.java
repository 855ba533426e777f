/*
 * Base for every task. init hands it the host, the listener that gets onDone and onError, and an
 * optional follow-on class. createTask builds one instance of that class so TaskQueue can chain
 * predefined tasks.
 */
package com.zalrirel.android.a.a.b.task;

import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.util.Logger2;

/*
 * 所有的命令和子任务的基类。
 */
public abstract class BaseTask implements CommandBase {
    protected EngineHost bleHelper;
    protected Listener listener;
    /**
     * Class of the task that should run after this one; null when nothing follows.
     */
    protected Class nextTaskClass;


    @Override
    public void init(EngineHost bleHelper, Listener listener, Class nextTaskClass) {
        this.bleHelper = bleHelper;
        this.listener = listener;
        this.nextTaskClass = nextTaskClass;
    }

    protected abstract String getTaskName();

    @Override
    public CommandBase createTask() {
        if (nextTaskClass != null) {
            try {
                // Reflection needs an accessible no-argument constructor. Any failure is logged
                // and yields null, the same result as having no follow-on class.
                return (CommandBase)nextTaskClass.newInstance();
            } catch (Exception e) {
                Logger2.error(getTaskName(), "", e);
            }
        }
        return null;
    }

}
