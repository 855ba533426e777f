/*
 * Names the 8c00 device service and registers four characteristic classes under their UUIDs in the
 * inherited characteristicClasses map.
 */
package com.zalrirel.android.lock.engine.ble.profile.device;

import com.zalrirel.android.ble.data.ServiceRequirement;

import java.util.UUID;

/**
 * The device service of a password-protected device: passwords, password state and name.
 */
public class DeviceService extends ServiceRequirement {

    public static final UUID SERVICE_UUID = UUID.fromString("00008c00-a37d-e411-bedb-50ed7800a5a5");

    /**
     * These names resolve to this package's classes, so the name and super password entries are
     * the 8c03 and 8c02 versions, not the heater's 8d04 and 8d05.
     */
    public DeviceService() {
        characteristicClasses.put(AdminPasswordCharacteristic.CHARACTERISTIC_UUID, AdminPasswordCharacteristic.class);
        characteristicClasses.put(SuperPasswordCharacteristic.CHARACTERISTIC_UUID, SuperPasswordCharacteristic.class);
        characteristicClasses.put(NameCharacteristic.CHARACTERISTIC_UUID, NameCharacteristic.class);
        characteristicClasses.put(PasswordStateCharacteristic.CHARACTERISTIC_UUID, PasswordStateCharacteristic.class);
    }

    @Override
    public UUID getUuid() {
        return SERVICE_UUID;
    }
}
