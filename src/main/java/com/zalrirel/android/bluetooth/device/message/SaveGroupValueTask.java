/*
 * Applies and saves one group as a state machine driven by the state that each executeTask call
 * sets. With values, it may save channels into the source preset (state 0), writes the group data
 * (1), toggles the shutdown relay when it is enabled (2), and then, only when a preset exists,
 * writes switch data off (3) and on (4) before finishing. Without values, it writes switch data
 * off (10) and then the group data (11). Skipped steps set state by hand and call onDone directly,
 * so the chain continues without a child task.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.bluetooth.device.AbstractDevice;
import com.zalrirel.android.ble.characteristic.ChannelValueCharacteristic;
import com.zalrirel.android.ble.characteristic.GroupValueCharacteristic;
import com.zalrirel.android.ble.characteristic.PresetValueCharacteristic;

/**
 * 处理即时数据
 * 有时候我们关闭或者打开所有的模块，有这么几个操作
 * 1. 发送所有通道的数据
 * 2. 读取所有通道的数据
 * 3. 将通道数据保存到记忆中
 *
 * 这些稍微有点复杂的流程，我们就在这个类里面处理吧
 */

public class SaveGroupValueTask extends CompositeTask {
    /**
     * Derived in setGroup from whether the group has any values; start uses it to pick between the
     * two chains.
     */
    private boolean hasValues;
    private AbstractDevice.AbstractGroup.GroupState group;
    /**
     * The group's preset; when it is null, the preset save and the off/on switching are skipped.
     */
    private AbstractDevice.Preset valueSource;
    private AbstractDevice.Channel shutdownModule;
    /**
     * Channel index passed to the preset save and to the on/off changes.
     */
    private int index;
    /**
     * Filled only when the preset save actually ran.
     */
    private PresetValueCharacteristic presetValues;
    private ChannelValueCharacteristic saveResult;

    /** 保存通道到指定记忆 */
    private void savePresetValue(final int nextState) {
        executeTask(new SavePresetValueTask(valueSource.getIndex(), index), nextState);
    }

    /** 重新全部更改通道内的模块开关 */
    private void writePresetValues(final int nextState) {
        ChangeGroupOnOffTask changeGroupOnOffTask = new ChangeGroupOnOffTask();
        changeGroupOnOffTask.setChange(group.getSwitchData(false), index);
        executeTask(changeGroupOnOffTask, nextState);
    }

    private void readPresetValues(final int nextState) {
        executeTask(new WriteGroupValueTask(group.getWriteIndex(), group.getWriteData()), nextState);
    }

    private void setShutdownChannels(final int nextState) {
        SetChannelValueTask setChannelValueTask = new SetChannelValueTask();
        if (shutdownModule instanceof AbstractDevice.RelayChannel) {
            // Only relay channels can be handled; the change from toggleState supplies the start
            // index and bytes for the write.
            AbstractDevice.RelayChannel.RelayChange change = ((AbstractDevice.RelayChannel)shutdownModule).toggleState();
            setChannelValueTask.setData(change.getIndex(), change.getData());
        } else {
            // Any other module type throws a RuntimeException from within onDone instead of
            // calling the listener.
            throw new RuntimeException("unsupported module " + shutdownModule);
        }

        executeTask(setChannelValueTask, nextState);
    }

    /** 将全部模块为打开状态 */
    private void writeAllValues(final int nextState) {
        ChangeGroupOnOffTask changeGroupOnOffTask = new ChangeGroupOnOffTask();
        changeGroupOnOffTask.setChange(group.getSwitchData(true), index);
        executeTask(changeGroupOnOffTask, nextState);
    }

    @Override
    protected String getTaskName() {
        return "SaveGroupValueTask";
    }

    @Override
    public void start() {
        if (hasValues) {
            //first save preset values to memory
            if (valueSource != null) {
                savePresetValue(0);
            } else {
                // No preset to save into: enter state 0 by hand so onDone goes on to the
                // group-data write, and presetValues stays null.
                state = 0;
                onDone();
            }
        } else {
            // set preset values
            writePresetValues(10);
        }
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0:
                // The guard is needed because state 0 is also reached without a
                // SavePresetValueTask child.
                if (currentTask instanceof SavePresetValueTask) {
                    presetValues = ((SavePresetValueTask) currentTask).getWriteResult();
                }
                // then read preset values and set then to channels
                readPresetValues(1);
                break;
            case 1:
                readResult = ((WriteGroupValueTask) currentTask).getResponse();
                // then shutdown modules
                if (shutdownModule != null && shutdownModule.isEnabled()) {
                    setShutdownChannels(2);
                } else {
                    state = 2;
                    onDone();
                }
                break;
            case 2:
                // then set all values to on
                if (valueSource != null) {
                    writePresetValues(3);
                } else {
                    // Without a preset, jump to state 4; saveResult then stays null because
                    // currentTask is not a ChangeGroupOnOffTask.
                    state = 4;
                    onDone();
                }
                break;
            case 3:
                writeAllValues(4);
                break;
            case 4:
                if (currentTask instanceof ChangeGroupOnOffTask) {
                    saveResult = ((ChangeGroupOnOffTask) currentTask).getResponse();
                }
                // finish
                listener.onDone();
                break;

            // do not save presets
            case 10:
                // In this chain saveResult comes from the off-switch write, since no on-switch
                // write follows.
                saveResult = ((ChangeGroupOnOffTask) currentTask).getResponse();
                readPresetValues(11);
                break;
            case 11:
                readResult = ((WriteGroupValueTask) currentTask).getResponse();
                // finish
                listener.onDone();
                break;
        }
    }

    @Override
    public void onError(final int errorCode) {
        listener.onError(errorCode);
    }


    /**
     * Must be called before start; preset, shutdown channel and whether values exist are read once
     * here, so later changes to group are not seen.
     */
    public void setGroup(final AbstractDevice.AbstractGroup.GroupState group, final int index) {
        this.group = group;
        this.valueSource = group.preset;
        this.shutdownModule = group.shutdownChannel;
        this.index = index;

        hasValues = this.group.values.size() > 0;
    }

    // 读取的结果
    private GroupValueCharacteristic readResult;

    public GroupValueCharacteristic getReadResult() {
        return readResult;
    }

    public PresetValueCharacteristic getPresetValues() {
        return presetValues;
    }

    public ChannelValueCharacteristic getSaveResult() {
        return saveResult;
    }
}
