/*
 * Renames a module by running a single WriteChannelNameTask with the target channel's value offset
 * and the new name from the rename spec, then keeps the child's response as the renamed module.
 * setRenameSpec must be called before start.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.bluetooth.device.AbstractDevice;
import com.zalrirel.android.ble.characteristic.ChannelNameCharacteristic;

/**
 * 修改模块的名字
 */

public class RenameModuleTask extends CompositeTask {
    private AbstractDevice.AbstractChannel.ChannelNameChange renameSpec;
    private ChannelNameCharacteristic renamedModule;

    @Override
    protected String getTaskName() {
        return "RenameModuleTask";
    }

    @Override
    public void start() {
        WriteChannelNameTask writeChannelNameTask = new WriteChannelNameTask();
        // target is cast to AbstractChannel, so the spec must carry a channel as its target.
        writeChannelNameTask.setChannel(((AbstractDevice.AbstractChannel) renameSpec.target).getValueOffset(), renameSpec.newName);
        executeTask(writeChannelNameTask, 0);
    }

    @Override
    public void onError(final int errorCode) {
        listener.onError(errorCode);
    }

    @Override
    public void onDone() {
        // Stored before the listener is told, so getRenamedModule already returns it inside the
        // done callback.
        renamedModule = ((WriteChannelNameTask) currentTask).getResponse();
        listener.onDone();
    }

    public void setRenameSpec(final AbstractDevice.AbstractChannel.ChannelNameChange renameSpec) {
        this.renameSpec = renameSpec;
    }

    public ChannelNameCharacteristic getRenamedModule() {
        return renamedModule;
    }
}
