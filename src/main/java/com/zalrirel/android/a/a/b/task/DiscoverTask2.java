/*
 * Runs GATT service discovery, then reads the hardware, firmware and software revision strings one
 * after another and asks the task controller's detect whether the device is supported. Each child
 * task is started through executeTask with a step number, and onDone and onError branch on that
 * state to pick the next step. A missing device information service, a failed read or a rejected
 * detect goes to reportIncompatibleDevice. That method refreshes the GATT cache and reruns the
 * whole discovery once before reporting 100015.
 */
package com.zalrirel.android.a.a.b.task;

import com.zalrirel.android.ble.core.profile.service.deviceinfo.DeviceInfoService;
import com.zalrirel.android.util.Logger2;

public class DiscoverTask2 extends CompositeTask {
    private String hardwareRevision;
    private String firmwareRevision;
    private String softwareRevision;

    /**
     * Set on the first incompatible report and never cleared, so the cache refresh and rediscovery
     * happen at most once per task instance.
     */
    private boolean cacheRefreshed;

    @Override
    public void start() {
        executeTask(new DiscoverTask(), 0);
    }

    @Override
    protected String getTaskName() {
        return "DiscoverTask2";
    }

    @Override
    public void onDone() {
        // state holds the step number given to the last executeTask, so each case reads the result
        // of the child that has just finished.
        switch (state) {
            case 0:
                if (bleHelper.getConnector().getService(DeviceInfoService.SERVICE_UUID) != null) {
                    executeTask(new ReadHardwareRevisionTask(), 1);

                } else {
                    reportIncompatibleDevice();
                }
                break;
            case 1:
                // The cast holds because state 1 is only ever set together with a
                // ReadHardwareRevisionTask; the same pairing covers the casts in states 2 and 3.
                hardwareRevision = ((ReadHardwareRevisionTask) currentTask).getCharacteristic().getStringValue();
                executeTask(new ReadFirmwareRevisionTask(), 2);
                break;
            case 2:
                firmwareRevision = ((ReadFirmwareRevisionTask) currentTask).getCharacteristic().getStringValue();
                executeTask(new ReadSoftwareRevisionTask(), 3);
                break;
            case 3:
                softwareRevision = ((ReadSoftwareRevisionTask) currentTask).getCharacteristic().getStringValue();
                // Any revision may still be null here if the characteristic had no value;
                // detect receives them as they are.
                if (bleHelper.getTaskController().detect(bleHelper.getConnector(), hardwareRevision, firmwareRevision, softwareRevision)) {
                    listener.onDone();

                } else {
                    reportIncompatibleDevice();
                }
                break;
        }
    }

    @Override
    public void onError(int errorCode) {
        // A failed revision read (states 1 to 3) counts as an incompatible device and may use the
        // one cache refresh. An error in discovery (state 0) fails at once with 100004, including
        // during the rediscovery.
        switch (state) {
            case 1:
            case 2:
            case 3:
                reportIncompatibleDevice();
                break;

            default:
                listener.onError(100004);
                break;
        }
    }

    private void reportIncompatibleDevice() {
        Logger2.warn("DiscoverTask2",
                "incompatible device(harware revision=" + hardwareRevision + ", firmware revision="
                        + firmwareRevision + ", software revision=" + softwareRevision + ")");

        // retry the discovery once after refreshing the ble cache
        if (cacheRefreshed) {
            listener.onError(100015);

        } else {
            Logger2.debug("DiscoverTask2", "try to refresh ble cache");
            // Set before refreshGatt is called, so a second incompatible report after rediscovery
            // goes straight to 100015.
            cacheRefreshed = true;

            if (bleHelper.getConnector().refreshGatt()) {
                Logger2.debug("DiscoverTask2", "refresh ble cache done");
                // Rediscovery restarts at state 0, so the service check and all three reads run
                // again; the revision fields keep their old values until each read overwrites
                // them.
                executeTask(new DiscoverTask(), 0);

            } else {
                Logger2.debug("DiscoverTask2", "refresh ble cache failure");
                listener.onError(100015);
            }
        }
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public String getSoftwareRevision() {
        return softwareRevision;
    }

}
