package com.zalrirel.android.a.a.b.password;

/**
 * Last step of the base connecting chain: reads the security state once more, so the engine
 * reports the engineer mode the device ends up in.
 */
public class FinalizeSetupTask extends ReadStateTask {

    /**
     * Its own name keeps log lines for this read apart from those of ReadStateTask.
     */
    @Override
    protected String getTaskName() {
        return "FinalizeSetupTask";
    }
}
