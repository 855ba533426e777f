package com.zalrirel.android.app.heater.appbase;

import com.zalrirel.android.app.base.app.MainApplication;
import com.zalrirel.android.app.base.service.FirmwareUpdateHelper;

/**
 * The heater app: heaters with a bundled firmware image for their versions are offered the update.
 */
public class HeaterApplication extends MainApplication {

    @Override
    protected FirmwareUpdateHelper.FirmwareCallback createFirmwareCallback() {
        // A new filter on each call. It decides which heaters are offered a firmware update.
        return new HeaterFirmwareFilter();
    }
}
