/*
 * Lists the known heaters in states 3 or 1, each with a good, fair, bad or waiting label derived
 * from its signal reading. onStart rebuilds signalDevices from componentManager, sorts it with
 * deviceComparator and switches on RSSI refreshing for each listed heater; onStop switches it off
 * for the heaters still listed. While the fragment is started, state events add or drop heaters
 * and 10002 events redraw the rows. SignalAdapter reads signalDevices directly.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.ManagedSortedFragment;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.heater.Heater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SignalFragment extends ManagedSortedFragment implements View.OnClickListener {
    @Override protected String getLogTag() {
        return "FragmentSignal";
    }

    /**
     * Heaters shown, in list order; addSignalDevice keeps each heater in it at most once.
     */
    private List<Heater> signalDevices = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signal, container, false);
        view.findViewById(R.id.back).setOnClickListener(this);
        TextView titleText = (TextView)view.findViewById(R.id.title);
        titleText.setText(R.string.signal_strength);
        return view;
    }

    @Override public void onClick(View v) {
        if(v.getId() == R.id.back) {
            // Back pops the transaction that opened this screen, returning to the previous one on
            // the back stack.
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared first because the list is not kept up to date while stopped; the cast assumes
        // every device from componentManager is a Heater.
        signalDevices.clear();
        for (EngineHost engineHost: componentManager.getDevices().values()) {
            addSignalDevice((Heater)engineHost);
        }
        Collections.sort(signalDevices, deviceComparator);
        ((SignalAdapter)getListAdapter()).notifyDataSetChanged();
        // Refresh is switched on after sorting and redrawing, and onStop undoes it for the same
        // list.
        for (Heater heaterDevice: signalDevices) {
            heaterDevice.setRefreshRssi(true);
        }
    }

    @Override public void onStop() {
        super.onStop();
        for (Heater heaterDevice: signalDevices) {
            heaterDevice.setRefreshRssi(false);
        }
    }

    /**
     * Nothing is done here; a device added while started enters the list through a 10000 event
     * that reports a listed state.
     */
    @Override public void onDeviceAdded(EngineHost device) {

    }

    @Override public void onDeviceRemoved(EngineHost device) {
        if(signalDevices.remove(device)) {
            ((SignalAdapter)getListAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Adds the heater when its current state is 3 or 1 and it is not yet listed, returning whether
     * the list changed so callers redraw only then. It reads getState, not any event value.
     */
    private boolean addSignalDevice(Heater heaterDevice) {
        int state = heaterDevice.getState();
        if ((state == 3 || state == 1)
                && !signalDevices.contains(heaterDevice)) {
            signalDevices.add(heaterDevice);
            return true;
        }
        return false;
    }

    @Override public void onEvent(EngineHost device, int event, Object data) {
        switch (event) {
            case 10000: {
                // data carries the new state as an Integer. States 3, 1 and 2 keep a listed
                // heater, but adding still depends on getState, so a heater reported as 2 is added
                // only if getState returns 3 or 1. Added heaters are appended without re-sorting.
                // Any other state removes the heater, redrawing only if it was listed.
                int newState = (Integer) data;
                if ((newState == 3
                        || newState == 1
                        || newState == 2)) {
                    if (addSignalDevice((Heater) device)) {
                        ((SignalAdapter) getListAdapter()).notifyDataSetChanged();
                    }
                    // RSSI refresh is switched on for state 3 only, including for a heater that
                    // was already listed.
                    if (newState == 3) {
                        device.setRefreshRssi(true);
                    }
                } else if (signalDevices.remove(device)) {
                    ((SignalAdapter) getListAdapter()).notifyDataSetChanged();
                }
                break;
            }
            // Redraws every row for any 10002 event, whichever device sent it.
            case 10002:
                ((SignalAdapter)getListAdapter()).notifyDataSetChanged();
                break;
        }
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new SignalAdapter(getActivity()));
    }

    private class SignalAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public SignalAdapter(Context context) {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override public int getCount() {
            return SignalFragment.this.signalDevices.size();
        }

        @Override public Object getItem(int position) {
            return SignalFragment.this.signalDevices.get(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_signal, parent, false);
            }
            TextView heaterName = (TextView)convertView.findViewById(R.id.heater_name);
            Heater heaterDevice = SignalFragment.this.signalDevices.get(position);
            heaterName.setText(heaterDevice.getName());
            TextView signalStrength = (TextView)convertView.findViewById(R.id.signal_strength);
            int strength = heaterDevice.getRssi();
            // 10000 marks a device without a signal reading yet
            if (strength == 10000) {
                signalStrength.setText(R.string.waiting);
            } else if (strength > -80) {
                signalStrength.setText(R.string.good);
            } else if (strength > -90) {
                signalStrength.setText(R.string.fair);
            } else {
                signalStrength.setText(R.string.bad);
            }
            return convertView;
        }
    }
}
