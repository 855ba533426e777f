/*
 * Starts ActivityMain with HeaterService's binder registered for bindService. It advances the main
 * looper in simulated seconds and drives the app through its tabs, list switches, dialogs and
 * settings entries. The helpers build on one another: start launches the app and waits for the
 * welcome screen and the scan, startSetUp marks setup complete first so the wizard is skipped,
 * switchOn flips a heater's list switch and returns the latest dialog, and connect enters a
 * matching password into it. The Config shadows swap in RealTabHost and RealTabSpec for the tab
 * widgets.
 */
package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalrirel.android.app.heater.appbase.HeaterActivityControllerTest;
import com.zalrirel.android.app.heater.service.HeaterService;
import com.zalrirel.android.heater.characteristic.HeaterProfile;
import com.zalrirel.android.lock.engine.impl.DeviceSecurity;
import com.zalrirel.android.stubs.SimulatedHeater;
import com.zalrirel.android.stubs.SimulatedHeater2;
import com.zalrirel.android.util.Logger2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The app as it starts: ActivityMain with the bound HeaterService, driven through its screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabSpec.class})
public class ActivityMainTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	// Kept as fields so a test can destroy the activity and service and then launch them again.
	private HeaterService service;
	private ActivityController<ActivityMain> controller;
	private ActivityMain activity;

	@Before
	public void setUp() {
		shadowOf(adapter).setEnabled(true);
	}

	@After
	public void tearDown() {
		// File logging is switched on by the feedback test and is static state, so it is turned
		// off after every test.
		Logger2.setLogToFile(false);
	}

	private static void idle(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Starts the app; the host creates HeaterService when the activity binds it. */
	private void launch() {
		// The service is created first and its binder registered, so the activity's bind during
		// setup receives it.
		service = Robolectric.buildService(HeaterService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HeaterService.class),
				service.onBind(new Intent()));
		controller = Robolectric.buildActivity(ActivityMain.class).setup();
		activity = controller.get();
	}

	// Four seconds for the welcome screen, a real-time wait for the scanner thread, then two more
	// seconds for the heater to advertise.
	private void start() {
		launch();
		idle(4);
		HeaterActivityControllerTest.waitForScan();
		idle(2);
	}

	private void startSetUp() {
		SetupHelper.markComplete(app);
		start();
	}

	private TabHost tabs() {
		return (TabHost) activity.findViewById(android.R.id.tabhost);
	}

	// Clicks tabs in order until the current tag matches. If no tag matches, the last tab clicked
	// stays selected.
	private void tab(String tag) {
		TabHost tabs = tabs();
		for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
			tabs.getTabWidget().getChildTabViewAt(i).performClick();
			if (tag.equals(tabs.getCurrentTabTag())) break;
		}
		idle(1);
	}

	/** The connect switch of the heater's row in the list tab. */
	private Switch listSwitch(String name) {
		tab("LIST");
		ListView list = (ListView) activity.findViewById(R.id.device_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
				return (Switch) list.getChildAt(i).findViewById(R.id.connect_switch);
			}
		}
		return null;
	}

	// After the switch is clicked and three seconds pass, the latest alert dialog is normally the
	// password dialog.
	private AlertDialog switchOn(String name) {
		listSwitch(name).performClick();
		idle(3);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void enter(AlertDialog dialog, String password, String confirm) {
		((EditText) dialog.findViewById(R.id.new_password)).setText(password);
		((EditText) dialog.findViewById(R.id.new_password_confirm)).setText(confirm);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(3);
	}

	// Checks that the list switch stays on once the password has been created.
	private void connect(String name) {
		enter(switchOn(name), "1234", "1234");
		assertTrue(listSwitch(name).isChecked());
	}

	/** Clicks the settings entry with this title; returns the menu list. */
	private ListView settings(int title) {
		tab("SETTING");
		ListView menu = (ListView) activity.findViewById(R.id.tab_setting_container).findViewById(android.R.id.list);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((SettingMenuFragment.MenuItem2) menu.getAdapter().getItem(i)).titleRes == title) {
				menu.performItemClick(null, i, i);
				idle(1);
				return menu;
			}
		}
		return null;
	}

	private SimulatedHeater heater(String name) {
		// Every heater built here uses the same address, so each test powers on at most one of
		// them.
		SimulatedHeater heater = new SimulatedHeater("C0:11:22:33:44:01", name);
		heater.powerOn();
		return heater;
	}

	/** The welcome screen shows first and gives way to the main screen on the power tab. */
	@Test
	public void welcomeGivesWayToMainScreen() {
		SetupHelper.markComplete(app);
		// No idle before the first check, so the welcome fragment is caught while it is still
		// there. Four seconds later it is gone.
		launch();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentWelcome"));
		idle(4);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentWelcome"));
		assertEquals("POWER", tabs().getCurrentTabTag());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_power_container).getVisibility());
	}

	/** On a first run the wizard lies over the main screen; once tapped through it is not shown again. */
	@Test
	public void wizardShowsOnlyOnFirstRun() {
		start();
		assertNotNull(activity.findViewById(R.id.layout_wizard));
		// Taps the wizard up to ten times. Setup must stay incomplete until the wizard disappears.
		for (int i = 0; i < 10 && activity.findViewById(R.id.layout_wizard) != null; i++) {
			assertFalse(SetupHelper.isComplete(app));
			activity.findViewById(R.id.layout_wizard).performClick();
			idle(1);
		}
		assertTrue(SetupHelper.isComplete(app));

		// A second start builds a new activity, and with setup now complete it opens straight onto
		// the power tab.
		controller.pause().stop().destroy();
		start();
		assertNull(activity.findViewById(R.id.layout_wizard));
		assertEquals("POWER", tabs().getCurrentTabTag());
	}

	/** With Bluetooth off the app asks to switch it on; once it is on the scan finds the heater. */
	@Test
	public void asksForBluetoothAndScansWhenOn() {
		// Bluetooth is off before launch, so the activity asks for it with ACTION_REQUEST_ENABLE
		// and the heater cannot be listed.
		shadowOf(adapter).setEnabled(false);
		heater("Heater 1");
		startSetUp();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		assertNull(listSwitch("Heater 1"));

		shadowOf(adapter).setEnabled(true);
		// The STATE_ON broadcast is what starts the scan, after which the heater appears in the
		// list.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		HeaterActivityControllerTest.waitForScan();
		idle(2);
		assertNotNull(listSwitch("Heater 1"));
	}

	/**
	 * A found heater is listed; once connected it is stored, and the next start restores it: when it
	 * comes in range it reconnects and asks for its password (a wrong one asks again).
	 */
	@Test
	public void listsFoundHeaterAndRestoresKnownOne() throws InterruptedException {
		SimulatedHeater heater = heater("Heater 1");
		startSetUp();
		assertFalse(listSwitch("Heater 1").isChecked());
		connect("Heater 1");

		// Tears down both the activity and the service and powers off the heater. After the
		// relaunch, the known heater is already in the component manager before it advertises.
		controller.pause().stop().destroy();
		service.onDestroy();
		heater.powerOff();
		start();
		assertNotNull(activity.getComponentManager().getDevice(heater.getAddress()));
		heater.powerOn();
		AlertDialog verify = null;
		// Each round sleeps 10 ms of real time for the new scanner thread and idles one simulated
		// second. It stops once the latest dialog has a password field, or after 300 rounds.
		for (int i = 0; i < 300 && (verify == null || verify.findViewById(R.id.password) == null); i++) {
			Thread.sleep(10); // the new scanner starts on its own thread
			idle(1);
			verify = ShadowAlertDialog.getLatestAlertDialog();
		}
		((EditText) verify.findViewById(R.id.password)).setText("9999");
		verify.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(3);
		verify = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.password_wrong),
				((EditText) verify.findViewById(R.id.password)).getError().toString());
		((EditText) verify.findViewById(R.id.password)).setText("1234");
		verify.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(3);
		assertTrue(listSwitch("Heater 1").isChecked());
	}

	/** A new heater asks for a password: a mismatch keeps the dialog open, cancel disconnects. */
	@Test
	public void newHeaterAsksForPassword() {
		SimulatedHeater heater = heater("Heater 1");
		startSetUp();
		AlertDialog create = switchOn("Heater 1");
		// Mismatched entries keep the dialog open and put password_mismatch on the first field.
		enter(create, "1234", "4321");
		assertTrue(create.isShowing());
		assertEquals(activity.getString(R.string.password_mismatch),
				((EditText) create.findViewById(R.id.new_password)).getError().toString());

		// Cancel must leave the heater disconnected with its switch off and no password stored on
		// it.
		create.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(3);
		assertFalse(create.isShowing());
		assertFalse(heater.isConnected());
		assertFalse(listSwitch("Heater 1").isChecked());
		assertNull(heater.getPassword());
	}

	/**
	 * A heater that will not pair offers to reduce security; OK remembers it and leaves a recover
	 * entry in the settings, which restores the security level.
	 */
	@Test
	public void reducedSecurityCanBeRecovered() {
		SimulatedHeater2 heater = new SimulatedHeater2("C0:11:22:33:44:02", "Heater 2", "W31X-5.0",
				HeaterProfile.FIRMWARE_KEY + "-2.1", "SW-1.0");
		heater.powerOn();
		startSetUp();
		listSwitch("Heater 2").performClick();
		// The user declines the pairing request.
		BluetoothDevice device = heater.getDevice();
		// Runs tasks one at a time until the simulated device reports BONDED, at most 5000, then
		// sets BOND_NONE and broadcasts it. To the app this looks as if the user declined pairing.
		for (int i = 0; i < 5000 && device.getBondState() != BluetoothDevice.BOND_BONDED; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
		idle(3);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.device_compatibility_issue_reduce_security_level),
				shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		assertTrue(DeviceSecurity.isSecurityReduced(app));

		// Clicking the recover entry restores the security level and shows a toast. A second
		// lookup then returns null because the entry is gone.
		ListView menu = settings(R.string.recover_security_level);
		assertNotNull("the recover entry is in the settings", menu);
		assertFalse(DeviceSecurity.isSecurityReduced(app));
		assertEquals(activity.getString(R.string.recover_security_level_done), ShadowToast.getTextOfLatestToast());
		assertNull(settings(R.string.recover_security_level));
	}

	/** A tilt while the app is in the background is warned of when it comes back; OK clears it. */
	@Test
	public void warnsOfTiltOnReturn() {
		SimulatedHeater heater = heater("Heater 1");
		startSetUp();
		connect("Heater 1");
		// The tilt happens while the app is stopped. Resetting the dialog record means the latest
		// dialog after resuming is the one the return produced.
		controller.pause().stop();
		heater.tilt();
		idle(2);
		ShadowAlertDialog.reset();
		controller.restart().resume();
		idle(1);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.tilt_warning), shadowOf(warning).getMessage().toString());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(2);
		assertFalse(heater.isTilted());
		assertFalse(warning.isShowing());
	}

	/**
	 * An outdated heater is announced; the firmware screen updates it, with progress, to the success
	 * dialog. Reconnected after its reboot, it is offered no update again.
	 */
	@Test
	public void updatesFirmwareFromFirmwareScreen() {
		SimulatedHeater heater = heater("Heater 1");
		startSetUp();
		connect("Heater 1");
		// Connecting the default heater raises the firmware update notification toast with its
		// name.
		assertEquals(activity.getString(R.string.firmware_update_notification, "Heater 1"),
				ShadowToast.getTextOfLatestToast());

		settings(R.string.firmware_update);
		ListView list = (ListView) activity.findViewById(R.id.tab_setting_container).findViewById(android.R.id.list);
		list.getChildAt(0).findViewById(R.id.button_update).performClick();
		int midway = 0;
		AlertDialog dialog = null;
		// The short-circuit keeps dialog from being read until an update has completed. The loop
		// ends once the latest dialog no longer has a progress bar, which is the success dialog.
		// midway keeps the highest progress below 100 seen while the bar was shown, and the test
		// requires it to pass 50.
		for (int i = 0; i < 100000 && (heater.getFirmwareUpdateCount() == 0
				|| dialog.findViewById(R.id.firmware_update_progress_bar) != null); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.firmware_update_progress_bar);
			if (bar != null && bar.isShown() && bar.getProgress() < 100) midway = Math.max(midway, bar.getProgress());
		}
		assertTrue("progress is shown", midway > 50);
		assertEquals(1, heater.getFirmwareUpdateCount());
		assertEquals(activity.getString(R.string.firmware_update_success), shadowOf(dialog).getMessage().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clearing toasts means a new update announcement after the reconnect would be caught. The
		// ten seconds cover the heater's reboot and reconnect, which asks for the password again.
		ShadowToast.reset();
		idle(10);
		AlertDialog verify = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) verify.findViewById(R.id.password)).setText("1234");
		verify.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(3);
		assertTrue(listSwitch("Heater 1").isChecked());
		assertNull(ShadowToast.getTextOfLatestToast());
		tab("SETTING");
		// getView with a null convertView builds a fresh row from the adapter's current data, so
		// the disabled button reflects the updated heater.
		assertFalse(list.getAdapter().getView(0, null, list).findViewById(R.id.button_update).isEnabled());
	}

	private void clickInSettings(int id) {
		activity.findViewById(R.id.tab_setting_container).findViewById(id).performClick();
		idle(1);
	}

	/**
	 * Feedback from the settings: a captured log, then the e-mail for the chosen heater with its
	 * versions and the log attached (a toast while no e-mail app is there).
	 */
	@Test
	public void mailsFeedbackWithCapturedLog() {
		heater("Heater 1");
		startSetUp();
		connect("Heater 1");
		settings(R.string.feedback);
		// The first click turns file logging on and the second turns it off, each confirmed by a
		// dialog. The line logged between them makes the log file non-empty.
		clickInSettings(R.id.button_capture_log);
		assertTrue(Logger2.isLogToFile());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Logger2.info("Test", "the issue happens");
		clickInSettings(R.id.button_capture_log);
		assertFalse(Logger2.isLogToFile());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		// Answers yes, then picks the first listed heater. Sending with no app able to handle the
		// mail gives the no_email_client toast.
		clickInSettings(R.id.button_yes);
		((ListView) activity.findViewById(R.id.tab_setting_container).findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		idle(1);
		clickInSettings(R.id.action);
		assertEquals(activity.getString(R.string.no_email_client), ShadowToast.getTextOfLatestToast());

		// Registers a handler for ACTION_SEND with type plain/text, so the second send starts that
		// activity instead of showing the toast.
		Intent send = new Intent(Intent.ACTION_SEND).setType("plain/text");
		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new ActivityInfo();
		mailApp.activityInfo.packageName = "mail";
		mailApp.activityInfo.name = "mail.Compose";
		mailApp.activityInfo.applicationInfo = new ApplicationInfo();
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, mailApp);
		clickInSettings(R.id.action);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		// The mail text must carry the heater's versions formatted as 3.1, 2.0 and 3.1, and the
		// attached stream must be the log file.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.firmware_version, 3.1f, 2.0f, 3.1f)));
		assertEquals(Uri.fromFile(Logger2.getLogFile()), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(Logger2.getLogFile().length() > 0);
	}

	/** Five idle minutes in the background end the app; coming back sooner keeps it. */
	@Test
	public void finishesAfterFiveIdleMinutesInBackground() {
		startSetUp();
		controller.pause().stop();
		// Four minutes in the background and then a return resets the idle count, so two more
		// minutes in the foreground do not end the app.
		idle(4 * 60);
		controller.restart().resume();
		idle(2 * 60);
		assertFalse(activity.isFinishing());

		controller.pause().stop();
		idle(4 * 60);
		assertFalse(activity.isFinishing());
		// Four minutes plus one more, five in all, in the background end the app.
		idle(60);
		assertTrue(activity.isFinishing());
	}
}
