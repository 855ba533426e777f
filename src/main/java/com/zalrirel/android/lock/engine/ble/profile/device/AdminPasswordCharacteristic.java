package com.zalrirel.android.lock.engine.ble.profile.device;

import com.zalrirel.android.ble.data.PasswordValue;

import java.util.UUID;

/**
 * Admin password. A one-byte read tells whether an admin password exists.
 */
public class AdminPasswordCharacteristic extends PasswordValue {
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00008c01-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    /**
     * True when the device holds an admin password.
     */
    public boolean isValid() {
        // Gives the same answer as isEnabled; only the name is specific to admin passwords.
        return isEnabled();
    }
}
