/*
 * Writes the security service's security characteristic with the security level on or off, as
 * given to the constructor or setSecurityLevel. A failed write is reported as 100122.
 */
package com.zalrirel.android.a.a.b.password;

import com.zalrirel.android.a.a.b.task.WriteCharacteristicTask;
import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.ble.core.gatt.service.security.GattUuids;
import com.zalrirel.android.ble.core.gatt.service.security.SecurityRequest;

/**
 * to set|reset security level(on|off)
 */
public class SetSecurityLevelTask extends WriteCharacteristicTask {

    private boolean securityLevel;

    public SetSecurityLevelTask(boolean securityLevel) {
        setSecurityLevel(securityLevel);
    }

    /**
     * Takes effect only if called before createRequest, which reads the field when building the
     * write.
     */
    public void setSecurityLevel(boolean securityLevel) {
        this.securityLevel = securityLevel;
    }

    @Override
    protected GattRequest createRequest() {
        // The fetched characteristic object is modified in place and returned as the write
        // payload.
        SecurityRequest request = (SecurityRequest) bleHelper.getTaskController()
                .getService(GattUuids.SECURITY_SERVICE)
                .getCharacteristic(SecurityRequest.SECURITY_CHARACTERISTIC);

        request.setSecurityLevel(securityLevel);

        return request;
    }

    @Override
    protected String getTaskName() {
        return "SetSecurityLevelTask";
    }

    @Override
    protected int getFailCode() {
        return 100122;
    }
}
