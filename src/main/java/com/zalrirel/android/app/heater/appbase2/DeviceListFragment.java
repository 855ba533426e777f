/*
 * Shows the heaters known to componentManager as a name-sorted list. Each row has a connect switch
 * and a progress bar, and auto-connect rows also get a long-press delete menu. onStart rebuilds
 * the devices list from componentManager, the add, event and remove callbacks then edit that same
 * list, and DeviceListAdapter reads it on every redraw. The adapter is created in onCreateView, so
 * every callback that notifies it needs the view to exist. A long press stores the row's Heater in
 * selectedDevice, and the popup's Delete item then passes that Heater to
 * componentManager.deleteDevice.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.ManagedFragment;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.heater.Heater;
import com.zalrirel.android.util.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceListFragment extends ManagedFragment implements View.OnLongClickListener, 
        CompoundButton.OnCheckedChangeListener, PopupMenu.OnMenuItemClickListener {
    /**
     * Backing list for the adapter, filled by loadDevices and edited by the callbacks; it is
     * re-sorted by name after each addition.
     */
    private List<EngineHost> devices = new ArrayList<EngineHost>();
    private DeviceListAdapter adapter;
    /**
     * Set by onLongClick from the row tag and read by onMenuItemClick; it is never cleared.
     */
    private Heater selectedDevice;

    /**
     * Clearing first means a second onStart does not list each device twice. This method neither
     * sorts nor notifies, so onStart follows it with refreshList.
     */
    private void loadDevices() {
        Logger2.debug("FragmentList", "initDeviceList()");
        devices.clear();
        for (EngineHost device : componentManager.getDevices().values()) {
            addDeviceIfAvailable(device);
        }
    }

    /**
     * Builds a popup with one Delete item (group, id and order all 0), which is why
     * onMenuItemClick never checks which item was chosen.
     */
    private void showContextMenu(View target) {
        PopupMenu pm = new PopupMenu(getActivity(), target);
        pm.getMenu().add(0, 0, 0, R.string.delete);
        pm.setOnMenuItemClickListener(DeviceListFragment.this);
        pm.show();
    }

    /**
     * Sorts before notifying so rows are drawn in name order; additions call this, while removals
     * only notify because removing keeps the order.
     */
    private void refreshList() {
        sortDevices();
        adapter.notifyDataSetChanged();
    }

    private void sortDevices() {
        // Orders by getName() with String.compareTo, which is case-sensitive: for example "Zed"
        // sorts before "alpha" because uppercase letters have lower char codes.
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
     * Returns whether the device was appended, so callers can skip refreshList when nothing
     * changed. It does not check for duplicates; callers test contains first, except loadDevices,
     * which starts from an empty list.
     */
    private boolean addDeviceIfAvailable(EngineHost device) {
        Logger2.debug("FragmentList", "addDeviceIfNeed(" + device.getDeviceName() + ")");
        boolean added = false;
        // A device set to auto-connect is listed even when its state falls outside 1 to 5.
        if (isAvailable(device) || device.isAutoConnect()) {
            Logger2.debug("FragmentList", "add device " + device.getDeviceName());
            devices.add(device);
            added = true;
        }
        return added;
    }

    /**
     * States 1 to 5 count as available; any other value, such as 0 or 6, returns false.
     */
    private boolean isAvailable(EngineHost device) {
        int state = device.getState();
        Logger2.debug("FragmentList", "isAvailable(" + state + ")");
        boolean available = false;
        switch (state) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                available = true;
                break;
        }
        return available;
    }

    @Override
    public void onDeviceAdded(EngineHost device) {
        // The contains check stops a device that is reported twice from getting a second row.
        if (!devices.contains(device)) {
            if (addDeviceIfAvailable(device)) {
                refreshList();
            }
        }
    }

    @Override
    public void onEvent(final EngineHost device, int event, Object param) {
        Logger2.debug("FragmentList", "onDeviceUpdated(" + device.getDeviceName() + ", "
                + event + ", " + param + ")");
        // Event 10000 carries the new state in param, which must be a non-null Integer for the
        // cast and unboxing.
        if (event == 10000) {
            int state = (Integer) param;
            switch (state) {
                // State 1 redraws a listed row or lists a device first seen in this state. States
                // 2 and 3 only redraw and never add, so a device that reaches them while unlisted
                // stays out until a state-1 event or the next onStart.
                case 1:
                    if (devices.contains(device)) {
                        adapter.notifyDataSetChanged();
                    } else {
                        if (addDeviceIfAvailable(device)) {
                            refreshList();
                        }
                    }
                    break;
                case 0:
                    // In state 0 a device set to auto-connect keeps its row. Only one not set to it
                    // is dropped.
                    if (devices.contains(device)) {
                        if (device.isAutoConnect()) {
                            adapter.notifyDataSetChanged();
                        } else {
                            devices.remove(device);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 3:
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    adapter.notifyDataSetChanged();
                    break;
            }
        } else if (event == 10003) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDeviceRemoved(EngineHost device) {
        // This removes the device whether or not it is set to auto-connect, unlike the state-0
        // path, and no sort is needed after a removal.
        if (devices.contains(device)) {
            devices.remove(device);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected String getLogTag() {
        return "FragmentList";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_list, container, false);
        TextView title = (TextView) root.findViewById(R.id.title);
        title.setText(R.string.heaters);
        ListView listView = (ListView) root.findViewById(R.id.device_list);
        listView.setEmptyView(root.findViewById(R.id.empty_view));
        adapter = new DeviceListAdapter();
        listView.setAdapter(adapter);
        return root;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press; views other than TextView are left unhandled.
        boolean handled = false;
        if (v instanceof TextView) {
            // Only the rows of stored heaters carry a tag and this listener.
            selectedDevice = (Heater) v.getTag();
            showContextMenu(v);
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled = false;
        // Returns false when no row has been long-pressed yet.
        if (selectedDevice != null) {
            componentManager.deleteDevice(selectedDevice);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onStart() {
        // The list is rebuilt on every start, so devices that changed while the fragment was
        // stopped are read afresh.
        super.onStart();
        loadDevices();
        refreshList();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is the EngineHost set in getView, cast to Heater; getView attaches this listener
        // only after the switch's checked state is restored.
        Heater heater = (Heater) buttonView.getTag();
        // A checked switch connects and an unchecked one disconnects.
        if (buttonView.isChecked()){
            heater.connect();
        } else {
            heater.disconnect();
        }
    }

    /**
     * Draws one row per entry in devices, mapping each device's state to a name colour, a checked
     * switch and an enabled switch.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private final LayoutInflater inflater = LayoutInflater.from(getActivity());
        /**
         * Name text colour read from a freshly inflated row; states 1, 2, 3 and 5 restore it on
         * rows that a grey state coloured before recycling.
         */
        private int defaultTextColor;

        private void applyConnectState(View v, int textColor, boolean checked, boolean enabled) {
            TextView name = (TextView) v.findViewById(R.id.name);
            Switch connectSwitch = (Switch) v.findViewById(R.id.connect_switch);
            // The listener is detached before setChecked so that redrawing a row does not fire
            // connect or disconnect.
            connectSwitch.setOnCheckedChangeListener(null);
            name.setTextColor(textColor);
            connectSwitch.setChecked(checked);
            connectSwitch.setEnabled(enabled);
        }

        /**
         * Hides the bar first and shows it again only for states 2 and 5, so a recycled row never
         * keeps a visible bar.
         */
        private void updateProgressBar(View v, EngineHost device) {
            ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.state_progress_bar);
            progressBar.setVisibility(View.GONE);
            switch (device.getState()) {
                case 2:
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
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
            // The position is used as the id, so ids shift whenever the list is re-sorted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Only a fresh inflation reads the default colour, because a recycled row may already
            // be grey.
            if (v == null) {
                v = inflater.inflate(R.layout.list_item_device_list, parent, false);
                TextView name = (TextView) v.findViewById(R.id.name);
                defaultTextColor = name.getCurrentTextColor();
            }
            EngineHost device = devices.get(position);
            TextView name = (TextView) v.findViewById(R.id.name);
            name.setText(device.getName());
            // Only auto-connect rows get a tag and the long-press listener. Clearing both on other
            // rows stops a recycled view from keeping the previous device's delete menu.
            if (device.isAutoConnect()) {
                name.setTag(device);
                name.setOnLongClickListener(DeviceListFragment.this);
            } else {
                name.setTag(null);
                name.setOnLongClickListener(null);
            }
            Switch connectSwitch = (Switch) v.findViewById(R.id.connect_switch);
            // Detaching before re-tagging and setChecked stops a recycled switch from firing
            // onCheckedChanged for the old or the new device.
            connectSwitch.setOnCheckedChangeListener(null);
            connectSwitch.setTag(device);
            int state = device.getState();
            // States 0, 4 and 6 give a grey, disabled switch; 1 unchecked and enabled; 2 and 3
            // checked and enabled; 5 unchecked and disabled in the default colour. Any other state
            // leaves the recycled row looking as it did before.
            switch (state) {
                case 0:
                case 4:
                    applyConnectState(v, Color.GRAY, false, false);
                    break;
                case 1:
                    applyConnectState(v, defaultTextColor, false, true);
                    break;
                case 2:
                    applyConnectState(v, defaultTextColor, true, true);
                    break;
                case 3:
                    applyConnectState(v, defaultTextColor, true, true);
                    break;
                case 5:
                    applyConnectState(v, defaultTextColor, false, false);
                    break;
                case 6:
                    applyConnectState(v, Color.GRAY, false, false);
                    break;
                default:
                    break;
            }
            updateProgressBar(v, device);
            // Reattached last so that only taps by the user reach onCheckedChanged.
            connectSwitch.setOnCheckedChangeListener(DeviceListFragment.this);
            return v;
        }
    }
}
