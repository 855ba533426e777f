/*
 * Non-cancellable dialog for choosing a new password, which is entered twice. OK validates both
 * fields and, only on success, passes the password to the PasswordCreateListener, or, without one,
 * to the target fragment as a key.password extra with RESULT_OK. The buttons are rewired in an
 * OnShowListener so that neither one closes the dialog, and the receiver must dismiss it. An error
 * resource passed in key.error is shown once on the password field at onResume.
 */
package com.zalrirel.android.app.base.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class PasswordCreateDialog extends BaseDialogFragment {

    public interface PasswordCreateListener {

        void onPasswordCreated(String password);

        void onCancel();
    }

    private PasswordCreateListener listener;

    public PasswordCreateDialog() {
        setCancelable(false);
    }

    @Override
    protected String getLogTag() {
        return "DialogPasswordCreate";
    }

    /**
     * Reads from the shown dialog, so it works only while that dialog exists.
     */
    private String getFieldText(int id) {
        return ((EditText) getDialog().findViewById(id)).getText().toString();
    }

    /**
     * Focuses the field and shows message as its inline error.
     */
    private void showError(EditText field, int message) {
        field.requestFocus();
        field.setError(getActivity().getText(message));
    }

    /**
     * Checks in order for a mismatch, then too short, then too long, and stops at the first
     * failure. With a minimum of 4, for example, abc and abc fail as too short, while abc and abd
     * fail as a mismatch before any length is checked.
     */
    private boolean validate() {

        String password = getNewPassword();
        String confirmPassword = getConfirmPassword();
        EditText newPasswordField = (EditText) getDialog().findViewById(AppResources.ViewIds.new_password);

        if (!password.equals(confirmPassword)) {
            showError(newPasswordField, AppResources.ResourceIds.password_mismatch);
            return false;
        }
        else if (password.length() < getActivity().getResources().getInteger(AppResources.IntegerRes.password_min_length)) {
            showError(newPasswordField, AppResources.ResourceIds.password_too_short);
            return false;
        }
        else if (password.length() > getActivity().getResources().getInteger(AppResources.IntegerRes.password_max_length)) {
            showError(newPasswordField, AppResources.ResourceIds.password_too_long);
            return false;
        }

        return true;
    }

    private String getNewPassword() {
        return getFieldText(AppResources.ViewIds.new_password);
    }

    private String getConfirmPassword() {
        return getFieldText(AppResources.ViewIds.new_password_confirm);
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog createDialog(final Bundle savedInstanceState) {

        AlertDialog.Builder result = new AlertDialog.Builder(getActivity());
        View content = getActivity().getLayoutInflater().inflate(AppResources.LayoutRes.dialog_password_create, null);

        EditText newPassword = (EditText) content.findViewById(AppResources.ViewIds.new_password);
        // The hint is formatted with the minimum and maximum lengths taken from integer resources.
        newPassword.setHint(getString(AppResources.ResourceIds.password_new_hint, getResources().getInteger(AppResources.IntegerRes.password_min_length),
                getResources().getInteger(AppResources.IntegerRes.password_max_length)));

        // The null listeners here only create the buttons; their behaviour is set in onShow.
        result.setTitle(getArguments().getString("key.title")).setView(content).setPositiveButton(AppResources.ResourceIds.ok, null).setNegativeButton(AppResources.ResourceIds.cancel, null);

        final AlertDialog dialog = result.create();

        // buttons get their own listeners so that a failed validation keeps the dialog open
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {

                // getButton returns the buttons only after the dialog is shown, which is why this
                // wiring runs in onShow.
                Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        hideKeyboard();
                        // A failed check keeps the dialog open with the error on the field.
                        // Success also leaves it open for the receiver to dismiss.
                        if (validate()) {

                            if (listener != null) {
                                listener.onPasswordCreated(getNewPassword());
                            }
                            else {

                                android.support.v4.app.Fragment targetFragment = getTargetFragment();
                                if (targetFragment != null) {
                                    Intent intent = new Intent();
                                    intent.putExtra("key.password", getNewPassword());
                                    targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                                }
                            }
                        }
                    }
                });

                Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        hideKeyboard();
                        // Cancel does not close the dialog either; the listener or target fragment
                        // decides that.
                        if (listener != null) {
                            listener.onCancel();
                        }
                        else {

                            android.support.v4.app.Fragment targetFragment = getTargetFragment();
                            if (targetFragment != null) {
                                targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                            }
                        }
                    }
                });
            }
        });

        return dialog;
    }

    public void setListener(PasswordCreateDialog.PasswordCreateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();

        // -1 means no error. The key is removed after use so that a later resume does not show it
        // again.
        int error = getArguments().getInt("key.error", -1);
        if (error != -1) {
            showError((EditText) getDialog().findViewById(AppResources.ViewIds.new_password), error);
            getArguments().remove("key.error");
        }
    }
}
