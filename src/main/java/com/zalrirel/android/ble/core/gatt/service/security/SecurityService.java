/*
 * Declares the security service by UUID, with its single modelled characteristic.
 */
package com.zalrirel.android.ble.core.gatt.service.security;

import com.zalrirel.android.ble.data.ServiceRequirement;

import java.util.UUID;

/**
 * The security service; holds the {@link SecurityRequest} state word.
 */
public class SecurityService extends ServiceRequirement {

    public SecurityService() {
        // Maps the security characteristic UUID to SecurityRequest in the inherited
        // characteristicClasses table.
        characteristicClasses.put(SecurityRequest.SECURITY_CHARACTERISTIC, SecurityRequest.class);
    }

    @Override
    public UUID getUuid() {
        return GattUuids.SECURITY_SERVICE;
    }
}
