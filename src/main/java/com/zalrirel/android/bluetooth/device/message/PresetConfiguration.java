package com.zalrirel.android.bluetooth.device.message;

/**
 * Preset configuration as read by PresetConfigurationTask: the setup state bytes (one per preset
 * slot) and the preset in use, where 31 means none.
 */
public class PresetConfiguration {
    /**
     * Stored as given, not copied; writes by the caller show through here.
     */
    private final byte[] setupState;
    private final int presetInUse;

    public PresetConfiguration(byte[] setupState, int presetInUse) {
        this.setupState = setupState;
        this.presetInUse = presetInUse;
    }

    /**
     * Returns the stored array itself, so changes to it change this object.
     */
    public byte[] getSetupState() {
        return setupState;
    }
}
