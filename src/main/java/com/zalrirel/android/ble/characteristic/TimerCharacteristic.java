/*
 * Encodes timer requests and decodes timer payloads made of one index byte followed by timer data.
 * The first byte carries a flag in its top bits and the index in its low five. decode keeps the
 * index and every byte after the first as data.
 */
package com.zalrirel.android.ble.characteristic;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.Logger2;

import java.util.Arrays;
import java.util.UUID;

public class TimerCharacteristic extends GattRequest {

    public static final UUID uuid = UUID.fromString("00008e09-a37d-e411-bedb-50ed7800a5a5");

    private int index = -1;
    private byte[] data;

    /**
     * Public, so the index and data can also be set directly; decode uses both setters.
     */
    public void setIndex(byte index) {
        this.index = AndroidUtils.toUnsigned(index);
    }

    /**
     * Flag 0x00 for a request naming one timer; encodeData uses 0x40 for a write with data.
     */
    public void encodeIndex(int index){
        this.value = new byte[1];
        this.value[0] = (byte) (index | INDEX);
    }

    public void encodeData(int index, byte[] data){
        this.value = new byte[1 + data.length];
        this.value[0] = (byte) (index | VALUES);
        System.arraycopy(data, 0, value, 1, data.length);
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    protected void decode() {
        // At least one data byte must follow the index byte.
        if((value == null) || (value.length < 2)){
            Logger2.error("TimerCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }
        // The top three bits are masked off, so payloads from encodeIndex and encodeData decode to
        // the same index. Example: 0x43, x, y gives index 3 and data x, y.
        setIndex((byte)(value[0] & 0x1f));
        setData(Arrays.copyOfRange(value, 1, value.length));
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    public int getIndex()
    {
        return index;
    }

    public byte[] getData()
    {
        return data;
    }

    public static final int INDEX  = 0x00;
    public static final int VALUES = 0x40;

    public TimerCharacteristic(){

    }

    public TimerCharacteristic(byte[] data){
        setValue(data);
    }

}
