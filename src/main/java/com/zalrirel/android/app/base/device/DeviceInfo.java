package com.zalrirel.android.app.base.device;

/**
 * A stored device record, as a DeviceRepository saves and loads it.
 */
public interface DeviceInfo {
}
