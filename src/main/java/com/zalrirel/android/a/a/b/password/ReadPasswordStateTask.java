package com.zalrirel.android.a.a.b.password;

import com.zalrirel.android.a.a.b.task.ReadCharacteristicTask;
import com.zalrirel.android.lock.engine.ble.profile.device.DeviceService;
import com.zalrirel.android.lock.engine.ble.profile.device.PasswordStateCharacteristic;

/**
 * Reads the password state: whether an admin password is set and whether the last written password
 * was accepted.
 */
public class ReadPasswordStateTask extends ReadCharacteristicTask {

    public ReadPasswordStateTask() {
        // Uses the lock engine's device service, the one ReadAdminStateTask also reads from.
        super(DeviceService.SERVICE_UUID, PasswordStateCharacteristic.CHARACTERISTIC_UUID, 100101);
    }

    @Override
    protected String getTaskName() {
        return "ReadPasswordStateTask";
    }

    /**
     * The cast matches the password state characteristic UUID passed to super above.
     */
    public PasswordStateCharacteristic getResult() {
        return (PasswordStateCharacteristic)result;
    }
}
