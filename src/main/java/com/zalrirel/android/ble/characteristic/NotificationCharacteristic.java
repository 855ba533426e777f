/*
 * Unwraps a notification that can carry the payload of any of nine other characteristics of the
 * same service. decode reads a type byte and skips the second byte. It hands the rest to a new
 * instance of the matching characteristic class through that class's byte-array constructor.
 * getContent then returns that instance, or null when the payload was too short or its type
 * unknown.
 */
package com.zalrirel.android.ble.characteristic;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.Logger2;

import java.util.Arrays;
import java.util.UUID;

public class NotificationCharacteristic extends GattRequest {

    public static final UUID uuid = UUID.fromString("00008e0a-a37d-e411-bedb-50ed7800a5a5");

    private GattRequest content;

    @Override
    protected void decode() {
        // Each payload starts without content, so a short or unknown one leaves none.
        content = null;
        // At least three bytes are needed, so the inner payload handed on always holds one byte or
        // more.
        if((value == null) || (value.length < 3))
        {
            Logger2.error("NotificationCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }
        // value[0] is widened as a signed byte, so first bytes of 0x80 and above give negative
        // types that match no case.
        int type = value[0];
        // Byte 1 is not read. Example: 0x02, x, 0x01, 0x02, 0x10, 0x20 gives the inner payload
        // 0x01, 0x02, 0x10, 0x20, which ChannelValueCharacteristic's decode reads as channels 1 to
        // 2 with values 0x10 and 0x20.
        byte data[] = Arrays.copyOfRange(value, 2, value.length);

        // Each type equals the last byte of the target characteristic's UUID prefix; an unknown
        // type leaves no content.
        switch (type){
            case NotifyChannelValue:
                content = new ChannelValueCharacteristic(data);
                break;
            case NotifyChannelDefinition:
                content = new ChannelDefinitionCharacteristic(data);
                break;
            case NotifyChannelName:
                content = new ChannelNameCharacteristic(data);
                break;
            case NotifyPresetValue:
                content = new PresetValueCharacteristic(data);
                break;
            case NotifyPresetName:
                content = new PresetNameCharacteristic(data);
                break;
            case NotifyGroupValue:
                content = new GroupValueCharacteristic(data);
                break;
            case NotifyGroupName:
                content = new GroupNameCharacteristic(data);
                break;
            case NotifyTimer:
                content = new TimerCharacteristic(data);
                break;
            case NotifySensor:
                content = new SensorCharacteristic(data);
                break;
        }
    }

    /**
     * Types 0x01 and 0x0a have neither a constant nor a case, so they yield no content.
     */
    protected static final int NotifyChannelValue = 0x02;           // note: 8e02
    protected static final int NotifyChannelDefinition = 0x03;      // note: 8e03
    protected static final int NotifyChannelName = 0x04;            // note: 8e04
    protected static final int NotifyPresetValue = 0x05;            // note: 8e05
    protected static final int NotifyPresetName = 0x06;             // note: 8e06
    protected static final int NotifyGroupValue = 0x07;             // note: 8e07
    protected static final int NotifyGroupName = 0x08;              // note: 8e08
    protected static final int NotifyTimer = 0x09;                  // note: 8e09
    protected static final int NotifySensor = 0x0b;                 // note: 8e0b

    @Override
    public UUID getUuid(){
        return uuid;
    }

    /**
     * Declared as the base type, so reaching the subclass getters needs an instanceof check or a
     * cast.
     */
    public GattRequest getContent() {
        return content;
    }

    public NotificationCharacteristic(){
    }
}
