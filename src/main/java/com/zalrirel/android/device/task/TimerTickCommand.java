/*
 * Performs one read of the heater timer characteristic through ReadCharacteristicTask and returns
 * it typed as HeaterTimerCharacteristic, with nothing here repeating the read or counting down.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.a.a.b.task.ReadCharacteristicTask;
import com.zalrirel.android.heater.characteristic.HeaterService;
import com.zalrirel.android.heater.characteristic.HeaterTimerCharacteristic;

/**
 * Reads the countdown timer, in minutes.
 */
public class TimerTickCommand extends ReadCharacteristicTask {

    public TimerTickCommand() {
        super(HeaterService.SERVICE_UUID, HeaterTimerCharacteristic.CHARACTERISTIC_UUID, 100703);
    }

    /**
     * Casts the inherited result, so a null result comes back as null.
     */
    public HeaterTimerCharacteristic getResult() {
        return (HeaterTimerCharacteristic) result;
    }

    @Override
    protected String getTaskName() {
        return "TimerTickCommand";
    }
}
