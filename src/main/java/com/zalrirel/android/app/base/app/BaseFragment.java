package com.zalrirel.android.app.base.app;

import android.os.Bundle;

/**
 * A screen that is shown inside a container view: the container's id comes in the arguments
 * under "key.container.id" and is passed on to the screens it opens.
 */
public abstract class BaseFragment extends BaseFragment2 {

	protected int containerId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments have to be set before the screen is created. A missing key reads as 0.
		containerId = getArguments().getInt("key.container.id");
	}
}
