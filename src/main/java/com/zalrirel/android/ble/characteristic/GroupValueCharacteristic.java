/*
 * Encodes and decodes group values. The first byte packs a three-bit type in its top bits and a
 * five-bit group index in its low bits, and value bytes follow. The encode methods OR a flag into
 * the index to pick the type. decode splits the first byte back apart and, by type, stores either
 * a byte array or a single value.
 */
package com.zalrirel.android.ble.characteristic;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.Logger2;

import java.util.Arrays;
import java.util.UUID;

public class GroupValueCharacteristic  extends GattRequest {

    public static final UUID uuid = UUID.fromString("00008e07-a37d-e411-bedb-50ed7800a5a5");

    /**
     * Holds the first byte masked with 0xe0, so only its top three bits count; -1 until a payload
     * is decoded.
     */
    private int type = -1;
    private int groupIndex = -1;
    private byte[] values;
    private int singleValue;

    private void setSingleValue(byte singleValue) {
        this.singleValue = AndroidUtils.toUnsigned(singleValue);
    }

    private void setType(byte type) {
        this.type = AndroidUtils.toUnsigned(type);
    }

    private void setValues(byte[] values) {
        this.values = values;
    }

    private void setGroupIndex(byte groupIndex) {
        this.groupIndex = AndroidUtils.toUnsigned(groupIndex);
    }

    /**
     * Flag 0x00, which decode reads as OtherValue; the index must fit in five bits, because higher
     * bits would land in the type field.
     */
    public void encodeGroupIndex(int groupIndex) {
        int flag = 0x00;
        this.value = new byte[1];
        this.value[0] =  (byte) (groupIndex | flag);
    }

    /**
     * Example: group 3 and value 50 give 0x83, 0x32, which decode reads as type SingleValue, index
     * 3 and single value 50.
     */
    public void encodeSingleValue(int groupIndex, int singleValue){
        int flag = 0x80;
        this.value = new byte[2];
        this.value[0] =  (byte) (groupIndex | flag);
        this.value[1] = (byte) singleValue;
    }

    /**
     * Flag 0x40, which decode reads back as ExceptionValue with the values array.
     */
    public void encodeValues(int groupIndex, byte[] values){
        int flag = 0x40;
        this.value = new byte[1 + values.length];
        value[0] = (byte) (groupIndex | flag);
        System.arraycopy(values, 0, value, 1, values.length);
    }

    /**
     * Flag 0xa0 matches no case in decode, so such a payload sets only the type and group index
     * when decoded.
     */
    public void encodeStateValue(int groupIndex, int state){
        int flag = 0xa0;
        this.value = new byte[2];
        this.value[0] =  (byte) (groupIndex | flag);
        this.value[1] = (byte) state;
    }

    @Override
    protected void decode(){
        if((value == null) || (value.length < 1))
        {
            Logger2.error("GroupValueCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }
        // The masked int is cast to a byte and then widened again by setType.
        setType((byte) (value[0] & 0xe0));
        setGroupIndex((byte) ( value[0] & 0x1f));
        // A field that a case does not set keeps whatever an earlier payload left, so a
        // SingleValue payload leaves values unchanged and the reverse.
        switch (type){
            case 0x60:
                if (value.length > 1) {
                    setValues(Arrays.copyOfRange(value, 1, value.length));
                }
                break;
            case ExceptionValue:
                if (value.length > 1) {
                    setValues(Arrays.copyOfRange(value, 1, value.length));
                }
                break;
            case OtherValue:
                if(value.length > 1) {
                    setValues(Arrays.copyOfRange(value, 1, value.length));
                }
                break;
            case SingleValue:
                // A SingleValue payload must be exactly two bytes; any other length leaves
                // singleValue as it was.
                if(value.length == 2){
                    setSingleValue(value[1]);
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

    public int getGroupIndex() {
        return groupIndex;
    }

    public byte[] getValues() {
        return values;
    }

    public int getSingleValue() {
        return singleValue;
    }


    public static final int OtherValue = 0x00;
    public static final int ExceptionValue = 0x40;
    public static final int SingleValue = 0x80;

    public GroupValueCharacteristic(){
    }

    public GroupValueCharacteristic(byte[] data){
        setValue(data);
    }
}
