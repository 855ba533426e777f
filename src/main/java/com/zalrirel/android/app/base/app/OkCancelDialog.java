/*
 * Non-cancellable two-button confirmation whose title and message come from the key.title and
 * key.content arguments. A click on either button goes to the OkCancelListener if one is set,
 * otherwise to the target fragment's onActivityResult as RESULT_OK or RESULT_CANCELED with no
 * data.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class OkCancelDialog extends BaseDialogFragment {

    private OkCancelDialog.OkCancelListener listener;

    public interface OkCancelListener {

        void onOk();

        void onCancel();
    }

    public OkCancelDialog() {
        setCancelable(false);
    }

    @Override
    protected String getLogTag() {
        return "DialogOkCancel";
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {

        AlertDialog.Builder result = new AlertDialog.Builder(getActivity());

        result.setTitle(getArguments().getString("key.title")).setMessage(getArguments().getString("key.content"));

        result.setPositiveButton(AppResources.ResourceIds.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // With neither a listener nor a target fragment, the click only closes the dialog,
                // as AlertDialog buttons close it on their own.
                if (listener != null) {
                    listener.onOk();
                }
                else {

                    android.support.v4.app.Fragment targetFragment = getTargetFragment();
                    if (targetFragment != null) {
                        targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                    }
                }
            }
        });

        result.setNegativeButton(AppResources.ResourceIds.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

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

    /**
     * Set this before the dialog is shown; the listener takes priority over any target fragment.
     */
    public void setListener(OkCancelDialog.OkCancelListener listener) {
        this.listener = listener;
    }
}
