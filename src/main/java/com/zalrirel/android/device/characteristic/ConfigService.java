package com.zalrirel.android.device.characteristic;

import com.zalrirel.android.ble.data.ServiceRequirement;
import com.zalrirel.android.heater.characteristic.HeaterService;

import java.util.UUID;

/**
 * The service that holds the config characteristic 8d11; it is the heater service 8d00 of the
 * same family.
 */
public class ConfigService extends ServiceRequirement {

    /**
     * An alias of HeaterService.SERVICE_UUID, so changing the heater UUID moves this service too.
     */
    public static final UUID SERVICE_UUID = HeaterService.SERVICE_UUID;

    public ConfigService() {
        // Only the config characteristic is mapped here; the heater characteristics stay in
        // HeaterService.
        characteristicClasses.put(ConfigCharacteristic.uuid, ConfigCharacteristic.class);
    }

    @Override
    public UUID getUuid() {
        return SERVICE_UUID;
    }
}
