/*
 * Writes the security service's security characteristic with engineer mode disabled; a failed
 * write is reported as 100121.
 */
package com.zalrirel.android.a.a.b.password;

import com.zalrirel.android.a.a.b.task.WriteCharacteristicTask;
import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.ble.core.gatt.service.security.GattUuids;
import com.zalrirel.android.ble.core.gatt.service.security.SecurityRequest;

public class CloseEngineerModeTask extends WriteCharacteristicTask {
    @Override
    protected GattRequest createRequest() {
        // The request is the characteristic object fetched from the controller, changed in place
        // by disableEngineerMode and then returned as the data to write.
        SecurityRequest request = (SecurityRequest)bleHelper.getTaskController()
                .getService(GattUuids.SECURITY_SERVICE)
                .getCharacteristic(SecurityRequest.SECURITY_CHARACTERISTIC);

        request.disableEngineerMode();

        return request;
    }

    @Override
    protected String getTaskName() {
        return "CloseEngineerModeTask";
    }

    @Override
    protected int getFailCode() {
        return 100121;
    }
}
