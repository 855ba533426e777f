/*
 * Encodes and decodes preset payloads whose first byte packs a three-bit type in its top bits and
 * a five-bit index in its low bits. Each encode method ORs a type constant into its argument and
 * writes a fresh value buffer. decode splits the first byte and, by type, stores the remaining
 * bytes as values or as altValues.
 */
package com.zalrirel.android.ble.characteristic;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.Logger2;

import java.util.Arrays;
import java.util.UUID;

public class PresetValueCharacteristic extends GattRequest {

    public static final UUID uuid = UUID.fromString("00008e05-a37d-e411-bedb-50ed7800a5a5");

    private int type = -1;
    private int index = -1;
    private byte[] values;
    private byte[] altValues;

    private void setType(byte type) {
        this.type = AndroidUtils.toUnsigned(type);
    }

    /**
     * The argument must fit in five bits, because higher bits land in the type field; INDEX is 0,
     * so the byte is the index itself.
     */
    public void encodeIndex(int index){
        this.value = new byte[1];
        value[0] = (byte) (index | INDEX);
    }
    /**
     * Example: type 2 with bytes a and b gives 0xe2, a, b, which decode reads as type VALUES,
     * index 2 and values a, b.
     */
    public void encodeValues(int type, byte[] values){
        this.value = new byte[1 + values.length];
        value[0] = (byte) (type | VALUES);
        System.arraycopy(values, 0, value, 1, values.length);
    }

    private void setIndex(byte index) {
        this.index = AndroidUtils.toUnsigned(index);
    }

    private void setValues(byte[] values) {
        this.values = values;
    }

    public void encodeSelect(int index){
        this.value = new byte[1];
        value[0] = (byte) (index | SELECT);
    }

    private void setAltValues(byte[] altValues) {
        this.altValues = altValues;
    }

    public void encodeCommand(int command){
        this.value = new byte[1];
        value[0] = (byte) (command | COMMAND);
    }

    @Override
    protected void decode() {
        if((value == null) || (value.length < 1))
        {
            Logger2.error("PresetValueCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }
        // a first byte of 0xff is read as type 0x20, index 0x1f
        if(value[0] == -1){
            // The rewrite changes the type from VALUES to INDEX1, which no case handles, so a 0xff
            // payload stores no values; it also alters value itself, so the stored payload no
            // longer starts with 0xff.
            value[0] = (byte)(INDEX1 | 0x1f);
        }
        setType( (byte)(value[0] & 0xe0));
        setIndex((byte) (value[0] & 0x1f));
        // Other types, including INDEX1 and the SELECT and COMMAND flags, set only type and index;
        // fields that a case skips keep what an earlier payload left.
        switch (type){
            case INDEX0:
                if(value.length > 1){
                    setValues(Arrays.copyOfRange(value, 1, value.length));
                }
                break;
            case INDEX2:
                if(value.length > 1){
                    setAltValues(Arrays.copyOfRange(value, 1, value.length));
                }
                break;
            case VALUES:
                if(value.length > 1){
                    setValues(Arrays.copyOfRange(value, 1, value.length));
                }
                break;
        }
    }

    @Override
    public UUID getUuid(){
        return uuid;
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public byte[] getValues() {
        return values;
    }

    public byte[] getAltValues() {
        return altValues;
    }

    public void encodeStopRequest(){
        value = new byte[1];
        // INDEX1 is the constant 0x20, which fits in a byte without a cast; INDEX2 below is 0xa0
        // and needs one.
        value[0] = INDEX1;
    }

    public void encodeStartRequest(){
        value = new byte[1];
        value[0] = (byte) INDEX2;
    }

    /**
     * INDEX0 and INDEX2 are types that decode stores data for, while INDEX1 is the type used by
     * the stop request and by the 0xff rewrite.
     */
    public static final int INDEX0 = 0x00;              //note: 000 xxxxx
    public static final int INDEX1 = 0x20;              //note: 001 xxxxx
    public static final int INDEX2 = 0xa0;              //note: 101 xxxxx

    public static final int VALUES = 0xe0;
    public static final int INDEX  = 0x00;
    public static final int SELECT = 0x80;
    public static final int COMMAND = 0xc0;

    public PresetValueCharacteristic(){
    }

    public PresetValueCharacteristic(byte[] data){
        setValue(data);
    }
}
