/*
 * Lists the devices in state 3 that pass a filter and opens a settings screen for the one the user
 * picks; the key.filter argument chooses the screen. Filter 0 opens tilt sensitivity, 1 change
 * password, 2 rename and 3 the firmware version detail. The devices list is rebuilt from
 * componentManager in onStart and kept current by onEvent and onDeviceRemoved, and DeviceAdapter
 * reads it directly. Each target screen replaces R.id.setting_content_container and is pushed on
 * the back stack, so going back returns to this list.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.FeedbackFragment;
import com.zalrirel.android.app.base.app.ManagedSortedFragment;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.heater.Heater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChooseDeviceFragment extends ManagedSortedFragment implements View.OnClickListener
{
	/**
	 * Shared with DeviceAdapter, and onListItemClick uses list positions as indexes into it, so
	 * each change is followed by notifyDataSetChanged.
	 */
	private List<Heater> devices = new ArrayList<Heater>();
	/**
	 * Stays -1 until onActivityCreated reads key.filter. With -1 or any value outside 0 to 3,
	 * addDevice accepts nothing and a tap opens nothing.
	 */
	private int filterType = -1;

	@Override
	protected String getLogTag()
	{
		return "FragmentChooseDevice";
	}

	private boolean addDevice(Heater device)
	{
		// Only devices in state 3 are considered. Filter 0 also requires isAutoConnect, and the
		// other filters only require that the device is not listed yet. Returns true only when the
		// list changed, so callers notify the adapter only then.
		if (device.getState() == 3)
		{
			switch (filterType)
			{
			// 个性化设置
			case 0:
				if (device.isAutoConnect() && !devices.contains(device))
				{
					devices.add(device);
					return true;
				}
				break;
			// 密码修改
			case 1:
				if (!devices.contains(device))
				{
					devices.add(device);
					return true;
				}
				break;
			// 重命名设备名
			case 2:
				if (!devices.contains(device))
				{
					devices.add(device);
					return true;
				}
				break;
			// 固件简介
			case 3:
				if (!devices.contains(device))
				{
					devices.add(device);
					return true;
				}
				break;
			}
		}
		return false;
	}

	private void showFirmwareDetail(Heater heater)
	{
		FeedbackFragment feedbackFragment = new FeedbackFragment();
		Bundle args = new Bundle();
		// The three version parts from the current parser fill the firmware_version format string.
		String content = getString(R.string.firmware_version, 
				heater.getTaskController().getCurrentParser().getFirstVersion(),
				heater.getTaskController().getCurrentParser().getSecondVersion(),
				heater.getTaskController().getCurrentParser().getThirdVersion());
		args.putString("key.device.detail", content);
		args.putString("key.device.title", heater.getName());
		feedbackFragment.setArguments(args);
		// The tag is also used as the back-stack entry name.
		getFragmentManager().beginTransaction().replace(R.id.setting_content_container, feedbackFragment, "FragmentFeedback").addToBackStack("FragmentFeedback").commit();
	}

	private void showRename(Heater heater)
	{
		RenameFragment renameFragment = new RenameFragment();
		Bundle args = new Bundle();
		// The value of getDeviceName goes under key.device.address, the same key the password and
		// tilt screens get.
		args.putString("key.device.address", heater.getDeviceName());
		renameFragment.setArguments(args);
		getFragmentManager().beginTransaction().replace(R.id.setting_content_container, renameFragment, "FragmentRename").addToBackStack("FragmentRename").commit();
	}

	private void showChangePassword(Heater heater)
	{
		ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
		Bundle args = new Bundle();
		args.putString("key.device.address", heater.getDeviceName());
		changePasswordFragment.setArguments(args);
		getFragmentManager().beginTransaction().replace(R.id.setting_content_container, changePasswordFragment, "FragmentChangePassword").addToBackStack("FragmentChangePassword").commit();
	}

	private void showTiltSensitivity(Heater heater)
	{
		TiltSensitivityFragment tiltSensitivityFragment = new TiltSensitivityFragment();
		Bundle args = new Bundle();
		args.putString("key.device.address", heater.getDeviceName());
		tiltSensitivityFragment.setArguments(args);
		getFragmentManager().beginTransaction().replace(R.id.setting_content_container, tiltSensitivityFragment, "FragmentTiltSensitivity").addToBackStack("FragmentTiltSensitivity").commit();
	}

	@Override
	public void onDeviceAdded(EngineHost engine)
	{
	}

	@Override
	public void onDeviceRemoved(EngineHost engine)
	{
		// remove returns true only if the engine was listed, so the adapter is refreshed only on a
		// real change.
		if (devices.remove(engine))
			((DeviceAdapter) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onEvent(EngineHost engine, int event, Object data)
	{
		switch (event)
		{
		case 10000:
			// A device reaching state 3 is added if it passes the filter, and one leaving state 3
			// is removed. A new device is appended unsorted until event 10003 or the next onStart.
			if (engine.getState() == 3)
			{
				if (addDevice((Heater) engine))
					((DeviceAdapter) getListAdapter()).notifyDataSetChanged();
			} else
			{
				if (devices.remove(engine))
					((DeviceAdapter) getListAdapter()).notifyDataSetChanged();
			}
			break;
		case 10003:
			// Event 10003 re-sorts the list with the inherited deviceComparator.
			Collections.sort(devices, deviceComparator);
			((DeviceAdapter) getListAdapter()).notifyDataSetChanged();
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new DeviceAdapter(getActivity()));
		// The adapter is set here, before onStart fills the list, because onStart calls
		// notifyDataSetChanged on it.
		filterType = getArguments().getInt("key.filter", -1);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// position indexes straight into devices, matching the adapter's getItem.
		Heater heater = devices.get(position);
		switch (filterType)
		{
		case 0:
			showTiltSensitivity(heater);
			break;
		case 1:
			showChangePassword(heater);
			break;
		case 2:
			showRename(heater);
			break;
		case 3:
			showFirmwareDetail(heater);
			break;
		}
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
		View v = inflater.inflate(R.layout.fragment_choose_device, container, false);

		v.findViewById(R.id.back).setOnClickListener(this);
		((TextView) v.findViewById(R.id.title)).setText(R.string.choose_device);

		return v;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Rebuilt from scratch on each start so devices that went away or changed state while
		// stopped do not stay listed.
		devices.clear();
		for (EngineHost device : componentManager.getDevices().values())
			addDevice((Heater) device);
		Collections.sort(devices, deviceComparator);
		((DeviceAdapter) getListAdapter()).notifyDataSetChanged();
	}

	private class DeviceAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		public DeviceAdapter(Context context)
		{
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
				view = inflater.inflate(android.R.layout.simple_list_item_1, null);
			((TextView) view.findViewById(android.R.id.text1)).setText(devices.get(position).getName());
			return view;
		}
	}
}
