/*
 * Lists the devices in state 3 that report supportsIndicator, each with a switch that turns its
 * indicator on or off. The indicatorDevices list is rebuilt in onStart, updated by onEvent when a
 * device changes state, re-sorted on event 10003 and trimmed in onDeviceRemoved. IndicatorAdapter
 * reads the list for every row, and each switch writes straight to its own device through
 * setIndicatorOn.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.ManagedSortedFragment;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.heater.Heater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IndicatorFragment extends ManagedSortedFragment implements View.OnClickListener
{
	private List<Heater> indicatorDevices = new ArrayList<Heater>();

	@Override
	protected String getLogTag()
	{
		return "FragmentIndicator";
	}

	private boolean addIndicatorDevice(Heater device)
	{
		// All three tests must pass. Returning true only on a real add lets callers skip needless
		// adapter refreshes.
		if (device.getState() == 3 && device.supportsIndicator()
				&& !indicatorDevices.contains(device))
		{
			indicatorDevices.add(device);
			return true;
		}
		return false;
	}

	@Override
	public void onDeviceAdded(EngineHost engine)
	{
	}

	@Override
	public void onDeviceRemoved(EngineHost engine)
	{
		// Refreshes the adapter only if the removed engine was actually listed.
		if (indicatorDevices.remove(engine))
			((IndicatorAdapter) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onEvent(EngineHost engine, int event, Object data)
	{
		switch (event)
		{
		case 10000:
			// A new device is appended unsorted until event 10003 or the next onStart.
			if (engine.getState() == 3)
			{
				if (addIndicatorDevice((Heater) engine))
					((IndicatorAdapter) getListAdapter()).notifyDataSetChanged();
			} else
			{
				if (indicatorDevices.remove(engine))
					((IndicatorAdapter) getListAdapter()).notifyDataSetChanged();
			}
			break;
		case 10003:
			Collections.sort(indicatorDevices, deviceComparator);
			((IndicatorAdapter) getListAdapter()).notifyDataSetChanged();
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new IndicatorAdapter(getActivity()));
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
		View v = inflater.inflate(R.layout.fragment_indicator, container, false);
		v.findViewById(R.id.back).setOnClickListener(this);
		((TextView) v.findViewById(R.id.title)).setText(R.string.indicator_led);
		return v;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Rebuilt on each start so the list matches the devices present now.
		indicatorDevices.clear();
		for (EngineHost device : componentManager.getDevices().values())
			addIndicatorDevice((Heater) device);
		Collections.sort(indicatorDevices, deviceComparator);
		((IndicatorAdapter) getListAdapter()).notifyDataSetChanged();
	}

	private class IndicatorAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		public IndicatorAdapter(Context context)
		{
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return indicatorDevices.size();
		}

		@Override
		public Object getItem(int position)
		{
			return indicatorDevices.get(position);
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
				view = inflater.inflate(R.layout.list_item_indicator, parent, false);

			TextView name = ((TextView) view.findViewById(R.id.name));
			Switch sw = ((Switch) view.findViewById(R.id.indicator_switch));
			// The old listener is removed before setChecked. Without this, setting the state of a
			// recycled row would fire the previous device's listener and send that device a
			// setIndicatorOn call.
			sw.setOnCheckedChangeListener(null);
			final Heater device = indicatorDevices.get(position);

			name.setText(device.getName());
			sw.setChecked(device.isIndicatorOn());

			// The new listener is attached only after the switch shows this device's current
			// state.
			sw.setOnCheckedChangeListener(new IndicatorSwitchListener(device));
			return view;
		}

		private class IndicatorSwitchListener implements CompoundButton.OnCheckedChangeListener
		{
			/**
			 * Bound to one device, so a recycled switch writes only to the device whose listener
			 * it currently holds.
			 */
			private Heater device;

			public IndicatorSwitchListener(Heater device)
			{
				this.device = device;
			}

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Reached by user toggles, since getView's own setChecked runs with no listener
				// attached.
				device.setIndicatorOn(isChecked);
			}
		}
	}
}
