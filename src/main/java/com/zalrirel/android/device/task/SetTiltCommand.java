/*
 * Reads the whole heater settings characteristic, the same one ReadSettingsTask reads, under its
 * own numeric code. The tilt state must be taken from the returned HeaterSettingsCharacteristic.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.a.a.b.task.ReadCharacteristicTask;
import com.zalrirel.android.heater.characteristic.HeaterService;
import com.zalrirel.android.heater.characteristic.HeaterSettingsCharacteristic;

/**
 * Reads the tilt state, bit 12 of the settings word.
 */
public class SetTiltCommand extends ReadCharacteristicTask {

    public SetTiltCommand() {
        super(HeaterService.SERVICE_UUID, HeaterSettingsCharacteristic.CHARACTERISTIC_UUID, 100700);
    }

    public HeaterSettingsCharacteristic getResult() {
        return (HeaterSettingsCharacteristic) result;
    }

    @Override
    protected String getTaskName() {
        return "SetTiltCommand";
    }
}
