/*
 * Writes a password to the super password characteristic of the device service, either as a check
 * (VERIFY) or as a new value (CREATE); a failed write reports 100104.
 */
package com.zalrirel.android.a.a.b.password;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.lock.engine.ble.profile.device.DeviceService;
import com.zalrirel.android.lock.engine.ble.profile.device.SuperPasswordCharacteristic;

public class WriteSuperPasswordTask extends WritePasswordTask {

    public WriteSuperPasswordTask(Action action, String password) {
        super(action, password);

    }

    @Override
    protected GattRequest createRequest() {
        // The characteristic object is fetched from the device service by UUID and cast. An action
        // other than VERIFY or CREATE returns it with no password set.
        SuperPasswordCharacteristic request = (SuperPasswordCharacteristic)bleHelper.getTaskController().getService(DeviceService.SERVICE_UUID).getCharacteristic(SuperPasswordCharacteristic.CHARACTERISTIC_UUID);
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
        return "WriteSuperPasswordTask";
    }

    @Override
    protected int getFailCode() {
        // The error code reported to the listener when the write fails.
        return 100104;
    }

}
