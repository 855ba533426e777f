/*
 * Points PasswordValue handling at the 8c02 characteristic of the lock-side DeviceService, which
 * registers it next to the admin password.
 */
package com.zalrirel.android.lock.engine.ble.profile.device;

import com.zalrirel.android.ble.data.PasswordValue;

import java.util.UUID;

/**
 * Super password.
 */
public class SuperPasswordCharacteristic extends PasswordValue {
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00008c02-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }
}
