/*
 * Lets the user view and change the tilt sensitivity of one heater, which HeaterBaseFragment
 * supplies as heater and device. When the heater connects, the seek bar and the current-value text
 * are set from getTiltSensitivity. Moving the bar only updates a separate value label until Save
 * writes the new value to the heater. Events from other devices are ignored. A state of 5, removal
 * of the device or the back button each leave the screen, a 10001 event shows an error toast, and
 * a 10703 event refreshes the current-value text.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrirel.android.app.heater.appbase.HeaterBaseFragment;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.util.AndroidUtils;

public class TiltSensitivityFragment extends HeaterBaseFragment implements View.OnClickListener {
    private void refreshView(View view) {
        showCurrentSensitivity(view);
    }

    /**
     * Expects the view inflated in onCreateView. setProgress also fires TiltSeekBarListener when
     * the value changes, so the bar's value label follows.
     */
    private void showCurrentSensitivity(View view) {
        int tiltSensitivity = heater.getTiltSensitivity();
        TextView currentSensitivity = (TextView)view.findViewById(R.id.current_tilt_sensitivity);
        SeekBar seekBar = (SeekBar)view.findViewById(R.id.tilt_sensitivity_seekbar);
        currentSensitivity.setText(getActivity().getResources()
                .getString(R.string.tilt_sensitivity_current_value, tiltSensitivity));
        seekBar.setProgress(tiltSensitivity);
    }

    @Override protected void onDeviceConnected() {
        // Fills the screen from the heater each time a connection is reported.
        refreshView(getView());
    }

    @Override protected String getLogTag() {
        return "FragmentTiltSensitivity";
    }

    @Override public void onEvent(EngineHost device, int event, Object data) {
        // Only events from the heater this screen edits are handled.
        if (heater == device) {
            switch (event) {
                case 10000:
                    if (heater.getState() == 5) {
                        navigateBack();
                    }
                    break;
                case 10001:
                    AndroidUtils.showToast(getContext(), R.string.tilt_sensitivity_set_error, Toast.LENGTH_LONG);
                    break;
                // Updates the current-value text only; the seek bar keeps whatever the user has
                // set.
                case 10703:
                    ((TextView)getActivity().findViewById(R.id.current_tilt_sensitivity))
                            .setText(getActivity().getResources()
                                    .getString(R.string.tilt_sensitivity_current_value, heater.getTiltSensitivity()));
                    break;
            }
        }
    }

    @Override public void onDeviceAdded(EngineHost device) {

    }

    @Override public void onDeviceRemoved(EngineHost device) {
        if (device == this.device) {
            navigateBack();
        }
    }

    @Override public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            navigateBack();
        } else if (id == R.id.action) {
            SeekBar seekBar = (SeekBar) getActivity().findViewById(R.id.tilt_sensitivity_seekbar);
            // Writes only when the bar differs from the heater's value, so saving unchanged input
            // sends nothing to the heater.
            if (seekBar.getProgress() != heater.getTiltSensitivity()) {
                heater.setTiltSensitivity(seekBar.getProgress());
            }
        }
    }

    /**
     * Mirrors the bar's progress into the value label for both user drags and programmatic
     * changes, since fromUser is not checked.
     */
    private class TiltSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        private TextView valueView;

        public TiltSeekBarListener(TextView valueView) {
            this.valueView = valueView;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            valueView.setText(getString(R.string.int_value, progress));
        }

        @Override public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tilt_sensitivity, container, false);
        view.findViewById(R.id.back).setOnClickListener(this);
        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText(R.string.tilt_sensitivity);
        TextView action = (TextView)view.findViewById(R.id.action);
        action.setText(R.string.save);
        action.setOnClickListener(this);
        SeekBar seekBar = (SeekBar)view.findViewById(R.id.tilt_sensitivity_seekbar);
        TextView seekbarValueText = (TextView)view.findViewById(R.id.tilt_sensitivity_seekbar_value);
        seekBar.setOnSeekBarChangeListener(new TiltSeekBarListener(seekbarValueText));
        return view;
    }
}
