/*
 * Base activity that logs each lifecycle callback it overrides under the tag a subclass returns
 * from getLogTag, and then hands control to the superclass. Key presses go first to one optional
 * KeyEventListener, and the normal key handling runs only when that listener is absent or returns
 * false.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;
import android.view.KeyEvent;

import com.zalrirel.android.util.Logger2;

public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity{
	
	private KeyEventListener keyListener ;
	
	protected abstract String getLogTag();
	
	/**
	 * Replaces any earlier listener, since only one is kept; passing null switches the hook off.
	 */
	protected void setKeyEventListener(KeyEventListener keyListener) {
		this.keyListener = keyListener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger2.debug(getLogTag(), "onCreate(" + savedInstanceState + ")");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		Logger2.debug(getLogTag(), "onDestroy()");
		super.onDestroy();
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A listener that returns true consumes the key, so super.onKeyDown is skipped for that
		// press.
		if (keyListener != null && keyListener.onKeyEvent(keyCode, event)){
			return true; 
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		Logger2.debug(getLogTag(), "onPause()");
		super.onPause();
	}
	
	@Override
	protected void onRestart() {
		Logger2.debug(getLogTag(), "onRestart()");
		super.onRestart();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Logger2.debug(getLogTag(), "onRestoreInstanceState(" + savedInstanceState + ")");
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		Logger2.debug(getLogTag(), "onResume()");
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger2.debug(getLogTag(), "onSaveInstanceState(" + outState + ")");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart() {
		Logger2.debug(getLogTag(), "onStart()");
		super.onStart();
	}
	@Override
	protected void onStop() {
		Logger2.debug(getLogTag(), "onStop()");		
		super.onStop();
	}
	
	/**
	 * Return true when the key was handled; false lets the activity's default handling run.
	 */
	public interface KeyEventListener {
		boolean onKeyEvent(int keyCode, KeyEvent event);
	}
}
