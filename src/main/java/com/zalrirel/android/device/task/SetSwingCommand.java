/*
 * Reads the swing characteristic of the heater service through ReadCharacteristicTask, and no
 * value is written.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.a.a.b.task.ReadCharacteristicTask;
import com.zalrirel.android.heater.characteristic.HeaterService;
import com.zalrirel.android.heater.characteristic.SwingCharacteristic;

/**
 * Reads the swing state.
 */
public class SetSwingCommand extends ReadCharacteristicTask {

    public SetSwingCommand() {
        super(HeaterService.SERVICE_UUID, SwingCharacteristic.CHARACTERISTIC_UUID, 100708);
    }

    /**
     * Casts the inherited result, so a null result is returned as null.
     */
    public SwingCharacteristic getResult() {
        return (SwingCharacteristic) result;
    }

    @Override
    protected String getTaskName() {
        return "SetSwingCommand";
    }
}
