/*
 * Base dialog fragment that writes a debug line for each lifecycle callback it overrides, tagged
 * with the subclass's getLogTag, before passing on to the superclass. Dialog creation runs through
 * onCreateDialog, which logs and then calls createDialog, so subclasses supply their dialog by
 * overriding createDialog and keep the logging. onCreateView returns null, so the fragment has no
 * content view of its own and what is shown is the dialog. hideKeyboard closes the soft keyboard
 * for whichever view inside the dialog holds focus.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.zalrirel.android.util.Logger2;

public abstract class BaseDialogFragment extends android.support.v4.app.DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Logger2.debug(getLogTag(), "onCreateDialog(" + savedInstanceState + ")");
		return createDialog(savedInstanceState);
	}

	/**
	 * Default hook returns the plain Dialog built by DialogFragment; override this rather than
	 * onCreateDialog to keep the creation log line.
	 */
	public Dialog createDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}
	
	protected abstract String getLogTag();
	
	/**
	 * Hide the keyboard
	 */
	protected void hideKeyboard() {
		Logger2.debug(getLogTag(), "hideKeyboard()");
		// Nothing happens when the dialog does not exist or when no view in it has focus;
		// getActivity must be attached here, as it is dereferenced without a check.
		Dialog d = getDialog();
		if (d != null) {	
			View focus = d.getCurrentFocus();
			if (focus != null) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(focus.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger2.debug(getLogTag(), "onActivityCreated(" + savedInstanceState + ")");		
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onAttach(Activity activity) {
		Logger2.debug(getLogTag(), "onAttach(" + activity + ")");		
		super.onAttach(activity);
		
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		Logger2.debug(getLogTag(), "onCancel(" + dialog + ")");		
		super.onCancel(dialog);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger2.debug(getLogTag(), "onCreate(" + savedInstanceState + ")");		
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returning null gives the fragment no view of its own, so only the dialog from
		// createDialog is shown.
		Logger2.debug(getLogTag(), "onCreateView(" + inflater + ", " + container + ", " + savedInstanceState + ")");
		return null;
	}
	@Override
	public void onDestroy() {
		Logger2.debug(getLogTag(), "onDestroy()");		
		super.onDestroy();
	
	}
	@Override
	public void onDestroyView() {
		Logger2.debug(getLogTag(), "onDestroyView()");		
		super.onDestroyView();
		
	}
	@Override
	public void onDetach() {
		Logger2.debug(getLogTag(), "onDetach()");		
		super.onDetach();
	
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		Logger2.debug(getLogTag(), "onDismiss(" + dialog + ")");		
		super.onDismiss(dialog);
	}
	@Override
	public void onPause() {
		Logger2.debug(getLogTag(), "onPause()");		
		super.onPause();
	
	}
	@Override
	public void onResume() {
		Logger2.debug(getLogTag(), "onResume()");		
		super.onResume();
	
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Uses the fragment tag here, not getLogTag, so this line may log under a different or
		// null tag.
		Logger2.debug(getTag(), "onSaveInstanceState(" + outState + ")");		
		super.onSaveInstanceState(outState);
		
	}
	@Override
	public void onStart() {
		Logger2.debug(getLogTag(), "onStart()");		
		super.onStart();
			
	}
	@Override
	public void onStop() {
		Logger2.debug(getLogTag(), "onStop()");		
		super.onStop();
	
	}
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		Logger2.debug(getLogTag(), "onViewStateRestored(" + savedInstanceState + ")");		
		super.onViewStateRestored(savedInstanceState);
	
	}

}
