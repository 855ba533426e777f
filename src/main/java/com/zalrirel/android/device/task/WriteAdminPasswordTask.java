package com.zalrirel.android.device.task;

import com.zalrirel.android.device.ble.command.security.password.PasswordWriteTask;
import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.device.product.heater.characteristic.HeaterService;
import com.zalrirel.android.device.product.heater.characteristic.PasswordCharacteristic;

public class WriteAdminPasswordTask extends PasswordWriteTask {
    
    public WriteAdminPasswordTask(Operation operation, String password) {
        super(operation, password);
    }

    @Override
    protected GattRequest createRequest() {
        PasswordCharacteristic password = (PasswordCharacteristic) bleHelper.getTaskController()
                .findService(HeaterService.SERVICE_UUID)
                .findCharacteristic(PasswordCharacteristic.SERVICE_UUID);
        // Only VERIFY and CREATE change the payload; any other operation writes the characteristic
        // unchanged.
        switch(operation) {
            case VERIFY:
                password.setVerifyPassword(this.password);
                break;
                
            case CREATE:
                password.setCreatePassword(this.password);
                break;
        }
        return password;
    }

    @Override
    protected String getTaskName() {
        return "WriteAdminPasswordTask";
    }

	@Override
	protected int getErrorCode() {
		return 100103;
	}
}
