package com.zalrirel.android.app.base.service;

import com.zalrirel.android.ble.connection.EngineHost;

/**
 * Told by the service when a device is added or removed and of every device event.
 */
public interface DeviceCallback {
    void onDeviceAdded(EngineHost engineHost);

    void onDeviceRemoved(EngineHost engineHost);

    /**
     * what tells which event it is. parameter is that event's data, and its type depends on what.
     */
    void onDeviceEvent(EngineHost engineHost, int what, Object parameter);
}
