/*
 * Base support fragment that logs every lifecycle callback it overrides under the subclass's
 * getLogTag before deferring to the superclass, plus two helpers. forceShowIcon reaches into a
 * PopupMenu by reflection so that its item icons are drawn, and hideKeyboard closes the soft
 * keyboard for the activity's focused view. onCreateView logs and returns null, so subclasses that
 * want a view override it, and onSaveInstanceState logs under the fragment tag rather than
 * getLogTag.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupMenu;

import com.zalrirel.android.util.Logger2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class BaseFragment2 extends android.support.v4.app.Fragment {
	
	protected abstract String getLogTag();
	protected void forceShowIcon(PopupMenu popupMenu) {
		
		Logger2.debug(getLogTag(), "forceShowIcon(" + popupMenu + ")");
	    try {
	        // Reads the PopupMenu's private mPopup field, which works only when the runtime class
	        // declares a field with exactly that name.
	        Field field = popupMenu.getClass().getDeclaredField("mPopup");
	        field.setAccessible(true);
	        Object menuPopupHelper = field.get(popupMenu);
	        // Resolves the helper's runtime class by name, looks up its public
	        // setForceShowIcon(boolean) and calls it with true.
	        Class<?> classPopupHelper = Class.forName(menuPopupHelper
	                .getClass().getName());
	        Method setForceIcons = classPopupHelper.getMethod(
	                "setForceShowIcon", boolean.class);
	        setForceIcons.invoke(menuPopupHelper, true);
	    } catch (Exception e) {
	    	// Any failure, such as a missing field or method, is logged under the fragment tag and
	    	// swallowed, so the menu still opens, only without forced icons.
	    	Logger2.debug(getTag(), e.getMessage(), e);
	    }
	}
	
	/**
	 * Hide the keyboard
	 */
	protected void hideKeyboard() {
		Logger2.debug(getLogTag(), "hideKeyboard()");
		Activity a = getActivity();
		// Does nothing when the fragment is detached or when no view in the activity has focus.
		if (a != null) {
			View focus = a.getCurrentFocus();
			if (focus != null) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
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
	public void onCreate(Bundle savedInstanceState) {
		Logger2.debug(getLogTag(), "onCreate(" + savedInstanceState + ")");		
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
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
