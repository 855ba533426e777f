package com.zalrirel.android.ble.characteristic;

/**
 * One channel definition as the device reports it: the value type (bits 7..6 of the definition
 * byte) and the function (bits 4..0). A function code the app does not know is null.
 */
public class Channel {

    /**
     * Four values, one for each value of the two bits 7..6.
     */
    public enum Type {
        BIT,
        OTHER,
        MAX_100,
        MAX_255,
    }

    /**
     * Sixteen known functions out of the 32 codes that bits 4..0 allow. Any other code leaves the
     * function null.
     */
    public enum Function {
        GENERAL,
        SWITCH,
        HEATER,
        FAN,
        MOTOR,
        WHITE_LED,
        COLD_LIGHT_WHITE_LED,
        WARM_LIGHT_WHITE_LED,
        RED_LED,
        GREEN_LED,
        BLUE_LED,
        YELLOW_LED,
        PURPLE_LED,
        LIGHT_GREEN_LED,
        ORANGE_LED,
        RESERVE,
    }

    private final Type type;
    private final Function function;

    public Channel(Type type, Function function) {
        this.type = type;
        this.function = function;
    }
}
