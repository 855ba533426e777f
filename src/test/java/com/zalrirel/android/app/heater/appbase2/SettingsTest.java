/*
 * Drives each settings screen of ActivityMain against one simulated heater, Alpha, and checks what
 * reaches the heater or what the screen shows. Most tests go through open, which launches,
 * connects (creating password 1234) and then walks the SETTING tab's menu with entry; the guide
 * and about tests call launch with no heater and use entry directly. Screens are found by tag as
 * child fragments of FragmentSetting. Every interaction is followed by idle so the main looper
 * delivers the heater's answer before the assertion.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrirel.android.stubs.SimulatedHeater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ScreenTestBase {
	private final SimulatedHeater a = new SimulatedHeater("00:11:22:33:44:01", "Alpha");

	/**
	 * Returns null when no child fragment has that tag; FragmentSetting itself must already exist,
	 * or the chained call fails.
	 */
	private Fragment setting(String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag("FragmentSetting")
				.getChildFragmentManager().findFragmentByTag(tag);
	}

	/** Opens a settings entry and, for the per-heater ones, picks the heater. */
	private Fragment open(int titleRes, String screenTag) {
		launch(a);
		connect(a);
		return entry(titleRes, screenTag);
	}

	/** Presses the screen's Save and lets the heater answer. */
	private void save(Fragment screen) {
		screen.getView().findViewById(R.id.action).performClick();
		idle(5000);
	}

	/**
	 * The loop has no break, so every menu row with that title is clicked. When the entry needs a
	 * heater, FragmentChooseDevice appears and row 0 is picked, which is Alpha because it is the
	 * only heater launched. Returns null when no child screen carries screenTag.
	 */
	private Fragment entry(int titleRes, String screenTag) {
		showTab("SETTING");
		ListView menu = ((ListFragment) setting("FragmentSettingMenu")).getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((SettingMenuFragment.MenuItem2) menu.getAdapter().getItem(i)).titleRes == titleRes) {
				menu.performItemClick(null, i, i);
			}
		}
		idle(500);
		if (setting("FragmentChooseDevice") != null) {
			((ListFragment) setting("FragmentChooseDevice")).getListView().performItemClick(null, 0, 0);
			idle(500);
		}
		return setting(screenTag);
	}

	@Test
	public void renameSendsTheNameAndRefusesOneTooShort() {
		Fragment screen = open(R.string.name_change, "FragmentRename");
		EditText name = (EditText) screen.getView().findViewById(R.id.rename);

		// An empty name must be refused with the name_too_short error on the field before the
		// valid name is sent.
		name.setText("");
		save(screen);
		assertEquals(activity.getString(R.string.name_too_short), name.getError().toString());

		name.setText("Kitchen");
		save(screen);
		assertEquals("Kitchen", a.getName());
	}

	@Test
	public void tiltSensitivitySavesTheSliderValue() {
		Fragment screen = open(R.string.tilt_sensitivity, "FragmentTiltSensitivity");
		((SeekBar) screen.getView().findViewById(R.id.tilt_sensitivity_seekbar)).setProgress(70);
		save(screen);
		// The slider is expected to reach the heater inverted against 160: progress 70 must arrive
		// as raw 90.
		assertEquals(160 - 70, a.getTiltSensitivityRaw());
	}

	@Test
	public void changePasswordSendsTheNewOneAndRejectsAMismatch() {
		Fragment screen = open(R.string.password, "FragmentChangePassword");
		EditText old = (EditText) screen.getView().findViewById(R.id.old_password);
		EditText fresh = (EditText) screen.getView().findViewById(R.id.new_password);
		EditText retype = (EditText) screen.getView().findViewById(R.id.retype_new_password);

		// The old password 1234 is the one connect created; the mismatching retype must leave it
		// unchanged on the heater.
		old.setText("1234");
		fresh.setText("5678");
		retype.setText("9999");
		save(screen);
		assertEquals(activity.getString(R.string.password_mismatch), fresh.getError().toString());
		assertEquals("1234", a.getPassword());

		retype.setText("5678");
		save(screen);
		assertEquals("5678", a.getPassword());
	}

	@Test
	public void indicatorSwitchTurnsTheLedOffAndOn() {
		Fragment screen = open(R.string.indicator_led, "FragmentIndicator");
		ListView list = ((ListFragment) screen).getListView();
		Switch indicator = (Switch) list.getAdapter().getView(0, null, list).findViewById(R.id.indicator_switch);
		assertTrue(indicator.isChecked());

		indicator.performClick();
		idle(2000);
		assertFalse(a.isIndicatorOn());
		// getView with no convertView builds a new row, so the second click goes to a switch drawn
		// from the state after the first click.
		indicator = (Switch) list.getAdapter().getView(0, null, list).findViewById(R.id.indicator_switch);
		indicator.performClick();
		idle(2000);
		assertTrue(a.isIndicatorOn());
	}

	@Test
	public void signalStrengthShowsTheLinkQuality() {
		Fragment screen = open(R.string.signal_strength, "FragmentSignal");
		// The row is read only after three more seconds of looper time, and must then show the
		// good text.
		idle(3000);
		ListView list = ((ListFragment) screen).getListView();
		TextView quality = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.signal_strength);
		assertEquals(activity.getString(R.string.good), quality.getText().toString());
	}

	@Test
	public void guideEntryOpensItsFaultDialog() {
		// No heater is launched, so the guide entry opens without FragmentChooseDevice; its first
		// row must open DialogFault showing the first cause's text.
		launch();
		Fragment guide = entry(R.string.troubleshoot_guide, "FragmentGuide");
		((ListFragment) guide).getListView().performItemClick(null, 0, 0);
		idle(500);
		Fragment fault = setting("DialogFault");
		TextView cause = (TextView) ((android.support.v4.app.DialogFragment) fault).getDialog().findViewById(R.id.cause_detail);
		assertEquals(activity.getString(R.string.guide_cause_1), cause.getText().toString());
	}

	@Test
	public void aboutAndShowWizardAgain() {
		launch();
		assertNotNull(entry(R.string.about, FragmentAbout.class.getName()));
		setting(FragmentAbout.class.getName()).getView().findViewById(R.id.back).performClick();
		idle(500);

		// No settings screen is looked for here, and the result of entry is ignored; the check is
		// that FragmentWizard appears in the activity's own fragment manager.
		entry(R.string.show_wizard_again, "none");
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentWizard"));
	}
}
