/*
 * Drives the heater list screen against two simulated heaters, one of each simulator kind, and
 * checks it through the views a user touches. One test connects the first heater and uses its
 * row's switch to disconnect it. The other powers it off and deletes it through the name's
 * long-press popup, then checks that it is gone from the engines, the list rows and the database.
 * JUnit builds a new instance for each test, so the fields give each test fresh simulators.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Switch;

import com.zalrirel.android.app.heater.service.storage.HeaterDatabase;
import com.zalrirel.android.stubs.SimulatedHeater;
import com.zalrirel.android.stubs.SimulatedHeater2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceListFragmentTest extends ScreenTestBase {
	private final SimulatedHeater a = new SimulatedHeater("00:11:22:33:44:01", "Alpha");
	private final SimulatedHeater2 b = new SimulatedHeater2("00:11:22:33:44:02", "Beta");

	@Test
	public void listShowsBothHeatersAndItsSwitchConnectsAndDisconnects() {
		launch(a, b);
		// The adapter already counts both heaters before either one is connected.
		assertEquals(2, ((ListView) activity.findViewById(R.id.device_list)).getAdapter().getCount());

		connect(a);
		assertTrue(a.isConnected());
		assertEquals(3, heater(a).getState());
		// The row is found by heater rather than by position, and its switch is checked once
		// connect has finished.
		Switch connect = (Switch) row(R.id.device_list, rowOf(R.id.device_list, a)).findViewById(R.id.connect_switch);
		assertTrue(connect.isChecked());

		// Clicking the checked switch is the disconnect path, and the wait gives the simulator
		// time to see the link drop.
		connect.performClick();
		idle(3000);
		assertFalse(a.isConnected());
	}

	@Test
	public void deleteForgetsARememberedHeater() {
		launch(a, b);
		connect(a);
		// After this step heater a is still remembered but no longer connected.
		a.powerOff();
		idle(3000);

		// a row drawn for the stored heater, then reused for the one that is not stored, offers nothing
		ListView list = (ListView) activity.findViewById(R.id.device_list);
		View reused = row(R.id.device_list, rowOf(R.id.device_list, a));
		list.getAdapter().getView(rowOf(R.id.device_list, b), reused, list);
		// performLongClick returns false when no listener handles it, so this fails if a's handler
		// survived the rebind to b.
		assertFalse(reused.findViewById(R.id.name).performLongClick());

		row(R.id.device_list, rowOf(R.id.device_list, a)).findViewById(R.id.name).performLongClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The popup is not drawn, so its first item is clicked by calling the listener that the
		// shadow kept.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
		idle(1000);

		// A missing row shows up as -1 from rowOf.
		assertNull(heater(a));
		assertEquals(-1, rowOf(R.id.device_list, a));
		assertTrue(new HeaterDatabase(activity).getDevices().isEmpty());
	}
}
