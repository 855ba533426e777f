/*
 * Writes the swing characteristic with a one-byte on or off value chosen at construction. The
 * request reuses the characteristic object held by the heater service, and a failed write reports
 * 100709. getRequest casts the response held by the base task to SwingCharacteristic.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.a.a.b.task.WriteCharacteristicTask;
import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.heater.characteristic.HeaterService;
import com.zalrirel.android.heater.characteristic.SwingCharacteristic;

public class SetSwingTask extends WriteCharacteristicTask {

    private final boolean swingOn;

    public SetSwingTask(boolean on) {
        swingOn = on;
    }

    public SwingCharacteristic getRequest() {
        return (SwingCharacteristic) response;
    }

    @Override
    protected GattRequest createRequest() {
        SwingCharacteristic swing = (SwingCharacteristic) bleHelper.getTaskController()
                .getService(HeaterService.SERVICE_UUID)
                .getCharacteristic(SwingCharacteristic.CHARACTERISTIC_UUID);
        swing.setSwing(swingOn);
        return swing;
    }

    @Override
    protected String getTaskName() {
        return "SetSwingTask";
    }

    @Override
    protected int getFailCode() {
        return 100709;
    }
}
