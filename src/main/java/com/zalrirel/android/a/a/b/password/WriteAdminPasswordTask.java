/*
 * Writes a password to the admin password characteristic of the device service, either as a check
 * (VERIFY) or as a new value (CREATE); a failed write reports 100103.
 */
package com.zalrirel.android.a.a.b.password;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.lock.engine.ble.profile.device.AdminPasswordCharacteristic;
import com.zalrirel.android.lock.engine.ble.profile.device.DeviceService;

public class WriteAdminPasswordTask extends WritePasswordTask {

    public WriteAdminPasswordTask(Action action, String password) {
        super(action, password);

    }

    @Override
    protected GattRequest createRequest() {
        // The characteristic object is fetched from the task controller's device service by UUID
        // and cast. An action other than VERIFY or CREATE returns it with no password set.
        AdminPasswordCharacteristic request =
            (AdminPasswordCharacteristic)bleHelper.getTaskController()
                    .getService(DeviceService.SERVICE_UUID).getCharacteristic(AdminPasswordCharacteristic.CHARACTERISTIC_UUID);
        switch (action) {
            case VERIFY:
                request.setVerifyPassword(password);
                break;
            case CREATE:
                request.setNewPassword(password);
                break;
            default:
                break;
        }
        return request;
    }

    @Override
    protected String getTaskName() {
        return "WriteAdminPasswordTask";
    }

    @Override
    protected int getFailCode() {
        // The error code reported to the listener when the write fails.
        return 100103;
    }

}
