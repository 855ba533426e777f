/*
 * Tests BleProfile with a profile that requires the device information and OAD services and holds
 * two version rules. detect checks a connection for each required service, then matches the
 * revisions against the rules in order and keeps the first match as current parser. applyData maps
 * a service and characteristic UUID pair onto the profile's own request objects.
 */
package com.zalrirel.android.ble.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattService;

import com.zalrirel.android.ble.core.profile.service.deviceinfo.DeviceInfoService;
import com.zalrirel.android.ble.gatt.BleConnection;
import com.zalrirel.android.ble.identify.OadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleProfileTest {

    private final BleProfile.VersionRule w310 = new BleProfile.VersionRule("W310", "FW", "SW");
    /**
     * Order matters: "W312-3.1" fails the literal W310 rule and matches this pattern, W31 followed
     * by one digit.
     */
    private final BleProfile.VersionRule w31x = new BleProfile.VersionRule("W31\\d", "FW", "SW");

    private final BleProfile profile = new BleProfile() {
        @Override
        protected List<VersionRule> createParsers() {
            return Arrays.asList(w310, w31x);
        }

        @Override
        protected String getLogTag() {
            return "TestProfile";
        }

        @Override
        protected List<ServiceRequirement> createServices() {
            return Arrays.<ServiceRequirement>asList(new DeviceInfoService(), new OadService());
        }
    };

    /** A connection whose discovered services are the given UUIDs. */
    private static BleConnection connectionWith(UUID... uuids) {
        Set<UUID> present = new HashSet<>(Arrays.asList(uuids));
        // The proxy answers getService with a fresh primary service for any listed UUID and null
        // for unlisted ones; every other method also returns null.
        return (BleConnection) Proxy.newProxyInstance(BleConnection.class.getClassLoader(),
                new Class<?>[] {BleConnection.class}, (proxy, method, args) ->
                        method.getName().equals("getService") && present.contains(args[0])
                                ? new BluetoothGattService((UUID) args[0], BluetoothGattService.SERVICE_TYPE_PRIMARY)
                                : null);
    }

    @Test
    public void applyDataDecodesIntoTheSharedModel() {
        ServiceRequirement dis = profile.getService(DeviceInfoService.SERVICE_UUID);
        GattRequest model = dis.getCharacteristic(DeviceInfoService.HARDWARE_REVISION_UUID);

        GattRequest decoded = profile.applyData(new UuidValue(DeviceInfoService.SERVICE_UUID,
                DeviceInfoService.HARDWARE_REVISION_UUID, "W312-3.1".getBytes()));

        // Decoding must fill the same request object the service holds rather than a new one, so
        // readers of the model see the value.
        assertSame(model, decoded);
        assertSame(dis, decoded.getService());
        assertEquals("W312-3.1", ((DeviceInfoService.RevisionCharacteristic) decoded).getStringValue());
        // An unknown characteristic under a known service, and a known characteristic under an
        // unknown service, must both give null.
        assertNull(profile.applyData(new UuidValue(DeviceInfoService.SERVICE_UUID, UUID.randomUUID(), new byte[1])));
        assertNull(profile.applyData(new UuidValue(UUID.randomUUID(), DeviceInfoService.HARDWARE_REVISION_UUID, new byte[1])));
    }

    @Test
    public void detectNeedsEveryServiceAndTakesTheFirstMatchingRule() {
        // With OAD missing, detection fails and no parser is kept.
        assertFalse(profile.detect(connectionWith(DeviceInfoService.SERVICE_UUID), "W312-3.1", "FW-2.0", "SW-1.5"));
        assertNull(profile.getCurrentParser());

        BleConnection full = connectionWith(DeviceInfoService.SERVICE_UUID, OadService.SERVICE_UUID);
        assertTrue(profile.detect(full, "W312-3.1", "FW-2.0", "SW-1.5"));
        assertSame(w31x, profile.getCurrentParser());
        // The number after each prefix is parsed: W312-3.1 gives 3.1, FW-2.0 gives 2.0 and SW-1.5
        // gives 1.5.
        assertEquals(3.1f, w31x.getFirstVersion(), 0f);
        assertEquals(2.0f, w31x.getSecondVersion(), 0f);
        assertEquals(1.5f, w31x.getThirdVersion(), 0f);

        // X100 matches neither rule, so detection fails even though every service is present.
        assertFalse(profile.detect(full, "X100-1", "FW-2.0", "SW-1.5"));
    }
}
