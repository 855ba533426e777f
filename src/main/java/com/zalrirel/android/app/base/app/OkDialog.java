/*
 * Non-cancellable single-button message built from key.title and key.content. OK goes to the
 * OkListener if one is set, otherwise to the target fragment as RESULT_OK with no data.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class OkDialog extends BaseDialogFragment {

    private OkDialog.OkListener listener;

    public interface OkListener {

        void onOk();
    }

    public OkDialog() {
        setCancelable(false);
    }

    @Override
    protected String getLogTag() {
        return "DialogOk";
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {

        AlertDialog.Builder result = new AlertDialog.Builder(getActivity());

        result.setTitle(getArguments().getString("key.title")).setMessage(getArguments().getString("key.content"));

        result.setPositiveButton(AppResources.ResourceIds.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The AlertDialog closes itself after the click, whichever path runs.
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

        return result.create();
    }

    public void setListener(OkDialog.OkListener listener) {
        this.listener = listener;
    }
}
