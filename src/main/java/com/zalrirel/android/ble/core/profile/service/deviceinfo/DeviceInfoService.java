/*
 * Declares the standard Device Information service and registers one string model class for each
 * of its three revision characteristics. The three subclasses differ only in the UUID they report,
 * and all share one decode.
 */
package com.zalrirel.android.ble.core.profile.service.deviceinfo;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.ble.data.ServiceRequirement;

import java.util.UUID;

/**
 * Standard Device Information service with the hardware, firmware and software revision strings.
 */
public class DeviceInfoService extends ServiceRequirement {
    public static final UUID SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_REVISION_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_REVISION_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    /**
     * Each key here is the same constant that its class returns from getUuid.
     */
    public DeviceInfoService() {
        characteristicClasses.put(HARDWARE_REVISION_UUID, HardwareRevisionCharacteristic.class);
        characteristicClasses.put(FIRMWARE_REVISION_UUID, FirmwareRevisionCharacteristic.class);
        characteristicClasses.put(SOFTWARE_REVISION_UUID, SoftwareRevisionCharacteristic.class);
    }

    @Override
    public UUID getUuid() {
        return SERVICE_UUID;
    }

    /**
     * A revision string; null until read.
     */
    public static abstract class RevisionCharacteristic extends GattRequest {
        private String stringValue;

        @Override
        protected void decode() {
            // new String(byte[]) uses the platform default charset, which is UTF-8 on Android. An
            // empty array gives an empty string, and a null value leaves the field null.
            stringValue = (value != null) ? new String(value) : null;
        }

        /**
         * Returns the text from the last decode.
         */
        public String getStringValue() {
            return stringValue;
        }
    }

    /**
     * Registered under HARDWARE_REVISION_UUID; ReadHardwareRevisionTask casts its result to this
     * type.
     */
    public static class HardwareRevisionCharacteristic extends RevisionCharacteristic {
        @Override
        public UUID getUuid() {
            return HARDWARE_REVISION_UUID;
        }
    }

    public static class FirmwareRevisionCharacteristic extends RevisionCharacteristic {
        @Override
        public UUID getUuid() {
            return FIRMWARE_REVISION_UUID;
        }
    }

    public static class SoftwareRevisionCharacteristic extends RevisionCharacteristic {
        @Override
        public UUID getUuid() {
            return SOFTWARE_REVISION_UUID;
        }
    }
}
