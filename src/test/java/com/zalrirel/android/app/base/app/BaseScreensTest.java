package com.zalrirel.android.app.base.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrirel.android.app.heater.appbase.HeaterActivityControllerTest;
import com.zalrirel.android.app.heater.appbase2.ActivityMain;
import com.zalrirel.android.app.heater.appbase2.R;
import com.zalrirel.android.app.heater.appbase2.SetupHelper;
import com.zalrirel.android.app.heater.service.HeaterService;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.heater.characteristic.HeaterProfile;
import com.zalrirel.android.stubs.SimulatedHeater;
import com.zalrirel.android.util.Logger2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Feedback and firmware update, run in the app's activity with the heater service bound. */
@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest {
	private static final String ADDRESS = "C0:11:22:33:44:01";
	private SimulatedHeater heater;
	private ActivityMain activity;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		SetupHelper.markComplete(app);
		HeaterService service = Robolectric.buildService(HeaterService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HeaterService.class),
				service.onBind(new Intent()));
		heater = new SimulatedHeater(ADDRESS, "Heater 1", "W310-3.0", HeaterProfile.FIRMWARE_KEY + "-3.2", "SW-3.0");
		heater.powerOn();
		activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		HeaterActivityControllerTest.waitForScan();
		idle(4);
	}

	@After
	public void tearDown() {
		Logger2.setLogToFile(false);
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private Fragment fragment(String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private AlertDialog dialog(String tag) {
		DialogFragment f = (DialogFragment) fragment(tag);
		return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : (AlertDialog) f.getDialog();
	}

	private void click(int viewId) {
		activity.findViewById(viewId).performClick();
		idle(1);
	}

	private EngineHost connect() {
		EngineHost engine = activity.getComponentManager().getDevice(ADDRESS);
		engine.start();
		idle(3);
		AlertDialog create = dialog("DialogPasswordCreate");
		((EditText) create.findViewById(R.id.new_password)).setText("1234");
		((EditText) create.findViewById(R.id.new_password_confirm)).setText("1234");
		create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(3);
		assertEquals(3, engine.getState());
		return engine;
	}

	private void openFeedbackMenu() {
		FeedbackMenuFragment menu = new FeedbackMenuFragment();
		Bundle args = new Bundle();
		args.putInt("key.container.id", R.id.activity_main_container);
		menu.setArguments(args);
		activity.getSupportFragmentManager().beginTransaction()
				.replace(R.id.activity_main_container, menu, "FragmentFeedbackMenu").commit();
		idle(1);
	}

	/** Capture on asks to reproduce the issue; capture off offers to send, and OK goes on to the feedback questions. */
	@Test
	public void capturesLogThenOffersFeedback() {
		openFeedbackMenu();
		click(R.id.button_capture_log);
		assertTrue(Logger2.isLogToFile());
		assertEquals(activity.getString(R.string.stop_capturing_log),
				((TextView) activity.findViewById(R.id.button_capture_log)).getText().toString());
		dialog("DialogOk").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Logger2.info("Test", "the issue happens");

		click(R.id.button_capture_log);
		assertFalse(Logger2.isLogToFile());
		dialog("DialogOkCancel").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		assertNotNull(fragment("FragmentFeedbackQ1"));
		assertTrue(Logger2.getLogFile().length() > 0);
	}

	/** Feedback on a connected heater: the chooser lists it, and send mails the report with the log attached. */
	@Test
	public void sendsFeedbackForChosenHeater() {
		connect();
		Logger2.setLogToFile(true);
		Logger2.info("Test", "the issue happens");
		openFeedbackMenu();
		click(R.id.button_send_feedback);
		click(R.id.button_yes);
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		assertEquals(1, list.getCount());
		assertTrue(shadowOf(list).performItemClick(0));
		idle(1);

		assertTrue(((CheckBox) activity.findViewById(R.id.attach_log)).isChecked());
		assertEquals(activity.getString(R.string.firmware_version, 3.0f, 3.2f, 3.0f),
				((TextView) activity.findViewById(R.id.device_version)).getText().toString());
		((EditText) activity.findViewById(R.id.detail)).setText("It beeps twice");
		click(R.id.action);
		assertEquals(activity.getString(R.string.no_email_client), ShadowToast.getTextOfLatestToast());

		Intent send = new Intent(Intent.ACTION_SEND).setType("plain/text");
		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new android.content.pm.ActivityInfo();
		mailApp.activityInfo.packageName = "mail";
		mailApp.activityInfo.name = "mail.Compose";
		mailApp.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, mailApp);
		click(R.id.action);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(activity.getString(R.string.mail_to), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(activity.getString(R.string.email_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Heater 1"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("It beeps twice"));
		assertEquals(Uri.fromFile(Logger2.getLogFile()), mail.getParcelableExtra(Intent.EXTRA_STREAM));

		click(R.id.back);
		assertNotNull(fragment("FragmentFeedbackMenu"));
		assertNull(fragment("FragmentFeedback"));
	}

	private void startFirmwareUpdate() {
		FirmwareUpdateDialog update = new FirmwareUpdateDialog();
		Bundle args = new Bundle();
		args.putString("key.device.address", ADDRESS);
		update.setArguments(args);
		update.show(activity.getSupportFragmentManager(), "DialogFirmwareUpdate");
	}

	/** The update sends the bundled image for the heater's versions; the heater then runs it and reports success. */
	@Test
	public void updatesFirmware() {
		connect();
		startFirmwareUpdate();
		idle(60);
		assertEquals(1, heater.getFirmwareUpdateCount());
		assertEquals("W310_v3.3_HW3.0_20161125", new String(heater.getLastImage(), 16, 24));
		assertNull(dialog("DialogFirmwareUpdate"));
		assertNotNull(dialog("DialogOk"));
	}

	/** Cancel stops a running transfer: the heater keeps its image. */
	@Test
	public void cancelStopsFirmwareUpdate() {
		connect();
		startFirmwareUpdate();
		ProgressBar bar = null;
		for (int i = 0; i < 100000 && (bar == null || bar.getProgress() < 10); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			AlertDialog update = dialog("DialogFirmwareUpdate");
			if (update != null) bar = (ProgressBar) update.findViewById(R.id.firmware_update_progress_bar);
		}
		dialog("DialogFirmwareUpdate").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(60);
		assertEquals(0, heater.getFirmwareUpdateCount());
		assertNull(dialog("DialogFirmwareUpdate"));
	}
}
