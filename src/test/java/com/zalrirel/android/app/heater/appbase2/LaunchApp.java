package com.zalrirel.android.app.heater.appbase2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.stubs.SimulatedHeater;
import com.zalrirel.android.stubs.SimulatedHeater2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app the way Android does, with Robolectric as the host: the manifest's application
 * class, its services bound on request, its launcher activity; two simulated heaters advertise.
 * A user finishes the first-run wizard, switches both heaters on in the list and gives each a
 * password; then the main screen's view tree is printed and the screen is written to
 * target/launch/screen.png (the list tab) and target/launch/power.png (the power tab).
 * Run: mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {RealTabHost.class, RealTabSpec.class})
public class LaunchApp {
	// Kept as a field so print can look up resource entry names for view ids.
	private AppCompatActivity activity;

	// This helper counts in seconds and moves the main looper's clock on by that much.
	private static void idle(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("application: " + app.getClass().getName());
		// Enabled before the heaters advertise and the activity starts, so the app finds Bluetooth
		// on from its first check.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		new SimulatedHeater("C0:11:22:33:44:01", "Heater A").powerOn();
		new SimulatedHeater2("C0:11:22:33:44:02", "Heater B").powerOn();

		// The host creates a manifest service when it is bound and hands its binder to the caller.
		PackageManager pm = app.getPackageManager();
		// Each manifest service is created once, up front. Its binder is registered so that any
		// bindService call for that component is connected to it; without this, binds from the app
		// would never connect.
		for (ServiceInfo info : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
			ComponentName name = new ComponentName(app, info.name);
			// The unchecked cast holds because every service entry in a manifest names a Service
			// subclass.
			Service service = Robolectric.buildService((Class<Service>) Class.forName(info.name)).create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
		}
		// This is null when the manifest declares no launcher activity, and the next line would
		// then throw.
		Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
		activity = (AppCompatActivity) Robolectric.buildActivity(
				(Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
		idle(4); // the welcome time

		// First run: the wizard lies over the main screen; each tap shows its next step.
		for (View wizard; (wizard = activity.findViewById(R.id.layout_wizard)) != null; idle(1)) {
			wizard.performClick();
		}
		// The scanner starts its LE scan on its own thread.
		for (int i = 0; i < 200 && shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty(); i++) {
			Thread.sleep(10);
		}
		idle(2);

		// The list tab: switch each heater on and answer its new-password dialog.
		TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
		tabs.getTabWidget().getChildTabViewAt(0).performClick();
		idle(1);
		ListView list = (ListView) activity.findViewById(R.id.device_list);
		// This assumes every row fits on screen, so child index equals row position.
		for (int row = 0; row < list.getCount(); row++) {
			list.getChildAt(row).findViewById(R.id.connect_switch).performClick();
			idle(3);
			DialogFragment create = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogPasswordCreate");
			// The dialog only appears for a heater that still needs a password, so rows without it
			// are passed over.
			if (create != null && create.getDialog() != null && create.getDialog().isShowing()) {
				AlertDialog dialog = (AlertDialog) create.getDialog();
				((EditText) dialog.findViewById(R.id.new_password)).setText("1234");
				((EditText) dialog.findViewById(R.id.new_password_confirm)).setText("1234");
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				idle(3);
			}
		}
		idle(2);
		for (EngineHost engine : ((ActivityMain) activity).getComponentManager().getDevices().values()) {
			System.out.println("heater " + engine.getName() + " " + engine.getDeviceName() + " state "
					+ engine.getState() + (engine.isAutoConnect() ? " connected" : ""));
		}
		View root = activity.getWindow().getDecorView();
		print(root, "");
		write(root, "screen.png");
		// Tab 1 is the power tab that power.png captures.
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		idle(2);
		print(tabs.getCurrentView(), "");
		write(root, "power.png");
	}

	/** The views on screen: class, id name, text. */
	private void print(View view, String indent) {
		// Views that are INVISIBLE or GONE are skipped together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) return;
		String id = "";
		try {
			id = view.getId() == View.NO_ID ? "" : " #" + activity.getResources().getResourceEntryName(view.getId());
		} catch (Resources.NotFoundException e) {
			// Ids with no resource entry, such as generated ones, are printed in hex instead.
			id = " #0x" + Integer.toHexString(view.getId());
		}
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text
				+ " " + view.getWidth() + "x" + view.getHeight());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}

	private static void write(View root, String name) throws Exception {
		// The root must already be laid out, because createBitmap throws on a zero width or
		// height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/launch", name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + file.getAbsolutePath());
	}
}
