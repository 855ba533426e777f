/*
 * Writes a preset name for a given index to the device's preset-name characteristic. The
 * constructor stores the index and name through setChannel. When the request is built,
 * createRequest encodes them into the characteristic fetched from the device service.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.a.a.b.task.WriteCharacteristicTask;
import com.zalrirel.android.ble.characteristic.DeviceService;
import com.zalrirel.android.ble.characteristic.PresetNameCharacteristic;

public class WritePresetNameTask extends WriteCharacteristicTask {

    private int channelIndex;
    private String presetName;

    public WritePresetNameTask(int channelIndex, String presetName) {
        setChannel(channelIndex, presetName);
    }

    public void setChannel(int channelIndex, String presetName) {
        this.channelIndex = channelIndex;
        this.presetName = presetName;
    }

    @Override
    protected GattRequest createRequest() {
        PresetNameCharacteristic c = (PresetNameCharacteristic) bleHelper.getTaskController()
                .getService(DeviceService.serviceUuid).getCharacteristic(PresetNameCharacteristic.uuid);
        // The index is narrowed to a short, so values above 32767 wrap; for example, 40000 becomes
        // -25536.
        c.encodePresetName((short) channelIndex, presetName);
        return c;
    }

    @Override
    protected String getTaskName() {
        return "WritePresetNameTask";
    }

    @Override
    protected int getFailCode() {
        return 100215;
    }

    public PresetNameCharacteristic getResponse() {
        return (PresetNameCharacteristic) response;
    }

}
