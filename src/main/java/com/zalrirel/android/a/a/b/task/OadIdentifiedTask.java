package com.zalrirel.android.a.a.b.task;

import com.zalrirel.android.ble.identify.IdentifyCharacteristic;
import com.zalrirel.android.ble.identify.OadService;

/**
 * After the image has been identified, turns identify notifications off again.
 */
public class OadIdentifiedTask extends EnableNotifyTask {

    public OadIdentifiedTask() {
        // Same characteristic as OadPrepareTask. A false last flag turns identify notifications
        // off instead of on.
        super(OadService.SERVICE_UUID, IdentifyCharacteristic.IDENTIFY_UUID, false, false, 100010);
    }

    @Override
    protected String getTaskName() {
        return "OadIdentifiedTask";
    }
}
