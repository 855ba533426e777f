package com.zalrirel.android.config.task;

import com.zalrirel.android.a.a.b.task.WriteCharacteristicTask;
import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.device.characteristic.ConfigCharacteristic;
import com.zalrirel.android.device.characteristic.ConfigService;

/**
 * Writes a raw byte value to the config characteristic; setData must be called before the request
 * is built.
 */
public class WriteConfigTask extends WriteCharacteristicTask {
    private byte[] data;

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    protected GattRequest createRequest() {
        // look up the config characteristic of the config service and fill in the value to write
        ConfigCharacteristic config = (ConfigCharacteristic) bleHelper.getTaskController()
                .getService(ConfigService.SERVICE_UUID).getCharacteristic(ConfigCharacteristic.uuid);
        // The characteristic object is shared with the service lookup, so its value is overwritten
        // in place and the same object is sent.
        config.setValue(data);
        return config;
    }

    @Override
    protected String getTaskName() {
        return "WriteConfigTask";
    }

    @Override
    protected int getFailCode() {
        // Fail code of config writes; the composite tasks above report their own codes
        // instead.
        return 100601;
    }

    public ConfigCharacteristic getConfig() {
        // Null before a response arrives; the cast assumes the response is the config
        // characteristic.
        return (ConfigCharacteristic) response;
    }
}
