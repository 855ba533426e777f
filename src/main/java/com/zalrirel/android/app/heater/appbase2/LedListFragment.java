/*
 * Keeps a name-sorted list of heaters in state 3 whose connection reports hasLed. Each row shows
 * an LED toggle and a button that opens the colour screen. onStart rebuilds the list from
 * componentManager, and the add, event and remove callbacks then edit that same list, updating
 * emptyView after each change. getView reads each heater's index-0 channel on every redraw, so
 * events 10003 and 10200 refresh the LED icons.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.ManagedFragment;
import com.zalrirel.android.app.heater.service.Heater2Device;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.bluetooth.device.AbstractDevice;
import com.zalrirel.android.heater.Heater;
import com.zalrirel.android.device.AbstractW31xDevice;
import com.zalrirel.android.util.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Colour tab list of the initialised heaters whose {@code hasLed()} is set; each row opens a
 * {@link LedColorFragment}.
 */
public class LedListFragment extends ManagedFragment {

    /**
     * Holds only devices that were in state 3 with hasLed when added; it is re-sorted by name
     * after each addition.
     */
    private List<EngineHost> devices = new ArrayList<EngineHost>();
    private ListView listView;
    private LedListAdapter adapter;
    private RelativeLayout emptyView;

    /**
     * Must run after every change to devices, because emptyView is not set as the ListView's empty
     * view.
     */
    private void updateEmptyView() {
        if (devices.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Clearing first means repeated onStart calls do not duplicate rows; onStart then sorts the
     * list and updates the empty view.
     */
    private void loadDevices() {
        Logger2.debug("FragmentLedList", "initDeviceList()");
        devices.clear();
        for (EngineHost device : componentManager.getDevices().values()) {
            addDeviceIfAvailable(device);
        }
    }

    private void refreshList() {
        sortDevices();
        adapter.notifyDataSetChanged();
    }

    private boolean addDeviceIfAvailable(EngineHost device) {
        Logger2.debug("FragmentLedList", "addDeviceIfNeed(" + device.getDeviceName() + ")");
        boolean added = false;
        // Only devices that pass isAvailable are added; others are skipped and false is returned.
        if (isAvailable(device)) {
            Logger2.debug("FragmentLedList", "add device " + device.getDeviceName());
            devices.add(device);
            added = true;
        }
        return added;
    }

    private void sortDevices() {
        // Uses the same case-sensitive String.compareTo order on getName() as the device list.
        Collections.sort(devices, new Comparator<EngineHost>() {
            public int compareByName(EngineHost first, EngineHost second) {
                return first.getName().compareTo(second.getName());
            }

            @Override
            public int compare(EngineHost first, EngineHost second) {
                return compareByName(first, second);
            }
        });
    }

    /**
     * Only state 3 can qualify, and then only for a Heater2Device whose connection reports hasLed;
     * any other state or type gives false. The cast to Heater throws for an EngineHost that is not
     * a Heater.
     */
    private boolean isAvailable(EngineHost device) {
        int state = device.getState();
        Logger2.debug("FragmentLedList", "isAvailable(" + state + ")");
        boolean ledOn = false;
        switch (state) {
            case 3:
                Heater heater = (Heater) device;
                if (heater instanceof Heater2Device) {
                    ledOn = ((Heater2Device) heater).getConnection().hasLed();
                }
                break;
        }
        return ledOn;
    }

    private void removeDevice(EngineHost device) {
        // Devices that are not listed are ignored, so a second removal does nothing.
        if (devices.contains(device)) {
            devices.remove(device);
            updateEmptyView();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDeviceAdded(EngineHost device) {
        // Sorts and updates the empty view only when a device was actually added.
        if (!devices.contains(device)) {
            if (addDeviceIfAvailable(device)) {
                refreshList();
                updateEmptyView();
            }
        }
    }

    @Override
    public void onEvent(final EngineHost device, int event, Object param) {
        if (event == 10000) {
            int state = (Integer) param;
            switch (state) {
                // State 0 drops the device whatever its LED flag; for a device that is not listed,
                // remove returns false and the empty view and rows are still refreshed.
                case 0:
                    devices.remove(device);
                    updateEmptyView();
                    adapter.notifyDataSetChanged();
                    break;
                case 3:
                    // A repeated state-3 event for a listed device does not add it a second time.
                    onDeviceAdded(device);
                    break;
            }
        } else if (event == 10003) {
            adapter.notifyDataSetChanged();
        } else if (event == 10200) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDeviceRemoved(EngineHost device) {
        removeDevice(device);
    }

    @Override
    protected String getLogTag() {
        return "FragmentLedList";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_led_list, container, false);
        TextView title = (TextView) root.findViewById(R.id.title);
        title.setText(R.string.colour);
        // The ListView and emptyView are kept in fields for later redraws and empty-view updates.
        listView = (ListView) root.findViewById(R.id.color_list);
        adapter = new LedListAdapter();
        listView.setAdapter(adapter);
        emptyView = (RelativeLayout) root.findViewById(R.id.no_device);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list is rebuilt on every start, so the LED flags and states are checked afresh.
        loadDevices();
        refreshList();
        updateEmptyView();
    }

    private class LedListAdapter extends BaseAdapter {

        private LayoutInflater inflater = LayoutInflater.from(getActivity());

        /**
         * Sets drawable level 1 when on is true, otherwise 0.
         */
        private void setSwitchIcon(View v, boolean on) {
            ImageView switchBtn = (ImageView) v.findViewById(R.id.switch_light);
            LevelListDrawable switchBg = (LevelListDrawable) switchBtn.getDrawable();
            switchBg.setLevel(on ? 1 : 0);
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row has both click listeners replaced below, so nothing from the previous
            // heater stays attached.
            if (convertView == null) {
                v = inflater.inflate(R.layout.list_item_with_color, parent, false);
            }
            final Heater heater = (Heater) devices.get(position);
            AbstractW31xDevice.ChannelRequest channelRequest = null;
            boolean ledOn = false;
            // Looks for the first index-0 ChannelRequest in a copy of the channel list, as
            // LedColorFragment does. If none is found, the icon shows off and channelRequest stays
            // null.
            if (heater instanceof Heater2Device) {
                List<AbstractDevice.Channel> channels = ((Heater2Device) heater).getConnection().getChannelsCopy();
                for (AbstractDevice.Channel channel : channels) {
                    if (channel instanceof AbstractW31xDevice.ChannelRequest) {
                        if (channel.getIndex() == 0) {
                            channelRequest = (AbstractW31xDevice.ChannelRequest) channel;
                            ledOn = channelRequest.isLedOn();
                            break;
                        }
                    }
                }
            }
            setSwitchIcon(v, ledOn);
            TextView name = (TextView) v.findViewById(R.id.name);
            name.setText(heater.getName());
            final AbstractW31xDevice.ChannelRequest finalChannelRequest = channelRequest;
            ImageView switchBtn = (ImageView) v.findViewById(R.id.switch_light);
            // A lit LED is turned off with level 0 and colour 0xff000000. An unlit LED at level 0
            // is set to level 112 with its current colour; at any other level it is re-sent as
            // level 0 with the same colour.
            switchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (finalChannelRequest.isLedOn()) {
                        finalChannelRequest.setLevelAndColor(0, 0xff000000);
                    } else {
                        if (finalChannelRequest.getColorLevel() == 0) {
                            finalChannelRequest.setLevelAndColor(112,
                                    finalChannelRequest.getColorValue());
                        } else {
                            finalChannelRequest.setLevelAndColor(0, finalChannelRequest.getColorValue());
                        }
                    }
                }
            });
            ImageView pickBtn = (ImageView) v.findViewById(R.id.pick_color);
            pickBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the colour screen for this heater, passing its device name under
                    // key.device.address. It replaces tab_color_container and adds the change to
                    // the back stack, so popping the back stack returns to this list.
                    LedColorFragment fragment = new LedColorFragment();
                    Bundle args = new Bundle();
                    args.putString("key.device.address", heater.getDeviceName());
                    fragment.setArguments(args);
                    getFragmentManager().beginTransaction().replace(R.id.tab_color_container,
                            fragment, "FragmentLed").addToBackStack("FragmentLed").commit();
                }
            });
            return v;
        }
    }
}
