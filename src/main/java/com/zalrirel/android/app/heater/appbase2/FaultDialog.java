/*
 * Builds an untitled alert dialog showing a fault name with its cause and remedy, all taken from
 * string resource IDs passed in the arguments under key.fault, key.cause and key.remedy.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.BaseDialogFragment;

public class FaultDialog extends BaseDialogFragment {

	@Override
	public Dialog createDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.dialog_guide_fault, null);
		((TextView) view.findViewById(R.id.fault)).setText(getString(R.string.guide_fault) + ":"
				+ getString(getArguments().getInt("key.fault")));
		((TextView) view.findViewById(R.id.cause_detail)).setText(getString(getArguments().getInt(
				"key.cause")));
		((TextView) view.findViewById(R.id.remedy_detail)).setText(getString(getArguments().getInt(
				"key.remedy")));
		// A null listener still lets the close button dismiss the dialog, as AlertDialog does for
		// any button.
		builder.setView(view).setPositiveButton(R.string.close, null);
		Dialog dialog = builder.create();
		// Removes the window title so only the inflated layout shows.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	protected String getLogTag() {
		return "DialogFault";
	}
}
