/*
 * Gathers the generated R ids that the base screens use into nested classes by kind: layouts, view
 * ids, strings, integers and one boolean, so screen code refers to one place. Each field copies
 * the matching R field, so renaming or deleting a resource in XML breaks compilation here and not
 * at scattered call sites. The values behind the ids are resolved at run time through Resources,
 * so they follow the device's current configuration.
 */
package com.zalrirel.android.app.base.app;

import com.zalrirel.android.app.heater.appbase2.R;

/**
 * Resource ids the base screens use, taken from the app's generated R. The strings are the ones
 * app.heater.appbase.AppResources.StringRes pins (res/values/public.xml keeps those ids).
 */
public final class AppResources {

	/**
	 * Layout ids for inflation: the main activity; the firmware update, password create, password
	 * verify and rename dialogs; and the feedback and welcome fragments.
	 */
	public static final class LayoutRes {
		public static final int activity_main = R.layout.activity_main;
		public static final int dialog_firmware_update = R.layout.dialog_firmware_update;
		public static final int dialog_password_create = R.layout.dialog_password_create;
		public static final int dialog_password_verify = R.layout.dialog_password_verify;
		public static final int dialog_rename = R.layout.dialog_rename;
		public static final int fragment_feedback = R.layout.fragment_feedback;
		public static final int fragment_feedback_choose_device = R.layout.fragment_feedback_choose_device;
		public static final int fragment_feedback_menu = R.layout.fragment_feedback_menu;
		public static final int fragment_feedback_q1 = R.layout.fragment_feedback_q1;
		public static final int fragment_welcome = R.layout.fragment_welcome;
	}

	/**
	 * View ids looked up inside those layouts. An id only resolves to a view in a layout that
	 * declares it; in any other layout findViewById returns null.
	 */
	public static final class ViewIds {
		public static final int action = R.id.action;
		public static final int app_version = R.id.app_version;
		public static final int attach_log = R.id.attach_log;
		public static final int back = R.id.back;
		public static final int button_capture_log = R.id.button_capture_log;
		public static final int button_no = R.id.button_no;
		public static final int button_send_feedback = R.id.button_send_feedback;
		public static final int button_yes = R.id.button_yes;
		public static final int detail = R.id.detail;
		public static final int device_name = R.id.device_name;
		public static final int device_version = R.id.device_version;
		public static final int firmware_update_progress_bar = R.id.firmware_update_progress_bar;
		public static final int firmware_update_text = R.id.firmware_update_text;
		public static final int name = R.id.name;
		public static final int new_password = R.id.new_password;
		public static final int new_password_confirm = R.id.new_password_confirm;
		public static final int password = R.id.password;
		public static final int phone_version = R.id.phone_version;
		public static final int title = R.id.title;
	}

	/**
	 * Despite the class name, every field here is an R.string id. Pass these to getString, or to
	 * views and dialogs that take string resource ids.
	 */
	public static final class ResourceIds {
		public static final int attach_log_file = R.string.attach_log_file;
		public static final int basic_info = R.string.basic_info;
		public static final int cancel = R.string.cancel;
		public static final int connect_error = R.string.connect_error;
		public static final int device_compatibility_issue_reduce_security_level = R.string.device_compatibility_issue_reduce_security_level;
		public static final int device_compatibility_issue_when_connect = R.string.device_compatibility_issue_when_connect;
		public static final int device_not_connected = R.string.device_not_connected;
		public static final int device_recognition_error = R.string.device_recognition_error;
		public static final int email_title = R.string.email_title;
		public static final int feedback = R.string.feedback;
		public static final int firmware_update_fail = R.string.firmware_update_fail;
		public static final int firmware_update_notification = R.string.firmware_update_notification;
		public static final int firmware_update_percent = R.string.firmware_update_percent;
		public static final int firmware_update_success = R.string.firmware_update_success;
		public static final int firmware_update_success_2 = R.string.firmware_update_success_2;
		public static final int firmware_version = R.string.firmware_version;
		public static final int mail_to = R.string.mail_to;
		public static final int name_change_hint = R.string.name_change_hint;
		public static final int name_too_long = R.string.name_too_long;
		public static final int name_too_short = R.string.name_too_short;
		public static final int no_email_client = R.string.no_email_client;
		public static final int ok = R.string.ok;
		public static final int password_create_error = R.string.password_create_error;
		public static final int password_create_error_partial = R.string.password_create_error_partial;
		public static final int password_mismatch = R.string.password_mismatch;
		public static final int password_new_hint = R.string.password_new_hint;
		public static final int password_too_long = R.string.password_too_long;
		public static final int password_too_short = R.string.password_too_short;
		public static final int password_verify_error = R.string.password_verify_error;
		public static final int password_wrong = R.string.password_wrong;
		public static final int problem_description = R.string.problem_description;
		public static final int prompt_reproduce_issue = R.string.prompt_reproduce_issue;
		public static final int prompt_send_feedback = R.string.prompt_send_feedback;
		public static final int send = R.string.send;
		public static final int start_capturing_log = R.string.start_capturing_log;
		public static final int stop_capturing_log = R.string.stop_capturing_log;
	}

	/**
	 * Integer resource ids, read with getResources().getInteger. The password length bounds live
	 * in XML, so changing them needs no code change.
	 */
	public static final class IntegerRes {
		public static final int password_min_length = R.integer.password_min_length;
		public static final int password_max_length = R.integer.password_max_length;
	}

	/**
	 * Boolean resource id, read with getResources().getBoolean. As a resource it can differ
	 * between build variants or resource qualifiers.
	 */
	public static final class BoolRes {
		public static final int DEBUG = R.bool.DEBUG;
	}
}
