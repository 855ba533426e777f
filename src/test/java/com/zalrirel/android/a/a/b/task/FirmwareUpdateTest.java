package com.zalrirel.android.a.a.b.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.zalrirel.android.app.base.service.DeviceEventLog;
import com.zalrirel.android.app.heater.service.HeaterService;
import com.zalrirel.android.ble.identify.OadBlockCharacteristic;
import com.zalrirel.android.lock.engine.impl.PasswordEngine;
import com.zalrirel.android.stubs.SimulatedHeater2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

/** The OAD firmware update a connected heater runs from an image in the app's assets. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    /**
     * Advances the paused main looper by simulated time and runs every message that falls due.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Block number of the heater's previous request; -1 before the first.
     */
    private int lastAsked = -1;
    /**
     * Requests that repeat the previous one, as the heater makes when it did not accept a block.
     */
    private int refusedBlocks;

    /**
     * An image missing from the assets fails with 20002 and the heater stays connected; then
     * identify, header and all blocks reach the heater, with progress up to 1, and it runs the
     * other image. The heater repeats one request while the next block is on its way; no block
     * is sent that it did not ask for.
     */
    @Test
    public void sendsTheImageToTheHeater() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SimulatedHeater2 heater = new SimulatedHeater2("C0:11:22:33:44:03", "Heater 2") {
            @Override
            protected void notifyValue(UUID uuid, byte[] value) {
                // Only block requests are inspected. Every value still reaches the heater through
                // the super call below.
                if (uuid.equals(OadBlockCharacteristic.CHARACTERISTIC_UUID)) {
                    int asked = uint16(value, 0);
                    if (asked == lastAsked) refusedBlocks++;
                    // Before asking for block 6 the heater repeats its request for 5, while 6 is
                    // on its way. That repeat goes straight to super, so it is neither counted nor
                    // stored in lastAsked.
                    if (asked == 6 && lastAsked == 5) super.notifyValue(uuid, uint16(5));
                    lastAsked = asked;
                }
                super.notifyValue(uuid, value);
            }
        };
        heater.powerOn();
        HeaterService service = Robolectric.buildService(HeaterService.class).create().get();
        DeviceEventLog log = DeviceEventLog.startScan(service);
        idle(2);
        PasswordEngine engine = (PasswordEngine) service.getDeviceList().get(0);
        engine.connect();
        idle(5);
        engine.createPassword("1234");
        idle(5);
        // The update is tried only once connect and the new password have brought the engine to
        // state 3.
        assertEquals(3, engine.getState());
        int image = heater.getImageVersion();

        // An image name that is not in the assets: event 10001 carries 20002, the state stays 3
        // and the heater is untouched.
        engine.startFirmwareUpdate("missing");
        idle(5);
        assertEquals("[10001 20002]", log.of(10001).toString());
        assertEquals(3, engine.getState());
        assertEquals(0, heater.getFirmwareUpdateCount());

        engine.startFirmwareUpdate("W311T_v3.4_HW5.0_20170410");
        idle(30);
        assertEquals(1, heater.getFirmwareUpdateCount());
        List<String> progress = log.of(10005);
        assertEquals("10005 1.0", progress.get(progress.size() - 1));
        // Only the low bit of the image version is checked to have flipped, e.g. 4 ^ 5 = 1.
        assertEquals(1, (heater.getImageVersion() ^ image) & 1);
        assertEquals(0, refusedBlocks);
    }
}
