/*
 * Builds HeaterActivityController on a plain AppCompatActivity, resumes it and starts its scan,
 * then attaches a freshly created HeaterService. setUp then waits in real time for the scanner
 * thread's LE scan to register. Each test powers on a simulated heater, idles until the scan lists
 * it, and connects through the password-create dialog. It then checks how the controller reacts to
 * firmware versions or a tilt.
 */
package com.zalrirel.android.app.heater.appbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.zalrirel.android.app.base.app.AppResources;
import com.zalrirel.android.app.base.service.FirmwareUpdateHelper;
import com.zalrirel.android.app.heater.service.HeaterService;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.heater.characteristic.HeaterProfile;
import com.zalrirel.android.stubs.SimulatedHeater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The device manager the app runs (HeaterActivityController) between the heater service and the screen. */
@RunWith(RobolectricTestRunner.class)
public class HeaterActivityControllerTest {
	private static final String ADDRESS = "C0:11:22:33:44:01";
	private SimulatedHeater heater;
	private AppCompatActivity activity;
	private HeaterActivityController manager;

	@Before
	public void setUp() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		manager = new HeaterActivityController(activity);
		manager.resume();
		manager.startScan();
		manager.attachService(Robolectric.buildService(HeaterService.class).create().get());
		waitForScan();
	}

	/** The scanner starts its LE scan on its own thread: wait (real time) until it runs. */
	public static void waitForScan() {
		// Simulated idling does not advance the scanner's thread, so this polls in real time for a
		// registered LE scan callback. It waits up to 200 rounds of 10 ms, about two seconds, and
		// then returns quietly. Other tests also call it after starting an activity.
		for (int i = 0; i < 200 && shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private SimulatedHeater powerOn(SimulatedHeater heater) {
		heater.powerOn();
		// Two simulated seconds let the heater advertise and the scan add it to the controller's
		// devices.
		idle(2);
		return heater;
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private AlertDialog dialog(String tag) {
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		// Returns null unless the fragment exists and its dialog is showing.
		return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()
				? null : (AlertDialog) fragment.getDialog();
	}

	private static EditText field(AlertDialog dialog, int id) {
		return (EditText) dialog.findViewById(id);
	}

	/**
	 * Connects, fills the password-create dialog with matching passwords, and confirms. Each step
	 * gets three simulated seconds to let the connection and password exchange finish.
	 */
	private EngineHost connectWithNewPassword(String address) {
		EngineHost engine = manager.getDevices().get(address);
		assertNotNull("the scan finds the heater", engine);
		engine.connect();
		idle(3);
		AlertDialog create = dialog("DialogPasswordCreate");
		field(create, AppResources.ViewIds.new_password).setText("1234");
		field(create, AppResources.ViewIds.new_password_confirm).setText("1234");
		create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(3);
		return engine;
	}

	/** A heater whose versions have no newer bundled image is not told of an update. */
	@Test
	public void upToDateHeaterIsNotOfferedFirmware() {
		// With these versions no bundled image is newer, so the test expects no toast and
		// hasUpdate false even though the heater connects to state 3.
		powerOn(new SimulatedHeater("C0:11:22:33:44:02", "Heater 2", "W314-3.2", HeaterProfile.FIRMWARE_KEY + "-3.2", "SW-3.1"));
		EngineHost current = connectWithNewPassword("C0:11:22:33:44:02");
		assertEquals(3, current.getState());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(FirmwareUpdateHelper.hasUpdate(current));
	}

	/** A heater that tips over while connected raises the tilt warning; OK clears the tilt on the heater. */
	@Test
	public void warnsOfTiltUntilConfirmed() {
		heater = powerOn(new SimulatedHeater(ADDRESS, "Heater 1"));
		connectWithNewPassword(ADDRESS);
		heater.tilt();
		idle(2);
		// The warning's tag is "DialogOk" followed by the address, so each heater has its own
		// warning.
		AlertDialog warning = dialog("DialogOk" + ADDRESS);
		assertNotNull(warning);
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(2);
		// OK must both clear the tilt on the heater and dismiss the warning.
		assertFalse(heater.isTilted());
		assertNull(dialog("DialogOk" + ADDRESS));
	}
}
