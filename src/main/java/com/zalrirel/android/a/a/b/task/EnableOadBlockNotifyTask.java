package com.zalrirel.android.a.a.b.task;

import com.zalrirel.android.ble.identify.OadBlockCharacteristic;
import com.zalrirel.android.ble.identify.OadService;

/**
 * Turns on block notifications, through which the device asks for the next image block.
 */
public class EnableOadBlockNotifyTask extends EnableNotifyTask {

    public EnableOadBlockNotifyTask() {
        // A true last flag turns the notifications on. OadIdentifiedTask passes false to turn its
        // own off.
        super(OadService.SERVICE_UUID, OadBlockCharacteristic.CHARACTERISTIC_UUID, false, true, 100011);
    }

    @Override
    protected String getTaskName() {
        return "EnableOadBlockNotifyTask";
    }
}
