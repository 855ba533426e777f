/*
 * Runs two requests in order, first the preset setup state and then the preset in use, and
 * combines their answers into a PresetConfiguration. Each executeTask call passes the step number
 * that onDone switches on. Step 0 stores the setup bytes and starts step 1, and step 1 stores the
 * index and reports done.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.a.a.b.task.CompositeTask;

/**
 * Preset configuration consists of preset setup state and current running preset.
 *
 */

public class PresetConfigurationTask extends CompositeTask {
    private byte[] configData;
    private int presetInUse;

    @Override
    public void start() {
        executeTask(new PresetSetupStateTask(), 0);
    }

    @Override
    public void onError(int errorCode) {
        listener.onError(errorCode);
    }

    @Override
    protected String getTaskName() {
        return "GetPresetConfigurationTask";
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0:
                configData = ((PresetSetupStateTask) currentTask).getSetupState();
                executeTask(new PresetInUseTask(), 1);
                break;
            case 1:
                presetInUse = ((PresetInUseTask) currentTask).getPresetInUse();
                listener.onDone();
                break;
        }
    }

    /**
     * Built from the stored fields on each call, so it is only complete after onDone has reported
     * done.
     */
    public PresetConfiguration getConfiguration() {
        return new PresetConfiguration(configData, presetInUse);
    }
}
