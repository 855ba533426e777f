package com.zalrirel.android.lock.engine.ble.profile.device;

import com.zalrirel.android.ble.data.IntValue;

import java.util.UUID;

/**
 * Password state flags (one byte): bit 0 a password is set, bit 1 the admin password was
 * verified, bit 2 the super password was verified, bit 7 the last password write failed.
 */
public class PasswordStateCharacteristic extends IntValue {
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00008c04-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    public boolean isValid() {
        // Each flag masks one bit: for 0x83, isValid, isAdminVerified and hasError are true and
        // isSuperVerified is false.
        return (value & 0x01) > 0;
    }

    public boolean isAdminVerified() {
        return (value & 0x02) > 0;
    }

    public boolean isSuperVerified() {
        return (value & 0x04) > 0;
    }

    public boolean hasError() {
        return (value & 0x80) > 0;
    }
}
