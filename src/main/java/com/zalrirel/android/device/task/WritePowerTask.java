/*
 * Writes a power level to the device by looking up the power characteristic in the heater service,
 * storing the level on it and handing it back as the request to write. Failures are reported with
 * code 100704.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.a.a.b.task.WriteCharacteristicTask;
import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.heater.characteristic.HeaterService;
import com.zalrirel.android.heater.characteristic.PowerCharacteristic;

public class WritePowerTask extends WriteCharacteristicTask {
    private final int power;

    public WritePowerTask(int power) {
        this.power = power;
    }

    @Override
    protected GattRequest createRequest() {
        // The cast assumes that the entry found under POWER_UUID in that service is a
        // PowerCharacteristic.
        PowerCharacteristic c = (PowerCharacteristic) bleHelper.getTaskController().getService(HeaterService.SERVICE_UUID)
                .getCharacteristic(PowerCharacteristic.POWER_UUID);
        c.setPower(power);
        return c;
    }

    @Override
    protected String getTaskName() {
        return "WritePowerTask";
    }

    @Override
    protected int getFailCode() {
        return 100704;
    }

    /**
     * This returns the base class's response field cast to PowerCharacteristic.
     */
    public PowerCharacteristic getRequest() {
        return (PowerCharacteristic) response;
    }
}
