/*
 * Writes a password to the super-password characteristic of the heater service, either to verify
 * it or to create it depending on the action passed in. Failures are reported with code 100104.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.a.a.b.password.WritePasswordTask;
import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.heater.characteristic.HeaterService;
import com.zalrirel.android.heater.characteristic.SuperPasswordCharacteristic;

public class WriteSuperPasswordTask extends WritePasswordTask {
    public WriteSuperPasswordTask(Action action, String password) {
        super(action, password);
    }

    @Override
    protected String getTaskName() {
        return "WriteSuperPasswordTask";
    }

    @Override
    protected int getFailCode() {
        return 100104;
    }

    @Override
    protected GattRequest createRequest() {
        SuperPasswordCharacteristic c = (SuperPasswordCharacteristic) bleHelper.getTaskController().getService(HeaterService.SERVICE_UUID)
                .getCharacteristic(SuperPasswordCharacteristic.SUPER_PASSWORD_UUID);
        // For an action matching neither case, the characteristic is returned without a password
        // being set by this call.
        switch (action) {
            case VERIFY:
                c.setVerifyPassword(password);
                break;

            case CREATE:
                c.setNewPassword(password);
                break;
        }
        return c;
    }
}
