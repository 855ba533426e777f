/*
 * Defines the default order of setup tasks as a map from each task class to the one that follows
 * it, and lets subclasses append their own command chain. Setup goes from remove bond to connect,
 * discover and check feature state, then on to disabling the security level and finalizing.
 * CreateBondTask2 and the password tasks run when an earlier task selects them. Errors are
 * reported to the callback and then sorted to decide whether the predefined run ends.
 */
package com.zalrirel.android.a.a.b.password;

import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.a.a.b.task.CommandTarget;
import com.zalrirel.android.a.a.b.task.ConnectTask;
import com.zalrirel.android.a.a.b.task.DiscoverTask2;
import com.zalrirel.android.a.a.b.task.RemoveBondTask;
import com.zalrirel.android.a.a.b.task.TaskQueue;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 사전에 정의된 Task를 순차 실행
 */
public abstract class TaskChainHandler extends TaskQueue {

    public TaskChainHandler(EngineHost host) {
        super(host);
    }

    @Override
    public void onError(int errorCode) {
        callback.onTaskError(this, currentTask, errorCode);

        // Four codes end the run as ERROR directly. 100106, 100108 and 100109 do not end it here;
        // after 100106, for instance, CreatePasswordTask is back waiting for a password. Any other
        // code also raises host error 20000 with busy reset.
        switch (errorCode) {
            case 100003:
            case 100015:
            case 100107:
            case 100123:
                callback.onPredefinedTasksOver(CommandTarget.Listener.TaskResult.ERROR);
                break;
            case 100106:
            case 100108:
            case 100109:
                break;
            default:
                bleHelper.notifyError(20000, true);
                callback.onPredefinedTasksOver(CommandTarget.Listener.TaskResult.ERROR);
                break;
        }
    }

    protected LinkedHashMap<Class, Class> buildTaskChain() {
        LinkedHashMap<Class, Class> map = createBaseTasks();

        // 추가 task의 첫 작업이 공통 task chain의 마지막 다음 작업이 된다.
        Class startTask = null;
        if (!map.isEmpty()) {
            startTask = map.keySet().iterator().next();
        }

        LinkedHashMap<Class, Class> baseMap = new LinkedHashMap<>();
        baseMap.put(RemoveBondTask.class, ConnectTask.class);
        baseMap.put(ConnectTask.class, DiscoverTask2.class);
        baseMap.put(DiscoverTask2.class, CheckFeatureStateTask.class);
        baseMap.put(CheckFeatureStateTask.class, DisableSecurityLevelIfNeedTask.class);
        baseMap.put(CreateBondTask2.class, CheckPasswordTask.class);
        baseMap.put(CreatePasswordTask.class, DisableSecurityLevelIfNeedTask.class);
        baseMap.put(VerifyPasswordTask.class, DisableSecurityLevelIfNeedTask.class);
        baseMap.put(DisableSecurityLevelIfNeedTask.class, FinalizeSetupTask.class);
        // Links the end of setup to the first task of the subclass chain; this is null when the
        // subclass adds none.
        baseMap.put(FinalizeSetupTask.class, startTask);
        // Added last, so a subclass entry for a base key replaces the default successor.
        baseMap.putAll(map);

        return baseMap;
    }

    /**
     * 각 커맨드를 실행할때, 체이닝시 사용되는 task
     *
     * @return key: 현재 작업 value: 다음 작업
     */
    protected LinkedHashMap<Class, Class> createBaseTasks() {
        return new LinkedHashMap<>();
    }

    @Override
    protected Map getPredefinedTasks() {
        return buildTaskChain();
    }
}
