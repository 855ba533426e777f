/*
 * Shows every device in state 3 with its firmware version and an update button. The button is
 * enabled only when FirmwareUpdateHelper.hasUpdate reports an update, and tapping it opens a
 * FirmwareUpdateDialog for that device. The devices list is rebuilt in onStart from
 * componentManager, kept sorted by onEvent and trimmed by onDeviceRemoved, and FirmwareAdapter
 * reads it directly for each row.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.FirmwareUpdateDialog;
import com.zalrirel.android.app.base.app.ManagedSortedFragment;
import com.zalrirel.android.app.base.service.FirmwareUpdateHelper;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.heater.Heater;
import com.zalrirel.android.util.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirmwareUpdateFragment extends ManagedSortedFragment implements View.OnClickListener
{
	private List<Heater> devices = new ArrayList<Heater>();

	@Override
	protected String getLogTag()
	{
		return "FragmentFirmwareUpdate";
	}

	private void showFirmwareDialog(Heater heater)
	{
		FirmwareUpdateDialog dialog = new FirmwareUpdateDialog();
		Bundle args = new Bundle();
		// The dialog gets the value of getDeviceName under key.device.address, the same key the
		// settings screens receive.
		args.putString("key.device.address", heater.getDeviceName());
		dialog.setArguments(args);
		dialog.show(getFragmentManager(), "DialogFirmwareUpdate");
	}

	@Override
	public void onDeviceAdded(EngineHost engine)
	{
	}

	@Override
	public void onDeviceRemoved(EngineHost engine)
	{
		if (devices.remove(engine))
			((FirmwareAdapter) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onEvent(EngineHost engine, int event, Object data)
	{
		switch (event)
		{
		case 10000:
			// A newly added device is sorted into place at once, so this list needs no separate
			// re-sort event.
			if (engine.getState() == 3)
			{
				if (!devices.contains(engine))
				{
					devices.add((Heater) engine);
					Collections.sort(devices, deviceComparator);
					((FirmwareAdapter) getListAdapter()).notifyDataSetChanged();
				}
			} else
			{
				// A device leaving state 3 is dropped, and the adapter is refreshed only if it was
				// listed.
				if (devices.remove(engine))
					((FirmwareAdapter) getListAdapter()).notifyDataSetChanged();
			}
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new FirmwareAdapter(getActivity()));
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back:
			getFragmentManager().popBackStack();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_firmware_update, container, false);
		v.findViewById(R.id.back).setOnClickListener(this);
		((TextView) v.findViewById(R.id.title)).setText(R.string.firmware_update);
		return v;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		devices.clear();
		for (EngineHost device : componentManager.getDevices().values())
		{
			// The same state 3 test as onEvent, with no other filter.
			if (device.getState() == 3)
				devices.add((Heater) device);
		}
		Collections.sort(devices, deviceComparator);
		((FirmwareAdapter) getListAdapter()).notifyDataSetChanged();
	}

	private class FirmwareAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		public FirmwareAdapter(Activity activity)
		{
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return devices.size();
		}

		@Override
		public Object getItem(int position)
		{
			return devices.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
				view = inflater.inflate(R.layout.list_item_firmware_update, parent, false);

			// Declared final so the click listener below captures this row's device.
			final Heater heater = devices.get(position);
			
			((TextView) view.findViewById(R.id.update_name)).setText(heater.getName());
			((TextView) view.findViewById(R.id.update_version)).setText(
					getString(R.string.firmware_version, heater.getTaskController().getCurrentParser().getFirstVersion(),
							heater.getTaskController().getCurrentParser().getSecondVersion(),heater.getTaskController().getCurrentParser().getThirdVersion()));

			Button updateButton = ((Button) view.findViewById(R.id.button_update));
			
			// The enabled state is set on both branches because a recycled row may come from a
			// device with a different update status.
			if (FirmwareUpdateHelper.hasUpdate(heater))
			{
				updateButton.setEnabled(true);
				updateButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Logger2.debug("FragmentFirmwareUpdate", "onClick()");
						showFirmwareDialog(heater);
					}
				});
			} else
			{
				updateButton.setEnabled(false);
			}

			return view;
		}
	}
}
