/*
 * Lets the user rename the heater held by the base fragment: Save checks the new name's length
 * against two integer resources and sends it only when it differs from the current name. Results
 * come back as events for that heater and are shown as toasts. The screen goes back when the
 * heater reports state 5 or is removed.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrirel.android.app.heater.appbase.HeaterBaseFragment;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.util.AndroidUtils;

public class RenameFragment extends HeaterBaseFragment
        implements View.OnClickListener {

    private void showError(EditText editText, CharSequence message){
        editText.requestFocus();
        editText.setError(message);
    }

    @Override
    public void onDeviceAdded(EngineHost h) {

    }

    @Override
    public void onEvent(EngineHost h, int eventId, Object data) {
        // Events for other devices are ignored.
        if (heater == h) {
            switch (eventId) {
                case 10000:
                    if (heater.getState() == 5) {
                        navigateBack();
                    }
                    break;
                case 10003:
                    AndroidUtils.showToast(getContext(), R.string.name_change_success);
                    break;
                case 10001:
                    // For event 10001 the data must be an Integer; codes 20109 and 20110 each get
                    // their own long toast, other codes none.
                    switch ((Integer)data){
                        case 20109:
                            AndroidUtils.showToast(getContext(), R.string.name_change_error, Toast.LENGTH_LONG);
                            break;
                        case 20110:
                            AndroidUtils.showToast(getContext(), R.string.name_change_error_invalid_name, Toast.LENGTH_LONG);
                            break;
                        default:break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onDeviceRemoved(EngineHost h) {
        if (device == h) {
            navigateBack();
        }
    }

    @Override
    protected void onDeviceConnected() {

    }

    @Override
    protected String getLogTag() {
        return "FragmentRename";
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(viewId == R.id.back){
            hideKeyboard();
            navigateBack();
        } else if(viewId == R.id.action){
            int minLength = getActivity().getResources().getInteger(R.integer.name_min_length);
            int maxLength = getActivity().getResources().getInteger(R.integer.name_max_length);

            EditText nameView = (EditText)getActivity().findViewById(R.id.rename);
            String newName = nameView.getText().toString();
            // Length is counted in bytes of the default charset, UTF-8 on Android, not in
            // characters: "Café" is four characters but five bytes, so it fails a maximum of four.
            if (newName.getBytes().length < minLength) {
                showError(nameView, getActivity().getText(R.string.name_too_short));
            } else if (newName.getBytes().length > maxLength) {
                showError(nameView, getActivity().getText(R.string.name_too_long));
            } else {
                hideKeyboard();
                // An unchanged name is not sent, so no request is made and no success toast
                // follows.
                if(!newName.equals(heater.getName())) {
                    heater.setName(newName);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rename, container, false);
        rootView.findViewById(R.id.back).setOnClickListener(this);
        ((TextView)rootView.findViewById(R.id.title)).setText(R.string.name_change);
        TextView saveView = (TextView)rootView.findViewById(R.id.action);
        saveView.setText(R.string.save);
        saveView.setOnClickListener(this);

        ((TextView)rootView.findViewById(R.id.new_name_label)).setText(
                getActivity().getResources().getString(R.string.name_change_hint,
                        getActivity().getResources().getInteger(R.integer.name_min_length),
                        getActivity().getResources().getInteger(R.integer.name_max_length))
        );
        // The label above shows the same minimum and maximum that onClick checks.
        EditText nameView = (EditText)rootView.findViewById(R.id.rename);
        // The field starts with the current name, so Save without edits only hides the keyboard.
        nameView.setText(heater.getName());
        nameView.addTextChangedListener(new PasswordTextWatcher(nameView));
        return rootView;
    }
}
