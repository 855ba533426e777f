package com.zalrirel.android.ble.core.gatt.service.security;

import com.zalrirel.android.ble.data.IntValue;

import java.util.UUID;

/**
 * Security state, a uint16 flag word sent low byte first. Read bits: 4 busy, 6 valid (the
 * security feature is set up), 7 ready, 12 engineer mode, 14 security level. A write carries
 * only bits 12 and 14.
 */
public class SecurityRequest extends IntValue {
    public static final UUID SECURITY_CHARACTERISTIC = UUID.fromString("00008f01-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return SECURITY_CHARACTERISTIC;
    }

    public boolean isBusy() {
        // The masks are positive, so value & mask is never negative and > 0 tests the bit.
        return (value & 0x0010) > 0;
    }

    public boolean isValid() {
        return (value & 0x0040) > 0;
    }

    public boolean isReady() {
        return (value & 0x0080) > 0;
    }

    public boolean isEngineerMode() {
        return (value & 0x1000) > 0;
    }

    public boolean isSecurityLevelEnabled() {
        return (value & 0x4000) > 0;
    }

    public void disableEngineerMode() {
        // Keeps the current security level. Busy, valid and ready are never written back.
        encode(false, isSecurityLevelEnabled());
    }

    public void setSecurityLevel(boolean enabled) {
        encode(isEngineerMode(), enabled);
    }

    private void encode(boolean engineerMode, boolean securityLevel) {
        // Example: engineer mode off and security level on give 0x4000, sent as bytes 0x00, 0x40.
        int flags = (engineerMode ? 0x1000 : 0) | (securityLevel ? 0x4000 : 0);
        byte[] data = new byte[2];
        data[0] = (byte) (flags & 0xff);
        data[1] = (byte) ((flags >> 8) & 0xff);
        setData(data);
    }
}
