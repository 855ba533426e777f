/*
 * Controls the LED of one Heater2Device. The user picks a colour, toggles the level-61 and
 * level-112 modes, switches the LED on or off, steps brightness, and opens dialogs to load or save
 * a preset. onCreate takes the device's Heater2Gatt connection, and onCreateView finds its index-0
 * ChannelRequest and routes every control to onClick, which writes through setLevelAndColor or the
 * brightness calls. The controls are redrawn from ledControl on connect and on event 10200, and
 * state 5 closes any dialog and navigates back. The dialog field holds the open dialog so that an
 * event or the save result can dismiss it.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.DeviceStateFragment;
import com.zalrirel.android.app.base.app.widget.ColorPicker;
import com.zalrirel.android.app.heater.service.Heater2Device;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.bluetooth.device.AbstractDevice;
import com.zalrirel.android.device.AbstractW31xDevice;
import com.zalrirel.android.util.AndroidUtils;

public class LedColorFragment extends DeviceStateFragment implements View.OnClickListener, ColorPicker.ColorChangeListener {

    /**
     * Index-0 channel of the connection, set in onCreateView and used unchecked by every handler,
     * so they all need findLedControl to have found it.
     */
    private AbstractW31xDevice.ChannelRequest ledControl;
    private Heater2Device.Heater2Gatt controller;
    /**
     * Read from a boolean resource; when true, the save button's background follows the current
     * colour.
     */
    private boolean tintSaveButton;
    /**
     * The preset or save dialog currently shown, or null; dismissDialog clears it.
     */
    private android.support.v4.app.DialogFragment dialog;

    /**
     * Redraws every control from ledControl; the preset button's background is always reset to
     * colour 0.
     */
    private void refreshViews(View root) {
        updateSmoothIcon(root);
        updateBeatIcon(root);
        updateColorPicker(root);
        updateLedSwitchIcon(root);
        if (tintSaveButton) {
            updateSaveButton(root);
        }
        resetPresetColor(root);
    }

    private void resetPresetColor(View root) {
        TextView preset = (TextView) root.findViewById(R.id.preset);
        // The preset button's background must be a GradientDrawable; colour 0 removes any tint.
        GradientDrawable bg = (GradientDrawable) preset.getBackground();
        bg.setColor(0);
    }

    private void updateSaveButton(View root) {
        TextView saveButton = (TextView) root.findViewById(R.id.save);
        GradientDrawable bgSave = (GradientDrawable) saveButton.getBackground();
        // 0xff000000 is the value this fragment writes to turn the LED off, so the save button
        // then gets colour 0 instead of black.
        if (ledControl.getColorValue() != 0xff000000) {
            bgSave.setColor(ledControl.getColorValue());
        } else {
            bgSave.setColor(0);
        }
    }

    private void findLedControl() {
        // Takes the first index-0 ChannelRequest from a copy of the channel list; if none matches,
        // ledControl keeps its earlier value.
        for (AbstractDevice.Channel channel : controller.getChannelsCopy()) {
            if (channel instanceof AbstractW31xDevice.ChannelRequest) {
                if (channel.getIndex() == 0) {
                    ledControl = (AbstractW31xDevice.ChannelRequest) channel;
                    break;
                }
            }
        }
    }

    private void updateSmoothIcon(View root) {
        ImageView iconSmooth = (ImageView) root.findViewById(R.id.smooth);
        LevelListDrawable drawableSmooth = (LevelListDrawable) iconSmooth.getDrawable();
        // Drawable level 1 only when the channel level is exactly 61, otherwise 0.
        drawableSmooth.setLevel(ledControl.getColorLevel() == 61 ? 1 : 0);

    }

    private void dismissDialog() {
        // The null check lets this run when no dialog is open, as on a state-5 event.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void updateBeatIcon(View root) {
        ImageView iconBeat = (ImageView) root.findViewById(R.id.beat);
        LevelListDrawable drawableBeat = (LevelListDrawable) iconBeat.getDrawable();
        // Drawable level 1 only when the channel level is exactly 112.
        drawableBeat.setLevel(ledControl.getColorLevel() == 112 ? 1 : 0);
    }

    private void showPresetDialog() {
        this.dialog = new ColorPresetDialog();
        Bundle args = new Bundle();
        // The device name is passed under the key key.device.address.
        args.putString("key.device.address", controller.getDeviceName());
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "DialogColorLedPreset");
    }

    private void updateLedSwitchIcon(View root) {
        ImageView iconBg = (ImageView) root.findViewById(R.id.led_on_off);
        LevelListDrawable drawableBg = (LevelListDrawable) iconBg.getDrawable();
        // The icon level follows isLedOn: 1 when on, 0 when off.
        drawableBg.setLevel(ledControl.isLedOn() ? 1 : 0);
    }

    private void showSavePresetDialog() {
        this.dialog = new PresetSaveDialog();
        Bundle args = new Bundle();
        // The dialog gets the existing preset names, the current colour, and name-length bounds of
        // 2 and getPresetCount(). setTargetFragment with request code 1 sends its result to
        // onActivityResult case 1.
        args.putString("device.name", device.getName());
        args.putStringArray("presets", getPresetNames());
        args.putInt("preset.name.length.min", 2);
        args.putInt("preset.name.length.max", controller.getPresetCount());
        args.putInt("color", ledControl.getColorValue());
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 1);
        dialog.show(getFragmentManager(), "DialogColorLedPresetSave");
    }

    private void updateColorPicker(View root) {
        ColorPicker picker = (ColorPicker) root.findViewById(R.id.color_picker);
        picker.set(ledControl.getColorValue());
    }

    private String[] getPresetNames() {
        // SparseArray keeps its keys sorted, so names come out in ascending preset index, and a
        // repeated index keeps only the last name; presets indexed 2, 0, 1 yield names in the
        // order 0, 1, 2.
        SparseArray<String> presets = new SparseArray<>();
        for (AbstractDevice.Preset preset : controller.getPresetsCopy()) {
            presets.put(preset.getIndex(), preset.getName());
        }
        String[] names = new String[presets.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = presets.valueAt(i);
        }
        return names;
    }

    @Override
    public void onColorChanged(int color) {
        // Every picker change sends level 0 with the new colour, so choosing a colour also ends a
        // level-61 or level-112 mode.
        ledControl.setLevelAndColor(0, color);
        if (tintSaveButton) {
            updateSaveButton(getView());

        }
    }

    @Override
    public void onDeviceAdded(EngineHost device) {
    }

    @Override
    public void onEvent(EngineHost device, int event, Object param) {
        // Events from other devices are ignored; the test compares references to the fragment's
        // own device.
        if (device != this.device) {
            return;
        }
        switch (event) {
            case 10000:
                // For event 10000, param must be a non-null Integer for this unboxing cast.
                int state = (int) param;
                // State 5 dismisses any open preset dialog before navigateBack, so a dialog built
                // for the old state does not stay on screen.
                if (state == 5) {
                    dismissDialog();
                    navigateBack();
                }
                break;
            case 10200:
                // Event 10200 redraws every control from ledControl.
                refreshViews(getView());
                break;
        }
    }

    @Override
    public void onDeviceRemoved(EngineHost device) {
    }

    @Override
    protected void onDeviceConnected() {
        // Redraws every control from ledControl when the base class reports the connection.
        refreshViews(getView());
    }

    @Override
    protected String getLogTag() {
        return "FragmentLed";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the save dialog's result. On RESULT_OK the preset is taken at position
        // index of a SparseArray sorted by preset index, the current colour is re-sent at level 0,
        // store is called, and the name is changed only when it differs. The dialog is dismissed
        // for any result code.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    int index = data.getIntExtra("preset.index", -1);
                    String name = data.getStringExtra("preset.name");
                    SparseArray<AbstractDevice.Preset> presets = new SparseArray<>();
                    for (AbstractDevice.Preset p : controller.getPresetsCopy()) {
                        presets.put(p.getIndex(), p);
                    }
                    ledControl.setLevelAndColor(0, ledControl.getColorValue());
                    AbstractDevice.Preset preset = presets.valueAt(index);
                    preset.store();
                    if (!preset.getName().equals(name)) {
                        preset.setName(name);
                    }
                }
                dismissDialog();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            getFragmentManager().popBackStack();
        } else if (id == R.id.preset) {
            showPresetDialog();
        } else if (id == R.id.save) {
            // Saving is refused with a toast while a non-zero level is set and the LED is on, and
            // also when the colour is the off value 0xff000000; only otherwise does the save
            // dialog open.
            if (ledControl.getColorLevel() != 0 && ledControl.isLedOn()) {
                AndroidUtils.showToast(getActivity(), R.string.toast_brightness_change_alert);
            } else if (ledControl.getColorValue() == 0xff000000) {
                AndroidUtils.showToast(getActivity(), R.string.color_led_off);
            } else {
                showSavePresetDialog();
            }
        } else if (id == R.id.smooth) {
            // The smooth and beat buttons toggle: the first press sets level 61 or 112, and a
            // second press returns to 0, keeping the current colour. Pressing beat while level 61
            // is set moves straight to 112.
            if (ledControl.getColorLevel() != 61) {
                ledControl.setLevelAndColor(61, ledControl.getColorValue());
            } else {
                ledControl.setLevelAndColor(0, ledControl.getColorValue());
            }
        } else if (id == R.id.beat) {
            if (ledControl.getColorLevel() != 112) {
                ledControl.setLevelAndColor(112, ledControl.getColorValue());
            } else {
                ledControl.setLevelAndColor(0, ledControl.getColorValue());
            }
        } else if (id == R.id.led_on_off) {
            if (ledControl.isLedOn()) {
                // Turning off writes colour 0xff000000 at level 0; turning on writes level 112
                // with the current colour.
                ledControl.setLevelAndColor(0, 0xff000000);
            } else {
                ledControl.setLevelAndColor(112, ledControl.getColorValue());
            }
        } else if (id == R.id.brightness_decrease) {
            // Brightness steps only at level 0 with the LED on. With a non-zero level and the LED
            // on it shows a toast instead, and with the LED off it does nothing.
            if (ledControl.getColorLevel() == 0 && ledControl.isLedOn()) {
                ledControl.decreaseBrightness();
            } else if (ledControl.getColorLevel() != 0 && ledControl.isLedOn()) {
                AndroidUtils.showToast(getActivity(), R.string.toast_brightness_change_alert);
            }
        } else if (id == R.id.brightness_increase) {
            if (ledControl.getColorLevel() == 0 && ledControl.isLedOn()) {
                ledControl.increaseBrightness();
            } else if (ledControl.getColorLevel() != 0 && ledControl.isLedOn()) {
                AndroidUtils.showToast(getActivity(), R.string.toast_brightness_change_alert);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casts the base class's device to Heater2Device; findLedControl in onCreateView needs
        // this controller.
        controller = ((Heater2Device) device).getConnection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_led, container, false);
        TextView title = (TextView) root.findViewById(R.id.title);
        title.setText(R.string.colour);
        // Runs before any listener is attached, since every handler reads ledControl.
        findLedControl();
        ImageView back = (ImageView) root.findViewById(R.id.back);
        back.setOnClickListener(this);
        ImageView ledOnOff = (ImageView) root.findViewById(R.id.led_on_off);
        ledOnOff.setOnClickListener(this);
        ColorPicker colorPicker = (ColorPicker) root.findViewById(R.id.color_picker);
        colorPicker.setOnColorChangedListener(this);
        // The flag is read before the first refreshViews call that uses it.
        tintSaveButton = getResources().getBoolean(R.bool.need_update_save_preset_btn);
        colorPicker.setIndicatorShown(false);
        TextView presetButton = (TextView) root.findViewById(R.id.preset);
        presetButton.setOnClickListener(this);
        TextView saveButton = (TextView) root.findViewById(R.id.save);
        saveButton.setOnClickListener(this);
        ImageView decrease = (ImageView) root.findViewById(R.id.brightness_decrease);
        decrease.setOnClickListener(this);
        ImageView increase = (ImageView) root.findViewById(R.id.brightness_increase);
        increase.setOnClickListener(this);
        ImageView iconSmooth = (ImageView) root.findViewById(R.id.smooth);
        iconSmooth.setOnClickListener(this);
        ImageView iconBeat = (ImageView) root.findViewById(R.id.beat);
        iconBeat.setOnClickListener(this);
        return root;
    }
}
