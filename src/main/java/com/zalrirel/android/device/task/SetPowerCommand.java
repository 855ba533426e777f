/*
 * Only reads the heater power characteristic and writes no value. getResult casts the inherited
 * result to PowerCharacteristic, whose getPower then gives the level.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.a.a.b.task.ReadCharacteristicTask;
import com.zalrirel.android.heater.characteristic.HeaterService;
import com.zalrirel.android.heater.characteristic.PowerCharacteristic;

/**
 * Reads the power.
 */
public class SetPowerCommand extends ReadCharacteristicTask {

    public SetPowerCommand() {
        super(HeaterService.SERVICE_UUID, PowerCharacteristic.POWER_UUID, 100701);
    }

    public PowerCharacteristic getResult() {
        return (PowerCharacteristic) result;
    }

    @Override
    protected String getTaskName() {
        return "SetPowerCommand";
    }
}
