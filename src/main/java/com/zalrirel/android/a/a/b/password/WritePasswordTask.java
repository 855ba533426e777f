package com.zalrirel.android.a.a.b.password;

import com.zalrirel.android.a.a.b.task.WriteCharacteristicTask;

/**
 * Base of the password writes: the action says whether the password is checked against the device
 * or set as a new one.
 */
public abstract class WritePasswordTask extends WriteCharacteristicTask {

    public enum Action {
        VERIFY, CREATE
    }

    protected Action action;
    protected String password;

    /**
     * Both values are kept as given and not checked here, so a null password reaches the subclass.
     */
    public WritePasswordTask(Action action, String password) {
        this.action = action;
        this.password = password;
    }
}
