/*
 * Shows a device's eight colour presets as icons with labels, and lets the user apply one to a
 * channel group or, in edit mode, rename or clear it. On creation it resolves the connection, the
 * colour channel and the target group from the connection's channel and group lists; binding then
 * reads each preset's bytes to colour its icon. Device events for this device rebind the views or
 * close the dialog, and a rename result coming back through onActivityResult updates the preset
 * name and rebinds.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.DeviceDetailFragment;
import com.zalrirel.android.app.base.app.RenameDialog;
import com.zalrirel.android.app.heater.service.Heater2Device;
import com.zalrirel.android.bluetooth.device.AbstractDevice.Channel;
import com.zalrirel.android.bluetooth.device.AbstractDevice.Group;
import com.zalrirel.android.bluetooth.device.AbstractDevice.Preset;
import com.zalrirel.android.device.AbstractW31xDevice.ChannelRequest;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.util.AndroidUtils;

public class ColorPresetDialog extends DeviceDetailFragment implements View.OnClickListener {

	/**
	 * Channel request at index 0; its value offset tells where the RGB bytes sit in each preset's
	 * data.
	 */
	private ChannelRequest ledColorState;
	private Group presetGroup;

	/**
	 * Toggled by the modify icon; when true, delete buttons show and tapping a preset renames it
	 * instead of applying it.
	 */
	private boolean editMode;

	private TextView modifyText;

	private RenameDialog renameDialog;

	private View dialogView;

	private Heater2Device.Heater2Gatt heaterDevice;

	public ColorPresetDialog() {
		super();
		setCancelable(false);
	}

	private void showRenameDialog(int index) {
		renameDialog = new RenameDialog();
		Bundle args = new Bundle();
		args.putString("key.device.name", heaterDevice.getName());
		// The title uses the 1-based slot number, so index 2 shows as preset 3.
		args.putString("key.title", getString(R.string.preset_rename, index + 1));
		args.putInt("key.name.length.min", 2);
		args.putInt("key.name.length.max", heaterDevice.getPresetCount());
		args.putInt("key.index", index);

		for (Preset preset : heaterDevice.getPresetsCopy()) {
			if (preset.getIndex() == index) {
				args.putString("key.name", preset.getName());
				break;
			}
		}

		renameDialog.setArguments(args);
		// Request code 0 is the case onActivityResult handles, so the rename result returns to
		// this fragment.
		renameDialog.setTargetFragment(this, 0);
		renameDialog.show(getFragmentManager(), "DialogRename");
	}

	@Override
	@SuppressLint("InflateParams")
	public Dialog createDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogView = inflater.inflate(R.layout.dialog_color_preset, null);

		ImageView cancel = (ImageView) dialogView.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);

		ImageView modifyIcon = (ImageView) dialogView.findViewById(R.id.modify_icon);
		// Each new dialog starts outside edit mode.
		editMode = false;
		modifyIcon.setOnClickListener(this);

		modifyText = (TextView) dialogView.findViewById(R.id.modify_text);

		findPresetTargets();

		return new AlertDialog.Builder(getActivity()).setView(dialogView).create();
	}

	@Override
	public void onDeviceAdded(EngineHost device) {
		// Nothing
	}

	@Override
	public void onEvent(EngineHost device, int event, Object object) {
		if (device != this.device) {
			return;
		}

		switch (event) {
			case 10000:
				// Event 10000 must carry an Integer, or this cast fails.
				int state = (Integer) object;
				// State 5 triggers closeDialog again.
				if (state == 5) {
					closeDialog();
				}
				break;

			case 10203:
			case 10204:
				// Events 10203 and 10204 both rebind every slot from the device's current presets.
				bindPresetViews(dialogView);
				break;
		}
	}

	@Override
	public void onDeviceRemoved(EngineHost device) {
		// Nothing
	}

	@Override
	protected String getLogTag() {
		return "DialogColorLedPreset";
	}

	@Override
	protected void onDeviceConnected() {
		refreshPresetViews(dialogView);
	}

	private void refreshPresetViews(View view) {
		bindPresetViews(view);
	}

	private void bindPresetItem(View view, int iconId, int deleteId, int textId, Preset preset) {
		ImageView icon = (ImageView) view.findViewById(iconId);
		LayerDrawable ld = (LayerDrawable) (icon.getDrawable());
		GradientDrawable color = (GradientDrawable) ld.findDrawableByLayerId(R.id.color);
		TextView label = (TextView) view.findViewById(textId);
		ImageView delete = (ImageView) view.findViewById(deleteId);
		if (editMode) {
			delete.setVisibility(View.VISIBLE);
		} else {
			delete.setVisibility(View.GONE);
		}

		// Reads the three bytes after the value offset as red, green and blue; with offset 2,
		// bytes 3, 4 and 5 give the colour.
		byte[] data = preset.getData();
		int offset = ledColorState.getValueOffset();
		int c = Color.rgb(AndroidUtils.toUnsigned(data[offset + 1]),
				AndroidUtils.toUnsigned(data[offset + 2]), AndroidUtils.toUnsigned(data[offset + 3]));

		String defLabel = getString(R.string.preset_index, preset.getIndex() + 1);
		// Unnamed presets, or named ones with a null name, fall back to the 1-based slot label.
		label.setText(preset.isNamed() ? (preset.getName() != null ? preset.getName() : defLabel) : defLabel);

		// Pure white is drawn transparent only when the need_show_transparent_preset resource is
		// true; every other colour is drawn as is.
		color.setColor(((c == Color.WHITE) && getResources().getBoolean(R.bool.need_show_transparent_preset)) ? Color.TRANSPARENT : c);
		// Only named presets get click listeners, and their delete button only in edit mode; an
		// unnamed slot's icon listener is cleared so tapping it does nothing.
		if (preset.isNamed()) {
			icon.setOnClickListener(this);
			if (editMode) {
				delete.setOnClickListener(this);
			}
		} else {
			icon.setOnClickListener(null);
		}
	}

	private void bindPresetViews(View view) {
		// Preset indices 0 to 7 map to the eight slot views; any other index is skipped.
		for (Preset preset : heaterDevice.getPresetsCopy()) {
			switch (preset.getIndex()) {
				case 0:
					bindPresetItem(view, R.id.preset_1_icon, R.id.preset_1_delete, R.id.preset_1_text, preset);
					break;

				case 1:
					bindPresetItem(view, R.id.preset_2_icon, R.id.preset_2_delete, R.id.preset_2_text, preset);
					break;

				case 2:
					bindPresetItem(view, R.id.preset_3_icon, R.id.preset_3_delete, R.id.preset_3_text, preset);
					break;

				case 3:
					bindPresetItem(view, R.id.preset_4_icon, R.id.preset_4_delete, R.id.preset_4_text, preset);
					break;

				case 4:
					bindPresetItem(view, R.id.preset_5_icon, R.id.preset_5_delete, R.id.preset_5_text, preset);
					break;

				case 5:
					bindPresetItem(view, R.id.preset_6_icon, R.id.preset_6_delete, R.id.preset_6_text, preset);
					break;

				case 6:
					bindPresetItem(view, R.id.preset_7_icon, R.id.preset_7_delete, R.id.preset_7_text, preset);
					break;

				case 7:
					bindPresetItem(view, R.id.preset_8_icon, R.id.preset_8_delete, R.id.preset_8_text, preset);
					break;
			}
		}
	}

	private int getPresetIndex(View view) {
		// Icons map to preset indices 0 to 7 and delete buttons to 10 to 17, so onClick can split
		// them by comparing with 10; any other view gives -1.
		int index = -1;
		if (view.getId() == R.id.preset_1_icon) {
			index = 0;
		} else if (view.getId() == R.id.preset_2_icon) {
			index = 1;
		} else if (view.getId() == R.id.preset_3_icon) {
			index = 2;
		} else if (view.getId() == R.id.preset_4_icon) {
			index = 3;
		} else if (view.getId() == R.id.preset_5_icon) {
			index = 4;
		} else if (view.getId() == R.id.preset_6_icon) {
			index = 5;
		} else if (view.getId() == R.id.preset_7_icon) {
			index = 6;
		} else if (view.getId() == R.id.preset_8_icon) {
			index = 7;
		} else if (view.getId() == R.id.preset_1_delete) {
			index = 10;
		} else if (view.getId() == R.id.preset_2_delete) {
			index = 11;
		} else if (view.getId() == R.id.preset_3_delete) {
			index = 12;
		} else if (view.getId() == R.id.preset_4_delete) {
			index = 13;
		} else if (view.getId() == R.id.preset_5_delete) {
			index = 14;
		} else if (view.getId() == R.id.preset_6_delete) {
			index = 15;
		} else if (view.getId() == R.id.preset_7_delete) {
			index = 16;
		} else if (view.getId() == R.id.preset_8_delete) {
			index = 17;
		}
		return index;
	}

	private void findPresetTargets() {
		// There is no break here, so if several request channels have index 0 the last one wins;
		// the group search stops at the first group with index 17.
		for (Channel channel : heaterDevice.getChannelsCopy()) {
			if (channel instanceof ChannelRequest) {
				if (channel.getIndex() == 0) {
					ledColorState = (ChannelRequest) channel;
				}
			}
		}
		for (Group group : heaterDevice.getGroupsCopy()) {
			if (group.getIndex() == 17) {
				presetGroup = group;
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 0:
				if (resultCode == Activity.RESULT_OK) {
					// Only the preset whose index matches is renamed, and only if the new name
					// differs.
					int index = data.getIntExtra("key.index", -1);
					String name = data.getStringExtra("key.name");

					for (Preset preset : heaterDevice.getPresetsCopy()) {
						if (preset.getIndex() == index) {
							if (!preset.getName().equals(name)) {
								preset.setName(name);
							}
							break;
						}
					}
				}
				// Rebinding and dismissing happen for both OK and cancelled results.
				bindPresetViews(dialogView);
				dismissRenameDialog();
				break;
		}
	}

	private void dismissRenameDialog() {
		if (renameDialog != null) {
			renameDialog.dismiss();
			renameDialog = null;
		}
	}

	@Override
	public void onClick(View v) {
		int index = getPresetIndex(v);
		// Indices 0 to 9 are icon taps: outside edit mode the preset is applied to presetGroup, in
		// edit mode the rename dialog opens; in both cases only if AndroidUtils.isAllFF is false
		// for its data.
		if (index >= 0 && index < 10) {
			if ((!editMode)
					&& (!AndroidUtils.isAllFF(heaterDevice.getPresetsCopy().get(index).getData()))) {
				presetGroup.applyPreset(heaterDevice.getPresetsCopy().get(index));
			} else if ((editMode)
					&& (!AndroidUtils.isAllFF(heaterDevice.getPresetsCopy().get(index).getData()))) {
				showRenameDialog(index);
			}
		} else if (index >= 10) {
			// Delete index 12 clears preset 2 and renames it with slot label 3.
			heaterDevice.getPresetsCopy().get(index - 10).clear();
			heaterDevice.getPresetsCopy().get(index - 10)
					.setName(getString(R.string.preset_index, index - 9));
		} else if (v.getId() == R.id.cancel) {
			// Cancel calls closeDialog rather than dismiss.
			closeDialog();
		} else if (v.getId() == R.id.modify_icon) {
			// Switching mode changes the caption and rebinds so delete buttons appear or hide.
			editMode = !editMode;
			if (editMode) {
				modifyText.setText(R.string.modify_finish);
			} else {
				modifyText.setText(R.string.modify_mode);
			}
			bindPresetViews(dialogView);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before createDialog, which reads heaterDevice through findPresetTargets.
		heaterDevice = ((Heater2Device)device).getConnection();
	}
}
