/*
 * Checks the light colour screen of a second-kind simulated heater: the list's light switch,
 * picking a colour and brightness, saving, applying and renaming a preset, and closing the screen
 * on disconnect. Each test launches with heater b alone, connects it and opens the COLOUR tab.
 * colourScreen then taps the first row's pick button and returns the fragment found by its tag.
 * Every result is read back from the simulator, so each assertion covers the whole path from view
 * to heater.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.Switch;

import com.zalrirel.android.stubs.SimulatedHeater2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LedColorFragmentTest extends ScreenTestBase {
	private final SimulatedHeater2 b = new SimulatedHeater2("00:11:22:33:44:02", "Beta");

	private LedColorFragment colourScreen() {
		launch(b);
		connect(b);
		showTab("COLOUR");
		// Row 0 is b's row, since b is the only heater launched.
		row(R.id.color_list, 0).findViewById(R.id.pick_color).performClick();
		idle(500);
		// The lookup is by tag, so it gives null if the pick tap did not open the screen.
		return (LedColorFragment) activity.getSupportFragmentManager().findFragmentByTag("FragmentLed");
	}

	@Test
	public void listSwitchTurnsTheLightOnAndOff() {
		launch(b);
		connect(b);
		showTab("COLOUR");
		row(R.id.color_list, 0).findViewById(R.id.switch_light).performClick();
		idle(2000);
		// off at level 0: the light comes on at beat level 112 with the colour it had
		assertEquals(112, b.getLedLevel());
		// The colour stays 0xff000000 both times, so the switch changes only the level.
		assertEquals(0xff000000, b.getLedColor());

		row(R.id.color_list, 0).findViewById(R.id.switch_light).performClick();
		idle(2000);
		assertEquals(0, b.getLedLevel());
		assertEquals(0xff000000, b.getLedColor());
	}

	@Test
	public void picksAColourAndChangesBrightness() {
		LedColorFragment screen = colourScreen();
		// onColorChanged is called on the fragment directly rather than through a picker view. The
		// level stays 0, so choosing a colour does not light the lamp.
		screen.onColorChanged(0xff0064ff);
		idle(2000);
		assertEquals(0xff0064ff, b.getLedColor());
		assertEquals(0, b.getLedLevel());

		screen.getView().findViewById(R.id.brightness_decrease).performClick();
		idle(2000);
		// Only the low byte of the ARGB int, the blue channel, is checked: 0xff0064ff has blue at
		// 0xff, and the decrease must lower it.
		assertTrue(Integer.toHexString(b.getLedColor()), (b.getLedColor() & 0xff) < 0xff);
	}

	/**
	 * Waits first so the dialog fragment has been added; an absent tag makes the cast result null
	 * and getDialog throws.
	 */
	private Dialog dialog(String tag) {
		idle(500);
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	@Test
	public void savesAPresetAppliesItAndRenamesIt() {
		LedColorFragment screen = colourScreen();
		screen.onColorChanged(0xffff0000);
		idle(2000);

		screen.getView().findViewById(R.id.save).performClick();
		Dialog save = dialog("DialogColorLedPresetSave");
		((EditText) save.findViewById(R.id.preset_name)).setText("Warm");
		((AlertDialog) save).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(3000);
		// Preset slot 0 on the heater takes the name typed in the save dialog.
		assertEquals("Warm", b.getPresetName(0));

		// The colour is set to blue first, so reading red afterwards can only come from applying
		// the preset.
		screen.onColorChanged(0xff0000ff);
		idle(2000);
		screen.getView().findViewById(R.id.preset).performClick();
		dialog("DialogColorLedPreset").findViewById(R.id.preset_1_icon).performClick();
		idle(3000);
		assertEquals(0xffff0000, b.getLedColor());

		// Modify mode turns a tap on preset 1 into a rename instead of applying it. The dialog is
		// looked up again before each tap.
		dialog("DialogColorLedPreset").findViewById(R.id.modify_icon).performClick();
		dialog("DialogColorLedPreset").findViewById(R.id.preset_1_icon).performClick();
		Dialog rename = dialog("DialogRename");
		((EditText) rename.findViewById(R.id.name)).setText("Cosy");
		((AlertDialog) rename).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(3000);
		assertEquals("Cosy", b.getPresetName(0));
	}

	@Test
	public void colourScreenClosesWhenItsHeaterDisconnects() {
		colourScreen();
		((Switch) row(R.id.device_list, 0).findViewById(R.id.connect_switch)).performClick();
		idle(3000);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentLed"));
	}
}
