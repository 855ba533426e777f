/*
 * Writes the heater settings characteristic with the tilt flag cleared, while keeping the
 * indicator flag the Heater currently reports. The request is built on the settings characteristic
 * object held by the task controller's heater service, and a failed write reports 100710.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.a.a.b.task.WriteCharacteristicTask;
import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.heater.Heater;
import com.zalrirel.android.heater.characteristic.HeaterService;
import com.zalrirel.android.heater.characteristic.HeaterSettingsCharacteristic;

public class ResetTiltTask extends WriteCharacteristicTask {

    public HeaterSettingsCharacteristic getRequest() {
        return (HeaterSettingsCharacteristic) response;
    }

    @Override
    protected GattRequest createRequest() {
        HeaterSettingsCharacteristic tilt = (HeaterSettingsCharacteristic) bleHelper.getTaskController()
                .getService(HeaterService.SERVICE_UUID)
                .getCharacteristic(HeaterSettingsCharacteristic.CHARACTERISTIC_UUID);
        // bleHelper must be a Heater here, or the cast throws ClassCastException.
        Heater heater = (Heater) bleHelper;
        tilt.setFlags(heater.isIndicatorOn(), false);
        return tilt;
    }

    @Override
    protected String getTaskName() {
        return "ResetTiltTask";
    }

    @Override
    protected int getFailCode() {
        return 100710;
    }
}
