/*
 * Describes the heater's GATT service: its UUID, plus the class for each of the eight
 * characteristic UUIDs it registers in the inherited characteristicClasses map. Names resolve
 * within this package, so NameCharacteristic and SuperPasswordCharacteristic here are the heater
 * classes, not the lock package's.
 */
package com.zalrirel.android.heater.characteristic;

import com.zalrirel.android.ble.data.ServiceRequirement;

import java.util.UUID;

/**
 * GATT service of the heater; the app tells this heater kind apart by this advertised service
 * UUID.
 */
public class HeaterService extends ServiceRequirement {

    public static final UUID SERVICE_UUID = UUID.fromString("00008d00-a37d-e411-bedb-50ed7800a5a5");

    /**
     * A characteristic with no entry here gets no class from this map. The config characteristic
     * is registered by ConfigService, which reuses this service UUID in its own map.
     */
    public HeaterService() {
        characteristicClasses.put(HeaterSettingsCharacteristic.CHARACTERISTIC_UUID, HeaterSettingsCharacteristic.class);
        characteristicClasses.put(PowerCharacteristic.POWER_UUID, PowerCharacteristic.class);
        characteristicClasses.put(HeaterTimerCharacteristic.CHARACTERISTIC_UUID, HeaterTimerCharacteristic.class);
        characteristicClasses.put(NameCharacteristic.CHARACTERISTIC_UUID, NameCharacteristic.class);
        characteristicClasses.put(SuperPasswordCharacteristic.SUPER_PASSWORD_UUID, SuperPasswordCharacteristic.class);
        characteristicClasses.put(PasswordCharacteristic.CHARACTERISTIC_UUID, PasswordCharacteristic.class);
        characteristicClasses.put(TiltSensitivityCharacteristic.CHARACTERISTIC_UUID, TiltSensitivityCharacteristic.class);
        characteristicClasses.put(SwingCharacteristic.CHARACTERISTIC_UUID, SwingCharacteristic.class);
    }

    @Override
    public UUID getUuid() {
        return SERVICE_UUID;
    }
}
