/*
 * Lists the heaters in state 3, sorted by deviceComparator, each with a switch that starts or
 * cancels its countdown timer. Turning a switch on records the heater in selectedHeater and opens
 * a TimePickerFragment, whose result returns through onActivityResult with request code 0. The
 * chosen clock time becomes the seconds until its next occurrence, sent with setTimerSeconds,
 * while turning a switch off sends 0. onStart rebuilds the list by replaying each device's state,
 * and later events keep the list and the adapter current.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.ManagedFragment;
import com.zalrirel.android.app.base.app.ManagedSortedFragment;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.heater.Heater;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.Logger2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class TimerFragment extends ManagedFragment implements CompoundButton.OnCheckedChangeListener {
    @Override protected String getLogTag() {
        return "FragmentTimer";
    }

    /**
     * Rows shown; TimerAdapter reads this list directly, so changes are followed by
     * notifyDataSetChanged.
     */
    private List<Heater> timerDevices = new ArrayList<>();
    private TimerAdapter timerAdapter;
    /**
     * Heater whose switch opened the picker; read when the picker's result arrives.
     */
    private Heater selectedHeater;
    /**
     * Open picker, or null; kept so it can be dismissed on restart, after its result, or when its
     * heater leaves the list.
     */
    private TimePickerFragment timePicker;

    private class TimerAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private String getTimerString(int timer) {
            Logger2.debug("FragmentTimer", "getTimerString(" + timer + ")");
            // Round seconds up to whole minutes
            int minutes = timer / 60;
            int seconds = timer % 60;
            if (seconds > 0) {
                minutes += 1;
            }
            // Splits the rounded minutes into hours and minutes; for example, 3661 seconds becomes
            // 62 minutes and is shown as 1 and 2, while 3600 stays 60 minutes, shown as 1 and 0.
            return getString(R.string.timer_value, minutes / 60, minutes % 60);
        }

        @Override
        public int getCount() {
            return TimerFragment.this.timerDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return TimerFragment.this.timerDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The inflater is created from the activity on first inflation, since the adapter
                // is built without a context.
                if (inflater == null) {
                    inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                convertView = inflater.inflate(R.layout.list_item_timer, parent, false);
            }
            TextView deviceNameText = (TextView) convertView.findViewById(R.id.name);
            TextView timerText = (TextView) convertView.findViewById(R.id.timer_text);
            Switch timerSwitch = (Switch) convertView.findViewById(R.id.timer_switch);

            // The listener is detached before setChecked, or binding a row would call
            // onCheckedChanged and open the picker or clear the timer. It is reattached at the end
            // with the row's heater in the tag.
            timerSwitch.setOnCheckedChangeListener(null);
            Heater heaterDevice = timerDevices.get(position);
            int timer = heaterDevice.getTimerSeconds();
            int timerMode = heaterDevice.getTimerMode();
            deviceNameText.setText(heaterDevice.getName());
            timerText.setText(timer == 0 ? "" : getTimerString(timer));
            // A zero timer shows no text and an unchecked switch; the switch is disabled only when
            // both the timer and its mode are zero.
            timerSwitch.setChecked(timer > 0);
            timerSwitch.setEnabled(timer != 0 || timerMode != 0);

            timerSwitch.setTag(heaterDevice);
            timerSwitch.setOnCheckedChangeListener(TimerFragment.this);
            return convertView;
        }
    }

    private void showTimePicker() {
        timePicker = new TimePickerFragment();
        timePicker.setTargetFragment(this, 0);
        timePicker.show(getFragmentManager(), "DialogTimePicker");
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                // Request code 0 is the one set in showTimePicker, and missing extras default to
                // -1. On cancel, the rows are redrawn so the switch the user turned on returns to
                // the heater's real state.
                if (resultCode == Activity.RESULT_OK) {
                    int hourOfDay = data.getIntExtra("key.hour_of_day", -1);
                    int minute = data.getIntExtra("key.minute", -1);
                    applyTimer(selectedHeater, hourOfDay, minute);
                } else {
                    timerAdapter.notifyDataSetChanged();
                }
                // Runs in both cases; after a successful result, applyTimer has already nulled
                // timePicker, so this then does nothing.
                dismissTimePicker();
                break;
        }
    }

    private void applyTimer(Heater heaterDevice, int hourOfDay, int minute) {
        Logger2.debug("FragmentTimer", "onTimeSet(..., " + hourOfDay + ", " + minute + ")");
        timePicker = null;
        Calendar now = Calendar.getInstance();
        Calendar target = Calendar.getInstance();
        // Copies now's date so both calendars share a day even if they were created on either side
        // of midnight.
        target.set(Calendar.YEAR, now.get(Calendar.YEAR));
        target.set(Calendar.MONTH, now.get(Calendar.MONTH));
        target.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
        target.set(Calendar.HOUR_OF_DAY, hourOfDay);
        target.set(Calendar.MINUTE, minute);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);

        // A time not after now means the same time tomorrow
        if (!target.after(now)) {
            target.add(Calendar.DAY_OF_MONTH, 1);
        }

        Logger2.debug("FragmentTimer", "target=" + target);
        // Whole seconds until the target, truncated. For example, at 22:30:15, choosing 06:00
        // rolls over to tomorrow and gives 26985; choosing 22:30 also rolls over and gives 86385.
        int seconds = (int)((target.getTimeInMillis() - now.getTimeInMillis())/1000);
        heaterDevice.setTimerSeconds(seconds);
    }

    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is the row's heater, set in getView.
        Heater heater = (Heater) buttonView.getTag();
        if (isChecked) {
            selectedHeater = heater;
            // The switch stays on while the picker is open; a cancel redraws it from the heater.
            showTimePicker();
        } else {
            heater.setTimerSeconds(0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass's returned view is discarded; only this layout is returned.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_timer, container, false);
        TextView titleText = (TextView)view.findViewById(R.id.title);
        titleText.setText(R.string.timer);
        ListView listView = (ListView)view.findViewById(R.id.timer_list);
        // Shows empty_view while no heater is in state 3.
        listView.setEmptyView(view.findViewById(R.id.empty_view));
        timerAdapter = new TimerAdapter();
        listView.setAdapter(timerAdapter);
        return view;
    }

    @Override public void onStart() {
        super.onStart();
        // Events are only heard while started, so the list is rebuilt from the current state of
        // every device.
        timerDevices.clear();
        for (EngineHost device : componentManager.getDevices().values()) {
            // Each device goes through the 10000 branch, which reads getState itself, so the value
            // passed as data does not decide membership.
            onEvent(device, 10000, device.getState());
        }
        timerAdapter.notifyDataSetChanged();
        // Any picker still open from before the stop is closed.
        dismissTimePicker();
    }

    private void dismissTimePicker() {
        if (timePicker != null) {
            timePicker.dismiss();
            timePicker = null;
        }
    }

    @Override public void onDeviceAdded(EngineHost device) {

    }

    @Override public void onEvent(EngineHost device, int event, Object data) {
        switch (event) {
            case 10000:
                // Uses the device's current state, not data; only state 3 keeps a heater listed,
                // and the list is re-sorted on each such event.
                if (device.getState() == 3) {
                    if (!timerDevices.contains(device))
                        timerDevices.add((Heater)device);
                    Collections.sort(timerDevices, ManagedSortedFragment.deviceComparator);
                    timerAdapter.notifyDataSetChanged();
                } else {
                    removeTimerDevice(device);
                }
                break;
            case 10003:
                // Re-sorts and redraws without changing which heaters are listed.
                Collections.sort(timerDevices, ManagedSortedFragment.deviceComparator);
                timerAdapter.notifyDataSetChanged();
                break;
            case 10701:
            case 10702:
                timerAdapter.notifyDataSetChanged();
                break;
            case 10001:
                // data is an Integer code here. Every code redraws the rows from the heaters, and
                // 20703 also reports the heater's maximum timer in whole minutes; for example,
                // 43200 seconds is shown as 720.
                switch ((Integer)data) {
                    case 20702:
                        timerAdapter.notifyDataSetChanged();
                        timerAdapter.notifyDataSetChanged();
                        break;
                    case 20703:
                        timerAdapter.notifyDataSetChanged();
                        AndroidUtils.showToast(getContext(), getString(R.string.timer_value_wrong, ((Heater)device).getMaxTimerSeconds()/60));
                        timerAdapter.notifyDataSetChanged();
                        break;
                    default:
                        timerAdapter.notifyDataSetChanged();
                        break;
                }
                break;
        }
    }

    /**
     * Does nothing if the device is not listed, and dismisses the picker only when the removed
     * heater is the one it was opened for.
     */
    private void removeTimerDevice(EngineHost device) {
        if(timerDevices.contains(device)) {
            timerDevices.remove(device);
            timerAdapter.notifyDataSetChanged();
            if (selectedHeater == device) {
                dismissTimePicker();
            }
        }
    }

    @Override public void onDeviceRemoved(EngineHost device) {
        removeTimerDevice(device);
    }
}
