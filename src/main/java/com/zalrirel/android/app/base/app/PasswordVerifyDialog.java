/*
 * Non-cancellable dialog that asks for an existing password and hands it on unchecked. OK passes
 * the field text to the PasswordVerifyListener, or, without one, to the target fragment as a
 * key.password extra with RESULT_OK; Cancel reports onCancel or RESULT_CANCELED. Unlike
 * PasswordCreateDialog, the buttons use the standard AlertDialog handlers, so the dialog closes
 * after either click.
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
import android.widget.EditText;

public class PasswordVerifyDialog extends BaseDialogFragment {

    public interface PasswordVerifyListener {

        void onPasswordVerified(String password);

        void onCancel();
    }

    private PasswordVerifyListener listener;

    public PasswordVerifyDialog() {
        setCancelable(false);
    }

    @Override
    protected String getLogTag() {
        return "DialogPasswordVerify";
    }

    /**
     * Looks the field up in the shown dialog, so it works only while that dialog exists.
     */
    private String getFieldText(int id) {
        return ((EditText) getDialog().findViewById(id)).getText().toString();
    }

    private void showError(EditText field, int message) {
        field.requestFocus();
        field.setError(getActivity().getText(message));
    }

    private String getPassword() {
        return getFieldText(AppResources.ViewIds.password);
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {

        AlertDialog.Builder result = new AlertDialog.Builder(getActivity());

        @SuppressLint("InflateParams")
        View content = getActivity().getLayoutInflater().inflate(AppResources.LayoutRes.dialog_password_verify, null);

        result.setTitle(getArguments().getString("key.title")).setView(content);

        result.setPositiveButton(AppResources.ResourceIds.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The keyboard is hidden before the result is handed on. An empty field is passed
                // as an empty string, with no length check.
                hideKeyboard();
                if (listener != null) {
                    listener.onPasswordVerified(getPassword());
                }
                else {

                    android.support.v4.app.Fragment targetFragment = getTargetFragment();
                    if (targetFragment != null) {
                        Intent intent = new Intent();
                        intent.putExtra("key.password", getPassword());
                        targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    }
                }
            }
        });

        result.setNegativeButton(AppResources.ResourceIds.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                hideKeyboard();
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

        return result.create();
    }

    public void setListener(PasswordVerifyDialog.PasswordVerifyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();

        // An error resource from key.error is shown once on the password field and then removed,
        // so it does not return on the next resume; -1 means none.
        int error = getArguments().getInt("key.error", -1);
        if (error != -1) {
            showError((EditText) getDialog().findViewById(AppResources.ViewIds.password), error);
            getArguments().remove("key.error");
        }
    }
}
