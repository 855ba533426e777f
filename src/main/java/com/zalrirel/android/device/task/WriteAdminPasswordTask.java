/*
 * Builds the request for an admin password write. The password characteristic from the heater
 * service receives the stored password, either as a value to verify or as a new password,
 * depending on the action given at construction. A failed write reports 100103, and
 * SetPasswordTask reports any error in its admin write step as 100115.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.a.a.b.password.WritePasswordTask;
import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.heater.characteristic.HeaterService;
import com.zalrirel.android.heater.characteristic.PasswordCharacteristic;

public class WriteAdminPasswordTask extends WritePasswordTask {
    
    public WriteAdminPasswordTask(Action action, String password) {
        super(action, password);
    }

    @Override
    protected GattRequest createRequest() {
        PasswordCharacteristic password = (PasswordCharacteristic) bleHelper.getTaskController()
                .getService(HeaterService.SERVICE_UUID)
                .getCharacteristic(PasswordCharacteristic.CHARACTERISTIC_UUID);
        switch(action) {
            case VERIFY:
                password.setVerifyPassword(this.password);
                break;
                
            case CREATE:
                password.setNewPassword(this.password);
                break;
        }
        return password;
    }

    @Override
    protected String getTaskName() {
        return "WriteAdminPasswordTask";
    }

	@Override
	protected int getFailCode() {
		return 100103;
	}
}
