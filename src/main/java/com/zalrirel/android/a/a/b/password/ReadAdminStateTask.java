/*
 * Points ReadCharacteristicTask at the admin password characteristic of the lock's device service.
 * Callers get the read model back, cast to its type, through getRequest.
 */
package com.zalrirel.android.a.a.b.password;

import com.zalrirel.android.a.a.b.task.ReadCharacteristicTask;
import com.zalrirel.android.lock.engine.ble.profile.device.AdminPasswordCharacteristic;
import com.zalrirel.android.lock.engine.ble.profile.device.DeviceService;

/**
 * Reads the admin password characteristic, which tells whether a password has been created.
 */
public class ReadAdminStateTask extends ReadCharacteristicTask {

    public ReadAdminStateTask() {
        super(DeviceService.SERVICE_UUID, AdminPasswordCharacteristic.CHARACTERISTIC_UUID, 100102);
    }

    @Override
    protected String getTaskName() {
        return "ReadAdminStateTask";
    }

    public AdminPasswordCharacteristic getRequest() {
        // A null result casts to null, and a result of any other model type throws
        // ClassCastException.
        return (AdminPasswordCharacteristic)result;
    }
}
