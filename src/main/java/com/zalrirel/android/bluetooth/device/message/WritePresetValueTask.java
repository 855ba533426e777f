/*
 * Sends one of three preset commands through the device's preset-value characteristic. The
 * constructor that takes an index and bytes always means SET, while the other takes SAVE, APPLY or
 * SET with a single value. createRequest encodes according to the action into the characteristic
 * taken from the device service.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.a.a.b.task.WriteCharacteristicTask;
import com.zalrirel.android.ble.characteristic.DeviceService;
import com.zalrirel.android.ble.characteristic.PresetValueCharacteristic;

public class WritePresetValueTask extends WriteCharacteristicTask {

    private byte[] data;
    private PresetValueAction action;
    private int value;

    public enum PresetValueAction {
        SAVE,
        APPLY,
        SET,
    }

    public WritePresetValueTask(int index, byte[] data) {
        setValueData(index, data);
    }

    public WritePresetValueTask(PresetValueAction action, int value) {
        setAction(action, value);
    }

    /**
     * Here value is the preset index that the data belongs to.
     */
    public void setValueData(int value, byte[] data) {
        this.action = PresetValueAction.SET;
        this.value = value;
        this.data = data;
    }

    public void setAction(PresetValueAction action, int value) {
        this.action = action;
        // data is not touched here, so a SET chosen this way encodes whatever data holds, which is
        // null unless setValueData ran earlier.
        this.value = value;
    }

    @Override
    protected GattRequest createRequest() {
        PresetValueCharacteristic c = (PresetValueCharacteristic) bleHelper.getTaskController()
                .getService(DeviceService.serviceUuid).getCharacteristic(PresetValueCharacteristic.uuid);
        switch (action) {
            case SAVE:
                // Only the low byte is sent, so 300 becomes 44.
                c.encodeCommand((byte)value);
                break;

            case APPLY:
                c.encodeSelect(value);
                break;

            case SET:
                c.encodeValues(value, data);
                break;
        }
        return c;
    }

    @Override
    protected String getTaskName() {
        return "WritePresetValueTask";
    }

    @Override
    protected int getFailCode() {
        return 100204;
    }

    public PresetValueCharacteristic getResponse() {
        return (PresetValueCharacteristic) response;
    }

}
