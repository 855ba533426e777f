/*
 * Lists connected devices and opens the feedback form for the one the user taps. The list keeps
 * only devices in state 3. onStart rebuilds it from the component manager's device map and sorts
 * it with the inherited comparator; after that, removal callbacks and events keep it current. The
 * adapter reads this same list, so each change to it is followed by notifyDataSetChanged. The
 * container id comes in through the arguments and is passed on, so the feedback form replaces this
 * screen in the same container.
 */
package com.zalrirel.android.app.base.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrirel.android.ble.connection.EngineHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceChooserFragment extends ManagedSortedFragment implements View.OnClickListener {
    /**
     * The adapter reads this list, so a list index is a row position; reorder it only together
     * with a notify.
     */
    private List<EngineHost> devices = new ArrayList<EngineHost>();
    private int containerId;

    /**
     * Adds a state-3 device only if it is not already listed, using equality through contains.
     * Returns whether the list changed, so callers refresh the adapter only when needed. A device
     * seen twice, as in onStart followed by event 10000, stays listed once.
     */
    private boolean addDevice(EngineHost device) {
        boolean added = false;
        if (device.getState() == 3
                && !devices.contains(device)) {
            devices.add(device);
            added = true;
        }
        return added;
    }

    private void openFeedback(EngineHost device) {
        FeedbackFragment feedback = new FeedbackFragment();
        Bundle args = new Bundle();
        // The detail line shown on the form is built from the three version parts of the device's
        // current parser.
        String detail = getString(AppResources.ResourceIds.firmware_version,
                device.getTaskController().getCurrentParser().getFirstVersion(),
                device.getTaskController().getCurrentParser().getSecondVersion(),
                device.getTaskController().getCurrentParser().getThirdVersion());
        String title = device.getName();
        args.putString("key.device.detail", detail);
        args.putString("key.device.title", title);
        args.putInt("key.container.id", containerId);
        feedback.setArguments(args);
        // This named back stack entry lets the form's back button return here with a single pop.
        getFragmentManager().beginTransaction().replace(containerId, feedback, "FragmentFeedback")
                .addToBackStack("FragmentFeedbackChooseDevice")
                .commit();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Rows map one-to-one onto devices by position, because the adapter reads the same list.
        openFeedback(devices.get(position));
    }

    @Override
    protected String getLogTag() {
        return "FragmentFeedbackChooseDevice";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is attached here, which runs before onStart, so the cast in onStart finds a
        // DeviceAdapter.
        setListAdapter(new DeviceAdapter(getActivity()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        containerId = getArguments().getInt("key.container.id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(AppResources.LayoutRes.fragment_feedback_choose_device, container, false);
        root.findViewById(AppResources.ViewIds.back).setOnClickListener(this);
        TextView title = (TextView) root.findViewById(AppResources.ViewIds.title);
        title.setText(AppResources.ResourceIds.feedback);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing first means devices that dropped out while the screen was stopped do not stay
        // listed.
        devices.clear();
        for (EngineHost device : componentManager.getDevices().values()) {
            addDevice(device);
        }
        Collections.sort(devices, deviceComparator);
        ((DeviceAdapter) getListAdapter()).notifyDataSetChanged();
    }

    private class DeviceAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public DeviceAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            // Ids are just positions, so they change whenever the list is re-sorted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused when one is given; only a fresh row is inflated.
            if (convertView == null) {
                view = inflater.inflate(android.R.layout.simple_list_item_1, null);
            }

            TextView text = (TextView) view.findViewById(android.R.id.text1);
            text.setText(devices.get(position).getName());
            return view;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == AppResources.ViewIds.back) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDeviceAdded(EngineHost device) {

    }

    @Override
    public void onDeviceRemoved(EngineHost device) {
        // remove returns false for a device that was never listed, such as one not in state 3, and
        // then no refresh happens.
        if (devices.remove(device)) {
            ((DeviceAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onEvent(EngineHost device, int event, Object data) {
        switch (event) {
            case 10000:
                // list only devices in state 3, drop the rest
                if (device.getState() == 3) {
                    // A device that is already listed is not added again, so a repeat event causes
                    // no refresh.
                    if (addDevice(device)) {
                        ((DeviceAdapter) getListAdapter()).notifyDataSetChanged();
                    }
                } else {
                    if (devices.remove(device)) {
                        ((DeviceAdapter) getListAdapter()).notifyDataSetChanged();
                    }
                }
                break;
            case 10003:
                // Event 10003 changes only the order of the list, never which devices are in it.
                Collections.sort(devices, deviceComparator);
                ((DeviceAdapter) getListAdapter()).notifyDataSetChanged();
                break;
            default:
                break;
        }
    }
}
