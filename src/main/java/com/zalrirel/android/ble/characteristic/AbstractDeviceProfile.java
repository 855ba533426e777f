package com.zalrirel.android.ble.characteristic;

import com.zalrirel.android.ble.core.gatt.service.security.SecurityService;
import com.zalrirel.android.ble.core.profile.service.deviceinfo.DeviceInfoService;
import com.zalrirel.android.ble.data.BleProfile;
import com.zalrirel.android.ble.data.ServiceRequirement;
import com.zalrirel.android.ble.identify.OadService;
import com.zalrirel.android.device.characteristic.ConfigService;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile of a device on service 8e00: the device service with its config service, the lock's
 * security and password services its connecting chain uses, device information and OAD.
 * Subclasses name the profile and give its version rules.
 */
public abstract class AbstractDeviceProfile extends BleProfile {

    protected abstract String getProfileName();

    protected abstract List<BleProfile.VersionRule> getScanFilters();

    @Override
    protected String getLogTag() {
        return getProfileName();
    }

    @Override
    protected List<VersionRule> createParsers() {
        // The version rules also serve as the profile's parsers.
        return getScanFilters();
    }

    @Override
    protected List<ServiceRequirement> createServices() {
        // Builds a new list on each call. The order is the order in which the services are added.
        List<ServiceRequirement> services = new ArrayList<ServiceRequirement>();
        services.add(new DeviceService());
        services.add(new ConfigService());
        services.add(new SecurityService());
        // This is the lock engine's DeviceService, which holds the password characteristics. The
        // DeviceService added above is this package's own.
        services.add(new com.zalrirel.android.lock.engine.ble.profile.device.DeviceService());
        services.add(new DeviceInfoService());
        services.add(new OadService());
        return services;
    }
}
