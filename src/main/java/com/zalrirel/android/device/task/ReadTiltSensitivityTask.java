/*
 * Reads the tilt sensitivity characteristic of the heater service. getSensitivity casts the
 * inherited result, so it returns null while result is null and throws ClassCastException if
 * another type is stored there.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.a.a.b.task.ReadCharacteristicTask;
import com.zalrirel.android.heater.characteristic.HeaterService;
import com.zalrirel.android.heater.characteristic.TiltSensitivityCharacteristic;

/**
 * Reads the tilt sensitivity.
 */
public class ReadTiltSensitivityTask extends ReadCharacteristicTask {

    public ReadTiltSensitivityTask() {
        super(HeaterService.SERVICE_UUID, TiltSensitivityCharacteristic.CHARACTERISTIC_UUID, 100702);
    }

    public TiltSensitivityCharacteristic getSensitivity() {
        return (TiltSensitivityCharacteristic) result;
    }

    @Override
    protected String getTaskName() {
        return "ReadTiltSensitivityTask";
    }
}
