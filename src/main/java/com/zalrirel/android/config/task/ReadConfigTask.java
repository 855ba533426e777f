/*
 * Reads the config characteristic from the service UUID that ConfigService names, which is the
 * heater service UUID, and returns the decoded read typed as ConfigCharacteristic.
 */
package com.zalrirel.android.config.task;

import com.zalrirel.android.a.a.b.task.ReadCharacteristicTask;
import com.zalrirel.android.device.characteristic.ConfigCharacteristic;
import com.zalrirel.android.device.characteristic.ConfigService;

/**
 * Reads the config characteristic.
 */
public class ReadConfigTask extends ReadCharacteristicTask {

    public ReadConfigTask() {
        super(ConfigService.SERVICE_UUID, ConfigCharacteristic.uuid, 100600);
    }

    /**
     * Casts the inherited result, so a null result passes through as null.
     */
    public ConfigCharacteristic getConfig() {
        return (ConfigCharacteristic) result;
    }

    @Override
    protected String getTaskName() {
        return "ReadConfigTask";
    }
}
