/*
 * Collects the power dial's colour, dimension, drawable and string ids from the generated R, in
 * nested classes by resource type. Renaming a resource in XML breaks compilation here.
 */
package com.zalrirel.android.app.heater.appbase2_4;

import com.zalrirel.android.app.heater.appbase2.R;

/**
 * Resource ids of the power dial, taken from the app's generated R.
 */
public final class AppResources {

	/**
	 * Colour ids for the seek bar's progress and its text.
	 */
	public static final class Colors {
		public static final int power_seekbar_progress = R.color.power_seekbar_progress;
		public static final int power_seekbar_text = R.color.power_seekbar_text;
	}

	/**
	 * Dimension ids. The sizes come from dimens resources, so they scale with screen density and
	 * can be overridden per configuration without code changes.
	 */
	public static final class Dimens {
		public static final int power_seekbar_x = R.dimen.power_seekbar_x;
		public static final int power_seekbar_y = R.dimen.power_seekbar_y;
		public static final int power_seekbar_r = R.dimen.power_seekbar_r;
		public static final int power_seekbar_circle_offset = R.dimen.power_seekbar_circle_offset;
		public static final int power_seekbar_percent_footer_margin_top = R.dimen.power_seekbar_percent_footer_margin_top;
		public static final int power_seekbar_percent_footer_margin_start = R.dimen.power_seekbar_percent_footer_margin_start;
		public static final int power_seekbar_percent_footer_text_size = R.dimen.power_seekbar_percent_footer_text_size;
		public static final int power_seekbar_percent_margin_top = R.dimen.power_seekbar_percent_margin_top;
		public static final int power_seekbar_number_font_size = R.dimen.power_seekbar_number_font_size;
		public static final int power_seekbar_percent_font_size = R.dimen.power_seekbar_percent_font_size;
	}

	/**
	 * Separate drawables for the plain and selected thumb, plus the background, the shadow and the
	 * initial percent image.
	 */
	public static final class Drawables {
		public static final int power_seekbar_thumb_ic = R.drawable.power_seekbar_thumb_ic;
		public static final int power_seekbar_thumb_selected_ic = R.drawable.power_seekbar_thumb_selected_ic;
		public static final int power_seekbar_bg = R.drawable.power_seekbar_bg;
		public static final int power_seekbar_shadow_bg = R.drawable.power_seekbar_shadow_bg;
		public static final int power_seekbar_initial_percent_ic = R.drawable.power_seekbar_initial_percent_ic;
	}

	/**
	 * String ids; their text and any format placeholders are defined in the strings XML, not here.
	 */
	public static final class Strings {
		public static final int zero_percent = R.string.zero_percent;
		public static final int hundred_percent = R.string.hundred_percent;
		public static final int percent = R.string.percent;
		public static final int int_value = R.string.int_value;
	}
}
