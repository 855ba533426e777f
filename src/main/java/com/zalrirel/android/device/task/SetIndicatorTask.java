/*
 * Writes the heater settings characteristic to switch the indicator on or off, chosen at
 * construction. Because setFlags sets the indicator and tilt flags together, the Heater's current
 * tilt state is carried over. A failed write reports 100707.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.a.a.b.task.WriteCharacteristicTask;
import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.heater.Heater;
import com.zalrirel.android.heater.characteristic.HeaterService;
import com.zalrirel.android.heater.characteristic.HeaterSettingsCharacteristic;

public class SetIndicatorTask extends WriteCharacteristicTask {

    private boolean indicatorOn;

    public SetIndicatorTask(boolean on) {
        setIndicatorOn(on);
    }

    private void setIndicatorOn(boolean indicatorOn) {
        this.indicatorOn = indicatorOn;
    }

    public HeaterSettingsCharacteristic getRequest() {
        return (HeaterSettingsCharacteristic) response;
    }

    @Override
    protected GattRequest createRequest() {
        HeaterSettingsCharacteristic settings = (HeaterSettingsCharacteristic) bleHelper.getTaskController()
                .getService(HeaterService.SERVICE_UUID)
                .getCharacteristic(HeaterSettingsCharacteristic.CHARACTERISTIC_UUID);
        Heater heater = (Heater) bleHelper;
        // setFlags writes every other bit as zero, so passing isTilted keeps this write from
        // clearing the tilt flag.
        settings.setFlags(indicatorOn, heater.isTilted());
        return settings;
    }

    @Override
    protected String getTaskName() {
        return "SetIndicatorTask";
    }

    @Override
    protected int getFailCode() {
        return 100707;
    }
}
