/*
 * Points the inherited PasswordValue handling at the heater's 8d06 characteristic, which
 * HeaterService registers, and getUuid returns that constant.
 */
package com.zalrirel.android.heater.characteristic;

import com.zalrirel.android.ble.data.PasswordValue;

import java.util.UUID;

/**
 * Admin password of the heater.
 */
public class PasswordCharacteristic extends PasswordValue {

    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00008d06-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }
}
