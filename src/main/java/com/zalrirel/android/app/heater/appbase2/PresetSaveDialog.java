/*
 * Asks the user to pick a preset slot and a name, then reports the choice to the target fragment.
 * Arguments give the colour swatch, the current name per slot, the device name used as title and
 * the byte length limits. The OK and Cancel buttons are rewired once the dialog shows, so OK
 * closes only after validatePresetName passes, sending RESULT_OK with preset.index and
 * preset.name; Cancel sends RESULT_CANCELED with no data.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class PresetSaveDialog extends BaseDialogFragment implements AdapterView.OnItemSelectedListener {

	/**
	 * Current name for each slot, indexed by spinner position; it must hold at least one entry
	 * because the field starts with element 0.
	 */
	private String[] presetNames;

	public PresetSaveDialog() {
		super();
		setCancelable(false);
	}

	private void showFieldError(EditText field, int msgId) {
		field.requestFocus();
		field.setError(getActivity().getText(msgId));
	}

	private boolean validatePresetName() {
		final EditText presetName = (EditText) getDialog().findViewById(R.id.preset_name);
		boolean valid = true;
		// Length is counted in bytes of the default charset, UTF-8 on Android, while the input
		// filter caps characters, so four three-byte characters give 12 bytes and fail a maximum
		// of 10.
		if (presetName.getText()
				.toString()
				.getBytes().length > getArguments().getInt("preset.name.length.max")) {
			showFieldError(presetName, R.string.name_too_long);
			valid = false;
		} else if (presetName.getText()
				.toString()
				.getBytes().length < getArguments().getInt("preset.name.length.min")) {
			showFieldError(presetName, R.string.name_too_short);
			valid = false;
		}

		return valid;
	}

	@Override
	@SuppressLint("InflateParams")
	public Dialog createDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View view = inflater.inflate(R.layout.dialog_led_save_preset, null);

		TextView title = (TextView) view.findViewById(R.id.label_preset_save);
		// Index 2 is the end drawable of the title; the layout must supply a GradientDrawable
		// there for the cast and tint to work.
		GradientDrawable color = (GradientDrawable) (title.getCompoundDrawablesRelative()[2]);
		color.setColor(getArguments().getInt("color"));

		Spinner presetSpinner = (Spinner) view.findViewById(R.id.preset_index);
		presetNames = getArguments().getStringArray("presets");
		List<String> list = new ArrayList<String>();
		// Spinner entries are 1-based slot labels, not the stored names; the name shows in the
		// edit field instead.
		for (int i = 0; i < presetNames.length; i++) {
			list.add(getString(R.string.preset_index, i + 1));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		presetSpinner.setAdapter(adapter);
		presetSpinner.setOnItemSelectedListener(this);

		EditText presetName = (EditText) view.findViewById(R.id.preset_name);
		presetName.setHint(getString(R.string.name_change_hint,
				getArguments().getInt("preset.name.length.min"),
				getArguments().getInt("preset.name.length.max")));
		presetName.setText(presetNames[0]);
		presetName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(getArguments().getInt(
				"preset.name.length.max")) });

		builder.setTitle(getArguments().getString("device.name"))
				.setView(view)
				.setPositiveButton(R.string.ok, null)
				.setNegativeButton(R.string.cancel, null);

		final AlertDialog dialog = builder.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// Replacing the button listener after show stops the dialog from closing by
				// itself, so a failed validation keeps it open with the field error shown.
				Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (validatePresetName()) {
							hideKeyboard();

							Spinner presetSpinner = (Spinner) getDialog().findViewById(
									R.id.preset_index);
							EditText presetName = (EditText) getDialog().findViewById(R.id.preset_name);

							Intent data = new Intent();
							// The slot is the 0-based spinner position, matching the index into
							// presetNames.
							data.putExtra("preset.index", presetSpinner.getSelectedItemPosition());
							data.putExtra("preset.name", presetName.getText().toString());

							getTargetFragment()
									.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
							dismiss();
						}
					}
				});

				button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						hideKeyboard();
						getTargetFragment().onActivityResult(getTargetRequestCode(),
								Activity.RESULT_CANCELED, null);
						dismiss();
					}
				});
			}
		});

		return dialog;
	}

	@Override
	protected String getLogTag() {
		return "DialogColorLedPresetSave";
	}

	/**
	 * Choosing slot pos overwrites whatever was typed with that slot's current name.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		((EditText) getDialog().findViewById(R.id.preset_name)).setText(presetNames[pos]);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
