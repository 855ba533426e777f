/*
 * Runs FirmwareUpdateDialog inside ActivityMain against a real HeaterService and a simulated
 * heater. setUp registers the service's binder so that the activity's bind delivers it, starts the
 * activity and waits for the scan to find the heater. connect() switches the heater on through the
 * password-create dialog. The test then shows the update dialog for the heater's address and steps
 * the main looper one task at a time, so it can act while the transfer is still running.
 */
package com.zalrirel.android.app.base.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.zalrirel.android.app.heater.appbase.HeaterActivityControllerTest;
import com.zalrirel.android.app.heater.appbase2.ActivityMain;
import com.zalrirel.android.app.heater.appbase2.R;
import com.zalrirel.android.app.heater.appbase2.SetupHelper;
import com.zalrirel.android.app.heater.service.HeaterService;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.heater.characteristic.HeaterProfile;
import com.zalrirel.android.stubs.SimulatedHeater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The firmware update dialog, run in the app's activity with the heater service bound. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateDialogTest {
	private static final String ADDRESS = "C0:11:22:33:44:01";
	private SimulatedHeater heater;
	private ActivityMain activity;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Marking setup complete before the activity starts keeps the first-run wizard from
		// covering the screen.
		SetupHelper.markComplete(app);
		HeaterService service = Robolectric.buildService(HeaterService.class).create().get();
		// After this, a bindService call for HeaterService from the app receives this already
		// created service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HeaterService.class),
				service.onBind(new Intent()));
		heater = new SimulatedHeater(ADDRESS, "Heater 1", "W310-3.0", HeaterProfile.FIRMWARE_KEY + "-3.2", "SW-3.0");
		heater.powerOn();
		activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		HeaterActivityControllerTest.waitForScan();
		// Gives the welcome screen its simulated seconds to give way, and gives the scan time to
		// list the heater.
		idle(4);
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private Fragment fragment(String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private AlertDialog dialog(String tag) {
		DialogFragment f = (DialogFragment) fragment(tag);
		// Returns null unless the fragment exists and its dialog is showing, so callers can poll
		// for a dialog that has not appeared yet.
		return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : (AlertDialog) f.getDialog();
	}

	private EngineHost connect() {
		EngineHost engine = activity.getComponentManager().getDevice(ADDRESS);
		engine.connect();
		idle(3);
		AlertDialog create = dialog("DialogPasswordCreate");
		((EditText) create.findViewById(R.id.new_password)).setText("1234");
		((EditText) create.findViewById(R.id.new_password_confirm)).setText("1234");
		create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(3);
		// 3 is the state the engine reaches once the password has been created and the connection
		// is up.
		assertEquals(3, engine.getState());
		return engine;
	}

	private void startFirmwareUpdate() {
		FirmwareUpdateDialog update = new FirmwareUpdateDialog();
		Bundle args = new Bundle();
		// The dialog finds its device by this address argument.
		args.putString("key.device.address", ADDRESS);
		update.setArguments(args);
		update.show(activity.getSupportFragmentManager(), "DialogFirmwareUpdate");
	}

	/** Cancel stops a running transfer: the heater keeps its image. */
	@Test
	public void cancelStopsFirmwareUpdate() {
		connect();
		startFirmwareUpdate();
		ProgressBar bar = null;
		// Runs single tasks instead of idling, so the loop can stop while the transfer is still
		// under way. It stops once the progress bar reads 10 or more, or after 100000 tasks. The
		// bar stays null until the dialog is showing.
		for (int i = 0; i < 100000 && (bar == null || bar.getProgress() < 10); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			AlertDialog update = dialog("DialogFirmwareUpdate");
			if (update != null) bar = (ProgressBar) update.findViewById(R.id.firmware_update_progress_bar);
		}
		// After cancel, a minute of simulated time lets any remaining timers fire. The heater must
		// still report no completed update, and the dialog must be gone.
		dialog("DialogFirmwareUpdate").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(60);
		assertEquals(0, heater.getFirmwareUpdateCount());
		assertNull(dialog("DialogFirmwareUpdate"));
	}
}
