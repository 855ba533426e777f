/*
 * Saves every group in one pass as a state machine. Each executeTask call names the state that
 * onDone sees when the child finishes, and a single position cursor walks groups in each phase
 * before being reset to 0 for the next. The phases run in order: saving presets (state 0), writing
 * value mode 0 to enabled groups (1), writing each group's data (2), writing value mode again for
 * groups with values (3), writing preset indexes (4), clearing relay bits of shutdown channels
 * (5), and a final read of channels 0 to groupIndex - 1 (6). Any child error ends the whole task.
 */
package com.zalrirel.android.bluetooth.device.message;

import android.util.SparseArray;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.bluetooth.device.AbstractDevice;
import com.zalrirel.android.ble.characteristic.ChannelValueCharacteristic;
import com.zalrirel.android.util.Logger2;

import java.util.Arrays;
import java.util.List;

/**
 * 一次性保存所有组合的数据
 *
 * 包括下列步骤：
 * 1. 将组合的通道数据保存到预设记忆
 * 2. 依次写入各组合的数据和预设编号
 * 3. 关闭需要关闭的模块
 * 4. 读取所有通道的数据
 */
public class SaveAllGroupValuesTask extends CompositeTask {
    private List<AbstractDevice.AbstractGroup.GroupState> groups;
    /**
     * Passed as the channel index when saving presets, and used as the number of channels read at
     * the end (0 through groupIndex - 1).
     */
    private int groupIndex;

    /**
     * Filled in phase 2, keyed by each WriteGroupValueTask's value index.
     */
    private SparseArray<byte[]> readValues = new SparseArray<>();
    /**
     * Filled in phase 0, keyed by the index of the preset that was saved.
     */
    private SparseArray<byte[]> savedValues = new SparseArray<>();
    private ChannelValueCharacteristic saveResult;

    @Override
    protected String getTaskName() {
        return "SaveGroupValueTask";
    }

    @Override
    public void start() {
        // first, save preset values to memory
        saveNextGroup();
    }

    /**
     * Cursor into groups shared by all phases; each phase starts it at 0, and every per-group
     * onDone case advances it by one.
     */
    private int position;

    /** Groups without values or without a preset have nothing to save and are skipped. */
    private void skipGroupsWithoutPresetValues() {
        while (position < groups.size() && (groups.get(position).values.size() == 0 || groups.get(position).preset == null)) {
            ++position;
        }
    }

    private void saveNextGroup() {
        skipGroupsWithoutPresetValues();

        if (position < groups.size()) {
            // Saves into this group's preset, passing groupIndex as the channel index.
            executeTask(new SavePresetValueTask(groups.get(position).preset.getIndex(), groupIndex), 0);
        } else {
            // next step
            position = 0;
            // No group is left to save, so the next phase begins at once, from position 0.
            readNextPreset();
        }
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0:
                if (currentTask instanceof SavePresetValueTask) {
                    // The instanceof guard keeps the put to finished SavePresetValueTask children.
                    savedValues.put(((SavePresetValueTask) currentTask).getPresetIndex(), ((SavePresetValueTask) currentTask).getWriteResult().getValues());
                }
                ++position;
                saveNextGroup();
                break;
            case 1:
                ++position;
                readNextPreset();
                break;
            case 2:
                if (currentTask instanceof WriteGroupValueTask) {
                    readValues.put(((WriteGroupValueTask) currentTask).getValueIndex(), ((WriteGroupValueTask) currentTask).getResponse().getValues());
                }
                ++position;
                readNextValue();
                break;
            case 3:
                ++position;
                readNextGroupValue();
                break;
            case 4:
                ++position;
                readNextPresetIndex();
                break;
            case 5:
                readAllChannels();
                break;
            case 6:
                saveResult = ((ChannelValueTask) currentTask).getResult();
                listener.onDone();
                break;
        }
    }

    private void readNextPreset() {
        // Disabled groups are skipped only in this phase; phase 2 still visits them.
        while (position < groups.size() && !groups.get(position).target.isEnabled()) {
            ++position;
        }

        if (position < groups.size()) {
            executeTask(new WriteGroupValueTask(groups.get(position).target.getIndex(), 0, WriteGroupValueTask.ValueMode.VALUE),
                    1);
        } else {
            // next step
            position = 0;
            readNextValue();
        }
    }

    private void readNextValue() {
        // Every group gets its own write in this phase, with no filter; for example, three groups
        // lead to three WriteGroupValueTasks in state 2.
        if (position < groups.size()) {
            executeTask(new WriteGroupValueTask(groups.get(position).getWriteIndex(), groups.get(position).getWriteData()),
                    2);
        } else {
            // next step
            position = 0;
            readNextGroupValue();
        }
    }

    private void readNextGroupValue() {
        while (position < groups.size() && groups.get(position).values.size() == 0) {
            ++position;
        }

        if (position < groups.size()) {
            executeTask(new WriteGroupValueTask(groups.get(position).target.getIndex(), 0, WriteGroupValueTask.ValueMode.VALUE),
                    3);
        } else {
            // next step
            position = 0;
            readNextPresetIndex();
        }
    }

    private void readNextPresetIndex() {
        skipGroupsWithoutPresetValues();

        if (position < groups.size()) {
            executeTask(new WriteGroupValueTask(groups.get(position).target.getIndex(), groups.get(position).preset.getIndex(),
                    WriteGroupValueTask.ValueMode.PRESET_INDEX), 4);
        } else {
            // next step
            position = 0;
            shutdownModules();
        }
    }

    private void shutdownModules() {
        // The device's channel bytes are copied, so clearing bits here leaves the device object's
        // array as it was.
        byte[] values = ((AbstractDevice)bleHelper).getChannelValues();
        values = Arrays.copyOf(values, values.length);
        int lastUsedIndex = -1;
        boolean hasModuleToShutdown = false;
        for (AbstractDevice.AbstractGroup.GroupState groupState : groups) {
            if (groupState.shutdownChannel != null && groupState.shutdownChannel.isEnabled()) {
                if (groupState.shutdownChannel instanceof AbstractDevice.RelayChannel) {
                    AbstractDevice.RelayChannel relayChannel = (AbstractDevice.RelayChannel) groupState.shutdownChannel;
                    // Clears one relay bit; for example, byte 1 and bit 3 turn 0xFF into 0xF7 in
                    // values[1].
                    values[relayChannel.getByteIndex()] &= ~(1 << relayChannel.getBitIndex());
                    if (relayChannel.getByteIndex() > lastUsedIndex) {
                        lastUsedIndex = relayChannel.getByteIndex();
                    }
                    hasModuleToShutdown = true;
                } else {
                    Logger2.warn(getTaskName(), "do not support shut down " + groupState.shutdownChannel);
                }
            }
        }

        if (hasModuleToShutdown) {
            SetChannelValueTask task = new SetChannelValueTask();
            // Only bytes 0 through lastUsedIndex are sent, starting at channel 0; for example,
            // relays in bytes 0 and 2 give a three-byte write.
            task.setData(0, Arrays.copyOf(values, lastUsedIndex + 1));

            executeTask(task, 5);
        } else {
            // Nothing to shut down, so state 5 is skipped and the final read starts directly.
            readAllChannels();
        }
    }

    private void readAllChannels() {
        ChannelValueTask channelValueTask = new ChannelValueTask();
        // For example, a groupIndex of 8 reads channels 0 to 7.
        channelValueTask.setRange(0, groupIndex - 1);
        executeTask(channelValueTask, 6);
    }

    @Override
    public void onError(final int errorCode) {
        listener.onError(errorCode);
    }

    /**
     * Must be called before start; groups is kept by reference and is read in each phase.
     */
    public void setGroups(final List<AbstractDevice.AbstractGroup.GroupState> groups, final int groupIndex) {
        this.groups = groups;
        this.groupIndex = groupIndex;
    }

    public SparseArray<byte[]> getReadValues() {
        return readValues;
    }

    public SparseArray<byte[]> getSavedValues() {
        return savedValues;
    }

    public ChannelValueCharacteristic getSaveResult() {
        return saveResult;
    }
}
