/*
 * Writes a tilt sensitivity value by looking up the tilt sensitivity characteristic in the heater
 * service, storing the value on it and returning it as the request to write. Failures are reported
 * with code 100706.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.a.a.b.task.WriteCharacteristicTask;
import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.heater.characteristic.HeaterService;
import com.zalrirel.android.heater.characteristic.TiltSensitivityCharacteristic;

public class WriteTiltSensitivityTask extends WriteCharacteristicTask {
    private final int sensitivity;

    /**
     * The value is kept as given, and the task does no range check.
     */
    public WriteTiltSensitivityTask(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    @Override
    protected GattRequest createRequest() {
        // The characteristic is looked up by TiltSensitivityCharacteristic.CHARACTERISTIC_UUID within the
        // heater service, and the cast assumes that entry is a TiltSensitivityCharacteristic.
        TiltSensitivityCharacteristic c = (TiltSensitivityCharacteristic) bleHelper.getTaskController().getService(HeaterService.SERVICE_UUID)
                .getCharacteristic(TiltSensitivityCharacteristic.CHARACTERISTIC_UUID);
        // Any conversion of the number happens inside the characteristic, since this task passes
        // the value straight through.
        c.setTiltSensitivity(sensitivity);
        return c;
    }

    @Override
    protected String getTaskName() {
        return "WriteTiltSensitivityTask";
    }

    @Override
    protected int getFailCode() {
        return 100706;
    }

    /**
     * This returns the base class's response field cast to TiltSensitivityCharacteristic.
     */
    public TiltSensitivityCharacteristic getRequest() {
        return (TiltSensitivityCharacteristic) response;
    }
}
