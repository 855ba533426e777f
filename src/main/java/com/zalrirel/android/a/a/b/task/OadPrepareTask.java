package com.zalrirel.android.a.a.b.task;

import com.zalrirel.android.ble.identify.IdentifyCharacteristic;
import com.zalrirel.android.ble.identify.OadService;

/**
 * Turns on identify notifications, so the device's answer to an identify write reaches
 * CheckFirmwareTask.
 */
public class OadPrepareTask extends EnableNotifyTask {

    public OadPrepareTask() {
        // Has to run before the identify write, or the device's answer is not heard.
        super(OadService.SERVICE_UUID, IdentifyCharacteristic.IDENTIFY_UUID, false, true, 100008);
    }

    @Override
    protected String getTaskName() {
        return "OadPrepareTask";
    }
}
