package com.zalrirel.android.device.task;

import com.zalrirel.android.a.a.b.task.EnableNotifyTask;
import com.zalrirel.android.heater.characteristic.HeaterService;
import com.zalrirel.android.heater.characteristic.HeaterSettingsCharacteristic;

/**
 * Turns on notifications of the settings word, which tell the tilt changes.
 */
public class SetDelayCommand extends EnableNotifyTask {

    public SetDelayCommand() {
        // Subscribes to the same settings characteristic that ReadSettingsTask and SetTiltCommand
        // read.
        super(HeaterService.SERVICE_UUID, HeaterSettingsCharacteristic.CHARACTERISTIC_UUID, false, true, 100711);
    }

    @Override
    protected String getTaskName() {
        return "SetDelayCommand";
    }
}
