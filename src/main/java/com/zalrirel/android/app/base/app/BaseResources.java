package com.zalrirel.android.app.base.app;

import com.zalrirel.android.app.heater.appbase2.R;

/**
 * Resource ids of the base widgets, taken from the app's generated R.
 */
public final class BaseResources {

	public static final class LayoutRes {
		public static final int widget_color_picker = R.layout.widget_color_picker;
	}

	public static final class IdRes {
		public static final int color = R.id.color;
		public static final int color_picker_background = R.id.color_picker_background;
		public static final int color_picker_indicator = R.id.color_picker_indicator;
		public static final int layout_indicator = R.id.layout_indicator;
	}
}
