/*
 * Describes the heater's BLE profile: the heater, device information and OAD services it requires,
 * and one version rule built from FIRMWARE_KEY with wildcard patterns on either side. detect first
 * takes the first rule matching the three revision strings and records it as the current parser.
 * It then checks that each required service is on the connection, and finally requires the swing
 * characteristic when the first version is above 3.0.
 */
package com.zalrirel.android.heater.characteristic;

import com.zalrirel.android.ble.gatt.BleConnection;
import com.zalrirel.android.ble.data.BleProfile;
import com.zalrirel.android.ble.data.ServiceRequirement;
import com.zalrirel.android.ble.core.profile.service.deviceinfo.DeviceInfoService;
import com.zalrirel.android.ble.identify.OadService;
import com.zalrirel.android.util.Logger2;

import java.util.ArrayList;
import java.util.List;

public class HeaterProfile extends BleProfile {

    private static final String TAG = "HeaterProfile";

    /** The key the firmware revision string carries before its version number. */
    public static final String FIRMWARE_KEY = "CHANGZHOU-SOUND-DRAGON-FW";

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected List<ServiceRequirement> createServices() {
        List<ServiceRequirement> services = new ArrayList<ServiceRequirement>();
        services.add(new HeaterService());
        services.add(new DeviceInfoService());
        services.add(new OadService());
        return services;
    }

    @Override
    protected List<VersionRule> createParsers() {
        List<VersionRule> parsers = new ArrayList<VersionRule>();
        parsers.add(new VersionRule(".+", FIRMWARE_KEY, ".+"));
        return parsers;
    }

    @Override
    public boolean detect(BleConnection connection, String hardwareRevision, String firmwareRevision, String softwareRevision) {
        // detect
        boolean parserAvailable = false;
        for (VersionRule parser : parsers) {
            if (parser.matches(hardwareRevision, firmwareRevision, softwareRevision)) {
                // The parser stays set even if the compatibility test below fails.
                currentParser = parser;
                currentParser.updateVersions(hardwareRevision, firmwareRevision, softwareRevision);
                parserAvailable = true;
                break;
            }
        }

        if (!parserAvailable) {
            Logger2.error(TAG, "fail to find compatible device revision");
            return false;
        }

        // compatibility test
        for (ServiceRequirement service : services) {
            if (connection.getService(service.getUuid()) == null) {
                // a missing OAD service is tolerated when the second version is below 2.0
                if (service.getUuid().equals(OadService.SERVICE_UUID) && currentParser.getSecondVersion() < 2.0f) {
                    Logger2.debug(TAG, "find CSR device which does not have oad service, ignore");
                    continue;
                }
                Logger2.error(TAG, "fail to find " + service.getUuid() + ", compatibility test fail");
                return false;
            }
        }
        // A first version of exactly 3.0 does not require swing; only versions above it do.
        if(getCurrentParser().getFirstVersion() > 3.0f
                && connection.getService(HeaterService.SERVICE_UUID).getCharacteristic(SwingCharacteristic.CHARACTERISTIC_UUID) == null) {
            Logger2.error(TAG, "fail to find Swing Characteristic");
            return false;
        }
        return true;
    }

}
