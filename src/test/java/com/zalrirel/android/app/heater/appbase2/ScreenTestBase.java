package com.zalrirel.android.app.heater.appbase2;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TabHost;

import com.zalrirel.android.app.heater.service.HeaterService;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.heater.Heater;
import com.zalrirel.android.stubs.SimulatedPeripheral;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts ActivityMain as the program starts it (Bluetooth on, HeaterService bound, wizard done)
 * and drives the simulated heaters through the screens.
 */
public abstract class ScreenTestBase {
	protected ActivityController<ActivityMain> controller;
	protected ActivityMain activity;

	@Before
	public void startApp() {
		Application app = RuntimeEnvironment.getApplication();
		// Bluetooth is switched on before the service is set up, so the service starts with the
		// adapter already enabled.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		HeaterService service = Robolectric.setupService(HeaterService.class);
		// Robolectric does not bind services by itself. This makes every bindService for
		// HeaterService get this instance's binder, so the activity and the test share one
		// service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, HeaterService.class),
				new ComponentName(app, HeaterService.class), service.onBind(null));
		// Marks the setup wizard as done so the activity opens the main screen.
		SetupHelper.markComplete(app);
	}

	/** Powers the heaters on, launches the app and waits until the list shows them. */
	protected void launch(SimulatedPeripheral... heaters) {
		for (SimulatedPeripheral h : heaters) h.powerOn();
		controller = Robolectric.buildActivity(ActivityMain.class).setup();
		activity = controller.get();
		// Runs the activity's startup posts before polling for heaters.
		idle(4000);
		// the scanner runs on its own thread: give it real time to report each heater
		for (SimulatedPeripheral h : heaters) {
			// Tries at most 300 times, each a 10 ms real sleep plus 100 ms of looper time. A
			// heater never reported leaves heater(h) null and the loop just ends, so the failure
			// shows in a later step.
			for (int i = 0; i < 300 && heater(h) == null; i++) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				idle(100);
			}
		}
	}

	protected void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected Heater heater(SimulatedPeripheral h) {
		return (Heater) activity.getComponentManager().getDevice(h.getAddress());
	}

	protected void showTab(String tag) {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		idle(100);
	}

	/** The row the list adapter draws for position, as the list would show it. */
	protected View row(int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		// Each call builds a new row with nothing to recycle. A row taken before a change keeps
		// the old state, so take it again afterwards.
		return list.getAdapter().getView(position, null, list);
	}

	protected int rowOf(int listId, SimulatedPeripheral h) {
		ListView list = (ListView) activity.findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Compares by identity, so the adapter must hold the same Heater objects the component
			// manager returns. Gives -1 when the heater is not listed.
			if (list.getAdapter().getItem(i) == heater(h)) return i;
		}
		return -1;
	}

	/** Flips the list tab's connect switch; on the first connect creates the password 1234. */
	protected void connect(SimulatedPeripheral h) {
		Switch connect = (Switch) row(R.id.device_list, rowOf(R.id.device_list, h)).findViewById(R.id.connect_switch);
		connect.performClick();
		idle(5000);
		DialogFragment create = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("DialogPasswordCreate");
		// The create dialog only comes on a heater's first connect. On later connects it is absent
		// or not showing, and this step is skipped.
		if (create != null && create.getDialog() != null && create.getDialog().isShowing()) {
			((EditText) create.getDialog().findViewById(R.id.new_password)).setText("1234");
			((EditText) create.getDialog().findViewById(R.id.new_password_confirm)).setText("1234");
			((AlertDialog) create.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle(5000);
		}
	}

	protected static boolean connected(EngineHost host) {
		// A host not yet known counts as not connected. 3 is the state the connect tests reach at
		// the end of the chain.
		return host != null && host.getState() == 3;
	}
}
