package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.a.a.b.task.EnableNotifyTask;
import com.zalrirel.android.ble.characteristic.DeviceService;
import com.zalrirel.android.ble.characteristic.NotificationCharacteristic;

/**
 * Enables notifications of 8e0a, through which the device answers every request of the message
 * tasks.
 */
public class EnableNotificationTask extends EnableNotifyTask {

    /**
     * Must run before the message tasks send requests, since the device answers all of them only
     * through 8e0a notifications.
     */
    public EnableNotificationTask() {
        super(DeviceService.serviceUuid, NotificationCharacteristic.uuid, false, true, 100220);
    }

    @Override
    protected String getTaskName() {
        return "EnableNotificationTask";
    }
}
