/*
 * Shows RenameDialog with a title, the current name, a minimum and maximum length and an index,
 * with a Target fragment set as its target. Results come back through Target.onActivityResult. The
 * test checks the error text for a name that is too short and one that is too long, then the OK
 * result and the cancel result.
 */
package com.zalrirel.android.app.base.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rename dialog a colour preset is renamed with: the name must fit the bounds, in bytes. */
@RunWith(RobolectricTestRunner.class)
public class RenameDialogTest {

	/**
	 * Keeps only the last result code and intent it was sent, so each assertion sees the most
	 * recent button press.
	 */
	public static class Target extends Fragment {
		int result;
		Intent data;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			result = resultCode;
			this.data = data;
		}
	}

	@Test
	public void renamesWithinBounds() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		Target target = new Target();
		activity.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
		RenameDialog rename = new RenameDialog();
		Bundle args = new Bundle();
		args.putString("key.title", "Preset 4");
		args.putString("key.name", "Warm");
		// The bounds are 2 to 8. "A" falls below the minimum of 2. The five Ä characters would fit
		// 8 as characters, so their too-long error shows that the bound counts bytes.
		args.putInt("key.name.length.min", 2);
		args.putInt("key.name.length.max", 8);
		args.putInt("key.index", 3);
		rename.setArguments(args);
		rename.setTargetFragment(target, 0);
		rename.show(activity.getSupportFragmentManager(), "DialogRename");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) rename.getDialog();
		EditText name = (EditText) dialog.findViewById(AppResources.ViewIds.name);
		assertEquals("Warm", name.getText().toString());

		name.setText("A");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(activity.getString(AppResources.ResourceIds.name_too_short), name.getError().toString());
		name.setText("\u00c4\u00c4\u00c4\u00c4\u00c4");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(activity.getString(AppResources.ResourceIds.name_too_long), name.getError().toString());
		// Neither rejected name sent a result, so the target still has no intent.
		assertNull(target.data);

		name.setText("Cosy");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Activity.RESULT_OK, target.result);
		// A valid name comes back with RESULT_OK, the index passed in and the new name.
		assertEquals(3, target.data.getIntExtra("key.index", -1));
		assertEquals("Cosy", target.data.getStringExtra("key.name"));

		// Pressing the negative button reports RESULT_CANCELED to the same target.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(Activity.RESULT_CANCELED, target.result);
	}
}
