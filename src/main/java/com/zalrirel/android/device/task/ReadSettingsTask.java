/*
 * Reads the heater settings characteristic from the heater service and returns the decoded value
 * typed as HeaterSettingsCharacteristic.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.a.a.b.task.ReadCharacteristicTask;
import com.zalrirel.android.heater.characteristic.HeaterService;
import com.zalrirel.android.heater.characteristic.HeaterSettingsCharacteristic;

/**
 * Reads the heater's settings word.
 */
public class ReadSettingsTask extends ReadCharacteristicTask {

    /**
     * SetTiltCommand reads this same characteristic but passes a different numeric code to the
     * superclass.
     */
    public ReadSettingsTask() {
        super(HeaterService.SERVICE_UUID, HeaterSettingsCharacteristic.CHARACTERISTIC_UUID, 100100);
    }

    public HeaterSettingsCharacteristic getSettings() {
        return (HeaterSettingsCharacteristic) result;
    }

    @Override
    protected String getTaskName() {
        return "ReadSettingsTask";
    }
}
