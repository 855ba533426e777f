/*
 * ListFragment base that writes a debug line for each lifecycle callback it overrides, tagged with
 * the subclass's getLogTag, and then defers to the superclass. Unlike the other base fragments,
 * onCreateView returns the ListFragment's own view, so the built-in list layout is kept. onAttach
 * includes the fragment's own toString in its message, and onSaveInstanceState leaves the bundle
 * out.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrirel.android.util.Logger2;

public abstract class LoggingFragment extends android.support.v4.app.ListFragment {
	protected abstract String getLogTag();
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger2.debug(getLogTag(), "onActivityCreated(" + savedInstanceState + ")");		
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onAttach(Activity activity) {
		// Prefixing with this fragment's toString tells apart several instances that share one
		// tag.
		Logger2.debug(getLogTag(), this + ".onAttach(" + activity + ")");		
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
		// Delegating to super keeps the standard list view; returning null instead would leave the
		// ListFragment without its list.
		return super.onCreateView(inflater, container, savedInstanceState);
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
		Logger2.debug(getLogTag(), "onSaveInstanceState()");		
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
