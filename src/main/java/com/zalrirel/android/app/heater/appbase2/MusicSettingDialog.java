/*
 * Lets the user toggle a device's music output, start pairing and set volume. The dialog finds
 * three channels on the connection when created, writes to them on clicks and on seek-bar release,
 * and rereads their state on connection and on event 10200. Event 10000 with state 5 closes the
 * dialog.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.zalrirel.android.app.base.app.DeviceDetailFragment;
import com.zalrirel.android.app.heater.service.Heater2Device;
import com.zalrirel.android.bluetooth.device.AbstractDevice.Channel;
import com.zalrirel.android.device.AbstractW31xDevice.ChannelValueRequest;
import com.zalrirel.android.device.AbstractW31xDevice.ValueRangeRequest;
import com.zalrirel.android.ble.connection.EngineHost;

public class MusicSettingDialog extends DeviceDetailFragment implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {

	/**
	 * Both are found in findControls by index, music switch 1 and pairing 2; they stay null if the
	 * device has no such channel.
	 */
	private ValueRangeRequest musicSwitch, pairingControl;
	private ChannelValueRequest volumeControl;

	private SeekBar volumeSeekBar;
	private ImageView speakerIcon;
	private boolean musicOn;

	private Heater2Device.Heater2Gatt heaterDevice;
	private LayoutInflater inflater;

	private void findControls() {
		for (Channel channel : heaterDevice.getChannelsCopy()) {
			if (channel instanceof ValueRangeRequest) {
				switch (channel.getIndex()) {
					case 1: // music switch
						musicSwitch = (ValueRangeRequest) channel;
						// musicOn is a local copy; it is toggled on clicks and reread on each refresh.
						musicOn = musicSwitch.isOn();
						break;

					case 2: // pairing control
						pairingControl = (ValueRangeRequest) channel;
						break;
				}
			} else if (channel instanceof ChannelValueRequest) {
				if (channel.getIndex() == 1) { // volume control
					volumeControl = (ChannelValueRequest) channel;
				}
			}
		}
	}

	private void refreshSpeakerState() {
		musicOn = musicSwitch.isOn();
		speakerIcon.setImageResource(musicOn ? R.drawable.bt_speaker_switch_on_ic
				: R.drawable.bt_speaker_switch_off_ic);
		// Device volume and bar progress differ by 48, so a value of 60 shows as progress 12.
		volumeSeekBar.setProgress(volumeControl.getValue() - 48);
	}

	@Override
	public Dialog createDialog(Bundle savedInstanceState) {
		inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.dialog_bt_speaker_setting, null);

		ImageView cancelDialog = (ImageView) view.findViewById(R.id.cancel_dialog);

		speakerIcon = (ImageView) view.findViewById(R.id.music_on_off);
		ImageView pairing = (ImageView) view.findViewById(R.id.pairing);
		volumeSeekBar = (SeekBar) view.findViewById(R.id.volume_seekbar);

		findControls();

		speakerIcon.setOnClickListener(this);
		pairing.setOnClickListener(this);

		// Set the seek bar's range and add listener
		volumeSeekBar.setMax(36);
		volumeSeekBar.setOnSeekBarChangeListener(this);

		cancelDialog.setOnClickListener(this);
		return new AlertDialog.Builder(getActivity()).setView(view).create();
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
				// Event 10000 carries an Integer state; state 5 closes the dialog, other states
				// are ignored.
				int state = (Integer) object;
				if (state == 5) {
					closeDialog();
				}
				break;

			case 10200:
				refreshSpeakerState();
				break;
		}
	}

	@Override
	public void onDeviceRemoved(EngineHost device) {
		// Nothing
	}

	@Override
	protected String getLogTag() {
		return "DialogMusicSetting";
	}

	@Override
	protected void onDeviceConnected() {
		refreshSpeakerState();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.cancel_dialog) {
			this.dismiss();
		} else if (id == R.id.pairing) {
			// Pairing is only switched on, never off, and only when it is not already on.
			if (!pairingControl.isOn()) {
				pairingControl.setOn(true);
			}
		} else if (id == R.id.music_on_off) {
			// Toggles the local flag rather than rereading the switch, so a fast second tap before
			// a refresh sends the opposite of the last sent value.
			musicOn = !musicOn;
			musicSwitch.setOn(musicOn);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before createDialog, which reads heaterDevice through findControls.
		heaterDevice = ((Heater2Device) device).getConnection();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Nothing
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Nothing
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Progress 0 to 36 is sent as 48 to 84, the inverse of refreshSpeakerState.
		volumeControl.setValue(seekBar.getProgress() + 48);
	}
}
