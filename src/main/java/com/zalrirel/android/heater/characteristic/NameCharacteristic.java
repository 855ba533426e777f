package com.zalrirel.android.heater.characteristic;

import com.zalrirel.android.ble.data.GattRequest;

import java.util.UUID;

/**
 * Device name, the text bytes of the name.
 */
public class NameCharacteristic extends GattRequest {

    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00008d04-a37d-e411-bedb-50ed7800a5a5");

    private String name;

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    /**
     * A null name throws NullPointerException; no length check is made here.
     */
    public void setName(String name) {
        // getBytes() uses the platform default charset, as the name length limits count bytes.
        value = name.getBytes();
    }

    @Override
    protected void decode() {
        // Without a value the earlier name stays, null until the first decode.
        if (value != null) {
            name = new String(value);
        }
    }

    public String getName() {
        return name;
    }
}
