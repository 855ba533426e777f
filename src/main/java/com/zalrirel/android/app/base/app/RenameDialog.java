/*
 * Dialog that edits a name and returns it once its byte length falls within bounds taken from the
 * arguments. createDialog builds the view from the arguments: the title, the current name and the
 * length limits. It wires the buttons once the dialog is shown. The OK handler validates, then
 * delivers the name either to a RenameListener or to the target fragment's onActivityResult.
 * Validation and name reading go through the live dialog, so they run only after create().
 */
package com.zalrirel.android.app.base.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class RenameDialog extends BaseDialogFragment {
    public interface RenameListener {

        void onRename(String name);

        void onCancel();

    }

    /**
     * When set, this listener takes precedence over the target fragment for both OK and cancel.
     */
    private RenameListener listener = null;

    /**
     * Reads from the live dialog, so this only works once the dialog exists. It must not be called
     * from createDialog before create().
     */
    private String getTextById(int res) {
        EditText editText = (EditText) getDialog().findViewById(res);
        return editText.getText().toString();
    }

    public RenameDialog() {
        // Not cancelable, so back and outside touches do not close it; only the buttons answer.
        setCancelable(false);
    }

    private void showError(EditText editText, int res) {
        editText.requestFocus();
        // The error shows on the field that has just taken focus.
        editText.setError(getActivity().getText(res));
    }

    private String getName() {
        return getTextById(AppResources.ViewIds.name);
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the dialog supplies the container; this is what the
        // lint suppression above covers.
        View container = inflater.inflate(AppResources.LayoutRes.dialog_rename, null);
        TextView title = (TextView) container.findViewById(AppResources.ViewIds.title);
        title.setText(getArguments().getString("key.title"));

        EditText editText = (EditText) container.findViewById(AppResources.ViewIds.name);
        editText.setHint(getString(AppResources.ResourceIds.name_change_hint,
                getArguments().getInt("key.name.length.min"), getArguments().getInt("key.name.length.max")));
        editText.setText(getArguments().getString("key.name"));
        // The filter caps input at the maximum counted in characters, while validate counts bytes.
        editText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(getArguments().getInt("key.name.length.max"))
        });
        builder.setTitle(getArguments().getString("key.device.name"))
                .setView(container)
                .setPositiveButton(AppResources.ResourceIds.ok, null)
                .setNegativeButton(AppResources.ResourceIds.cancel, null);

        final AlertDialog dialog = builder.create();
        // getButton returns the buttons only after the dialog is shown. Setting their click
        // listeners directly keeps the dialog open when validation fails.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dlg) {
                Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (validate()) {
                            hideKeyboard();
                            if (listener != null) {
                                listener.onRename(getName());
                            } else {
                                final android.support.v4.app.Fragment fragment = getTargetFragment();
                                if (fragment != null) {
                                    Intent intent = new Intent();
                                    // The index from the arguments is sent back so the target
                                    // knows which item was renamed.
                                    intent.putExtra("key.index", getArguments().getInt("key.index"));
                                    intent.putExtra("key.name", getName());
                                    fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                                }
                            }
                        }
                    }
                });

                Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideKeyboard();
                        if (listener != null) {
                            listener.onCancel();
                        } else {
                            final android.support.v4.app.Fragment fragment = getTargetFragment();
                            if (fragment != null) {
                                // Cancel reports RESULT_CANCELED with no data.
                                fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                            }
                        }
                    }
                });
            }
        });
        return dialog;
    }

    private boolean validate() {
        boolean ok = true;
        String name = getName();
        EditText editText = (EditText) getDialog().findViewById(AppResources.ViewIds.name);
        // Length is counted in bytes of the default charset, so a multi-byte character counts more
        // than once. With UTF-8 and a maximum of 10, five two-byte characters (10 bytes) pass, but
        // six (12 bytes) fail here, even though the character filter allowed them.
        if (name.getBytes().length < getArguments().getInt("key.name.length.min")) {
            ok = false;
            showError(editText, AppResources.ResourceIds.name_too_short);
        } else if (name.getBytes().length > getArguments().getInt("key.name.length.max")) {
            ok = false;
            showError(editText, AppResources.ResourceIds.name_too_long);
        }
        return ok;
    }

    @Override
    protected String getLogTag() {
        return "DialogRename";
    }
}
