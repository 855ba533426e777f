/*
 * Sets up ReadCharacteristicTask for the security characteristic of the security service.
 * FinalizeSetupTask reuses this class and changes only its task name.
 */
package com.zalrirel.android.a.a.b.password;

import com.zalrirel.android.a.a.b.task.ReadCharacteristicTask;
import com.zalrirel.android.ble.core.gatt.service.security.GattUuids;
import com.zalrirel.android.ble.core.gatt.service.security.SecurityRequest;

/**
 * Reads the security state (busy, ready, valid, engineer mode, security level).
 */
public class ReadStateTask extends ReadCharacteristicTask {

    public ReadStateTask() {
        super(GattUuids.SECURITY_SERVICE, SecurityRequest.SECURITY_CHARACTERISTIC, 100100);
    }

    @Override
    protected String getTaskName() {
        return "ReadStateTask";
    }

    public SecurityRequest getRequest() {
        // Returns the SecurityRequest model, whose flag getters decode the word that was read; a
        // null result gives null.
        return (SecurityRequest)result;
    }
}
