/*
 * Static gateway that logs a device's hardware revision, firmware revision and address, then
 * passes update queries to a single FirmwareCallback set through setService. The callback is held
 * in a static field, so setService must be called before hasUpdate or getNewFirmwareFileName, and
 * a later call replaces it for every caller.
 */
package com.zalrirel.android.app.base.service;

import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.util.Logger2;

public class FirmwareUpdateHelper {
    private static FirmwareCallback service;

    public static void setService(FirmwareCallback service) {
        FirmwareUpdateHelper.service = service;
    }

    public static boolean hasUpdate(EngineHost device) {
        Logger2.debug("FirmwareUpdateHelper", "hasUpdate(" + device.getHardwareRevision() + ", " + device.getFirmwareRevision() + ", " + device.getAddress() + ")");
        return service.hasUpdate(device);
    }

    public static String getNewFirmwareFileName(EngineHost device) {
        Logger2.debug("FirmwareUpdateHelper", "getNewFirmwareFileName(" + device.getHardwareRevision() + ", " + device.getFirmwareRevision() + ", " + device.getAddress() + ")");
        return service.getNewFirmwareFileName(device);
    }

    public interface FirmwareCallback {
        boolean hasUpdate(EngineHost device);

        String getNewFirmwareFileName(EngineHost device);
    }
}
