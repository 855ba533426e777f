/*
 * Holds integer resource identifiers for the app's strings in the nested StringRes class, so code
 * such as HeaterActivityController can pass them to Context.getString. Each value must equal the
 * id the build assigned to the string of the same name; otherwise a lookup returns a different
 * string or throws Resources.NotFoundException.
 */
package com.zalrirel.android.app.heater.appbase;

public final class AppResources {
    /**
     * Every field is public static final int. All except tilt_warning are initialized with
     * literals, which makes them compile-time constants that the compiler copies into each class
     * reading them, so a changed value reaches those classes only after they are recompiled.
     */
    public static final class StringRes {
        /**
         * Entries are listed in name order, not value order, so neighbouring lines need not hold
         * adjacent ids; this group and the font-family group below sit in separate value runs.
         */
        public static final int abc_action_bar_home_description = 2131034112;
        public static final int abc_action_bar_home_description_format = 2131034113;
        public static final int abc_action_bar_home_subtitle_description_format = 2131034114;
        public static final int abc_action_bar_up_description = 2131034115;
        public static final int abc_action_menu_overflow_description = 2131034116;
        public static final int abc_action_mode_done = 2131034117;
        public static final int abc_activity_chooser_view_see_all = 2131034118;
        public static final int abc_activitychooserview_choose_application = 2131034119;
        public static final int abc_capital_off = 2131034120;
        public static final int abc_capital_on = 2131034121;
        public static final int abc_font_family_body_1_material = 2131034235;
        public static final int abc_font_family_body_2_material = 2131034236;
        public static final int abc_font_family_button_material = 2131034237;
        public static final int abc_font_family_caption_material = 2131034238;
        public static final int abc_font_family_display_1_material = 2131034239;
        public static final int abc_font_family_display_2_material = 2131034240;
        public static final int abc_font_family_display_3_material = 2131034241;
        public static final int abc_font_family_display_4_material = 2131034242;
        public static final int abc_font_family_headline_material = 2131034243;
        public static final int abc_font_family_menu_material = 2131034244;
        public static final int abc_font_family_subhead_material = 2131034245;
        public static final int abc_font_family_title_material = 2131034246;
        public static final int abc_search_hint = 2131034122;
        public static final int abc_searchview_description_clear = 2131034123;
        public static final int abc_searchview_description_query = 2131034124;
        public static final int abc_searchview_description_search = 2131034125;
        public static final int abc_searchview_description_submit = 2131034126;
        public static final int abc_searchview_description_voice = 2131034127;
        public static final int abc_shareactionprovider_share_with = 2131034128;
        public static final int abc_shareactionprovider_share_with_application = 2131034129;
        public static final int abc_toolbar_collapse_description = 2131034130;
        public static final int about = 2131034133;
        public static final int all = 2131034136;
        public static final int app_name = 2131034137;
        public static final int app_version = 2131034248;
        public static final int attach_log_file = 2131034138;
        public static final int back = 2131034139;
        public static final int bad = 2131034140;
        public static final int basic_info = 2131034141;
        public static final int cancel = 2131034142;
        public static final int choose_device = 2131034143;
        public static final int close = 2131034144;
        public static final int connect_error = 2131034147;
        public static final int connecting = 2131034149;
        public static final int delete = 2131034150;
        public static final int device_compatibility_issue_reduce_security_level = 2131034151;
        public static final int device_compatibility_issue_when_change_password = 2131034152;
        public static final int device_compatibility_issue_when_connect = 2131034153;
        public static final int device_not_connected = 2131034154;
        public static final int device_recognition_error = 2131034155;
        public static final int email_title = 2131034249;
        public static final int empty = 2131034250;
        public static final int fair = 2131034156;
        public static final int feedback = 2131034157;
        public static final int feedback_q1 = 2131034158;
        public static final int firmware_update = 2131034159;
        public static final int firmware_update_fail = 2131034160;
        public static final int firmware_update_notification = 2131034161;
        public static final int firmware_update_percent = 2131034251;
        public static final int firmware_update_success = 2131034162;
        public static final int firmware_update_success_2 = 2131034163;
        public static final int firmware_version = 2131034252;
        public static final int good = 2131034164;
        public static final int heaters = 2131034165;
        public static final int hundred_percent = 2131034266;
        public static final int indicator_led = 2131034166;
        public static final int input_please = 2131034167;
        public static final int int_value = 2131034267;
        public static final int mail_to = 2131034268;
        public static final int name_change = 2131034170;
        public static final int name_change_error = 2131034171;
        public static final int name_change_error_invalid_name = 2131034172;
        public static final int name_change_hint = 2131034173;
        public static final int name_change_success = 2131034174;
        public static final int name_too_long = 2131034175;
        public static final int name_too_short = 2131034176;
        public static final int no = 2131034177;
        public static final int no_available_devices = 2131034178;
        public static final int no_connected_devices = 2131034179;
        public static final int no_email_client = 2131034180;
        public static final int no_operable_devices = 2131034183;
        public static final int ok = 2131034184;
        public static final int password = 2131034185;
        public static final int password_change = 2131034186;
        public static final int password_change_error = 2131034187;
        public static final int password_change_error_partial = 2131034188;
        public static final int password_change_success = 2131034189;
        public static final int password_create = 2131034190;
        public static final int password_create_error = 2131034191;
        public static final int password_create_error_partial = 2131034192;
        public static final int password_current_hint = 2131034193;
        public static final int password_digits = 2131034269;
        public static final int password_hint = 2131034194;
        public static final int password_invalid = 2131034195;
        public static final int password_mismatch = 2131034196;
        public static final int password_new_confirm_hint = 2131034197;
        public static final int password_new_hint = 2131034198;
        public static final int password_too_long = 2131034199;
        public static final int password_too_short = 2131034200;
        public static final int password_verify = 2131034201;
        public static final int password_verify_error = 2131034202;
        public static final int password_wrong = 2131034203;
        public static final int percent = 2131034270;
        public static final int percent_value = 2131034271;
        public static final int power_heater_on_first = 2131034204;
        public static final int preset = 2131034205;
        public static final int problem_description = 2131034208;
        public static final int prompt_reproduce_issue = 2131034209;
        public static final int prompt_send_feedback = 2131034210;
        public static final int recover_security_level = 2131034211;
        public static final int recover_security_level_done = 2131034212;
        public static final int save = 2131034213;
        public static final int search_menu_title = 2131034131;
        public static final int send = 2131034215;
        public static final int settings = 2131034216;
        public static final int signal = 2131034218;
        public static final int start_capturing_log = 2131034220;
        public static final int start_sending_feedback = 2131034221;
        public static final int status_bar_notification_info_overflow = 2131034132;
        public static final int stop_capturing_log = 2131034222;
        public static final int tilt_sensitivity = 2131034223;
        public static final int tilt_sensitivity_current_value = 2131034224;
        public static final int tilt_sensitivity_notice = 2131034225;
        public static final int tilt_sensitivity_set_error = 2131034226;
        /**
         * Declared without an initializer and assigned in the static block, so unlike its siblings
         * it is not a compile-time constant: readers fetch it at run time, and it cannot be used
         * as a switch case label.
         */
        public static final int tilt_warning;
        public static final int timer = 2131034228;
        public static final int timer_value = 2131034272;
        public static final int timer_value_wrong = 2131034229;
        public static final int update = 2131034231;
        public static final int updating = 2131034232;
        public static final int waiting = 2131034233;
        public static final int yes = 2131034234;
        public static final int zero_percent = 2131034274;

        static {
            // Runs once, when StringRes is initialized on first access to this field; a blank
            // final must be assigned exactly once here, or compilation fails.
            tilt_warning = 2131034227;
        }
    }
}
