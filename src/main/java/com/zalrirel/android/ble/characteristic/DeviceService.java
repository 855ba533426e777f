/*
 * Describes the device's GATT service: its service UUID, and a table inherited as
 * characteristicClasses that maps each characteristic UUID of the service to the GattRequest
 * subclass that decodes it.
 */
package com.zalrirel.android.ble.characteristic;

import com.zalrirel.android.ble.data.ServiceRequirement;

import java.util.UUID;

public class DeviceService extends ServiceRequirement {

    public final static UUID serviceUuid = UUID.fromString("00008e00-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid()
    {
        return serviceUuid;
    }

    /**
     * Registers eleven characteristic classes, each under its own public uuid constant; a new
     * characteristic class needs a line here to appear in the table.
     */
    private void registerCharacteristics(){
        characteristicClasses.put(BasicInformationCharacteristic.uuid, BasicInformationCharacteristic.class);
        characteristicClasses.put(ChannelValueCharacteristic.uuid, ChannelValueCharacteristic.class);
        characteristicClasses.put(ChannelDefinitionCharacteristic.uuid, ChannelDefinitionCharacteristic.class);
        characteristicClasses.put(ChannelNameCharacteristic.uuid, ChannelNameCharacteristic.class);
        characteristicClasses.put(PresetValueCharacteristic.uuid, PresetValueCharacteristic.class);
        characteristicClasses.put(PresetNameCharacteristic.uuid, PresetNameCharacteristic.class);
        characteristicClasses.put(GroupValueCharacteristic.uuid, GroupValueCharacteristic.class);
        characteristicClasses.put(GroupNameCharacteristic.uuid, GroupNameCharacteristic.class);
        characteristicClasses.put(TimerCharacteristic.uuid, TimerCharacteristic.class);
        characteristicClasses.put(NotificationCharacteristic.uuid, NotificationCharacteristic.class);
        characteristicClasses.put(SensorCharacteristic.uuid, SensorCharacteristic.class);
    }

    /**
     * Filling the table in the constructor means each new instance carries the full mapping
     * without any further call.
     */
    public DeviceService()
    {
        registerCharacteristics();
    }
}
