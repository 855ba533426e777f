/*
 * Points PasswordValue handling at the heater's 8d05 characteristic. The lock package has its own
 * super password class at 8c02.
 */
package com.zalrirel.android.heater.characteristic;

import com.zalrirel.android.ble.data.PasswordValue;

import java.util.UUID;

/**
 * Super password of the heater.
 */
public class SuperPasswordCharacteristic extends PasswordValue {

    public static final UUID SUPER_PASSWORD_UUID = UUID.fromString("00008d05-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return SUPER_PASSWORD_UUID;
    }
}
