/*
 * Renames a preset with one WritePresetNameTask built from the target preset's offset and the new
 * name. The child's response is stored for getRenamedPreset, and errors pass through unchanged.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.bluetooth.device.AbstractDevice;
import com.zalrirel.android.ble.characteristic.PresetNameCharacteristic;

/**
 * 修改预设的名字
 */

public class RenamePresetTask extends CompositeTask {
    private AbstractDevice.AbstractPreset.PresetNameChange renameSpec;
    private PresetNameCharacteristic renamedPreset;

    @Override
    protected String getTaskName() {
        return "RenamePresetTask";
    }

    @Override
    public void start() {
        // Requires setRenameSpec to have been called, and its target must be an AbstractPreset.
        executeTask(new WritePresetNameTask(((AbstractDevice.AbstractPreset) renameSpec.target).getOffset(), renameSpec.newName), 0);
    }

    @Override
    public void onError(final int errorCode) {
        listener.onError(errorCode);
    }

    @Override
    public void onDone() {
        // Stored before notifying the listener, so getRenamedPreset is ready in the callback.
        renamedPreset = ((WritePresetNameTask) currentTask).getResponse();
        listener.onDone();
    }

    public void setRenameSpec(final AbstractDevice.AbstractPreset.PresetNameChange renameSpec) {
        this.renameSpec = renameSpec;
    }

    public PresetNameCharacteristic getRenamedPreset() {
        return renamedPreset;
    }
}
