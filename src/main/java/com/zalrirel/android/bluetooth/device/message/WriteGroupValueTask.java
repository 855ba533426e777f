/*
 * Builds and sends one write to the device's group-value characteristic. The bytes are encoded
 * when the task is configured, using a scratch GroupValueCharacteristic, and createRequest later
 * copies them into the service's characteristic with setData. There are two modes for writing a
 * single value, plus a form that takes a ready byte array.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.a.a.b.task.WriteCharacteristicTask;
import com.zalrirel.android.ble.characteristic.DeviceService;
import com.zalrirel.android.ble.characteristic.GroupValueCharacteristic;

public class WriteGroupValueTask extends WriteCharacteristicTask {

    private byte[] valueBytes;
    private int valueIndex;

    public enum ValueMode {
        PRESET_INDEX,
        VALUE,
    }

    public WriteGroupValueTask(int valueIndex, int value, ValueMode mode) {
        setValueWithMode(valueIndex, value, mode);
    }

    public WriteGroupValueTask(int valueIndex, byte[] valueBytes) {
        setValue(valueIndex, valueBytes);
    }

    private void setValueWithMode(int valueIndex, int value, ValueMode mode) {
        this.valueIndex = valueIndex;
        // Both modes narrow the index and the value to a byte, so 300 is sent as 44; PRESET_INDEX
        // uses encodeSingleValue and VALUE uses encodeStateValue.
        switch (mode) {
            case PRESET_INDEX: {
                GroupValueCharacteristic c = new GroupValueCharacteristic();
                c.encodeSingleValue((byte) valueIndex, (byte)value);
                valueBytes = c.getValue();
            }
            break;

            case VALUE: {
                GroupValueCharacteristic c = new GroupValueCharacteristic();
                c.encodeStateValue((byte) valueIndex, (byte)value);
                valueBytes = c.getValue();
            }
            break;
        }
    }

    public void setValue(int valueIndex, byte[] valueBytes) {
        this.valueIndex = valueIndex;
        // The raw bytes are wrapped with encodeValues, together with the index narrowed to a byte.
        GroupValueCharacteristic c = new GroupValueCharacteristic();
        c.encodeValues((byte)valueIndex, valueBytes);
        this.valueBytes = c.getValue();
    }

    @Override
    protected GattRequest createRequest() {
        GroupValueCharacteristic c = (GroupValueCharacteristic) bleHelper.getTaskController()
                .getService(DeviceService.serviceUuid).getCharacteristic(GroupValueCharacteristic.uuid);
        c.setData(valueBytes);
        return c;
    }

    @Override
    protected String getTaskName() {
        return "WriteGroupValueTask";
    }

    @Override
    protected int getFailCode() {
        return 100209;
    }

    /**
     * The index as it was passed, before narrowing to a byte.
     */
    public int getValueIndex() {
        return valueIndex;
    }

    public GroupValueCharacteristic getResponse() {
        return (GroupValueCharacteristic) response;
    }

}
