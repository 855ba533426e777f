/*
 * Holds a device name that is written as bytes and decoded back to text.
 */
package com.zalrirel.android.lock.engine.ble.profile.device;

import com.zalrirel.android.ble.data.GattRequest;

import java.util.UUID;

/**
 * Device name as text bytes.
 */
public class NameCharacteristic extends GattRequest {
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00008c03-a37d-e411-bedb-50ed7800a5a5");

    private String stringValue;

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    /**
     * Fills only value, so stringValue changes only when decode runs. A null name throws
     * NullPointerException.
     */
    public void setName(String name) {
        value = name.getBytes();
    }

    /**
     * Both directions use the platform default charset. A null value leaves stringValue as it was.
     */
    @Override
    protected void decode() {
        if (value != null) {
            stringValue = new String(value);
        }
    }

    public String getStringValue() {
        return stringValue;
    }
}
