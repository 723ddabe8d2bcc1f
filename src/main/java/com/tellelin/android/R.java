package com.tellelin.android;

public final class R {

    private R() {}

    public static final class array {
        private array() {}

        public static final int pref_directaccess_list_titles = 2130903040;
        public static final int pref_directaccess_list_values = 2130903041;
    }

    public static final class attr {
        private attr() {}

        public static final int maxScale = 2130771968;
        public static final int minScale = 2130771969;
    }

    public static final class bool {
        private bool() {}

        public static final int autologin_enabled = 2131034114;
        public static final int enable_push_on_login = 2131034115;
        public static final int login_reason_enabled = 2131034116;
        public static final int output_enable_confirmation = 2131034118;
        public static final int push_enabled = 2131034119;
        public static final int server_url_enabled = 2131034120;
        public static final int wl_using_full_actionbar_background = 2131034121;
    }

    public static final class color {
        private color() {}

        public static final int alarm_zone_btn_bg_color = 2131099675;
        public static final int alarm_zone_btn_color = 2131099676;
        public static final int alarm_zone_button_color_green = 2131099677;
        public static final int alarm_zone_button_color_red = 2131099678;
        public static final int anthrazit = 2131099681;
        public static final int anthrazit_100_opaque = 2131099682;
        public static final int bg_camera_row_color = 2131099687;
        public static final int black_26 = 2131099688;
        public static final int black_54 = 2131099689;
        public static final int black_87 = 2131099690;
        public static final int color_accent = 2131099707;
        public static final int color_primary = 2131099708;
        public static final int color_primary_dark = 2131099709;
        public static final int gray = 2131099742;
        public static final int gray_light = 2131099743;
        public static final int list_primary_text = 2131099746;
        public static final int list_secondary_text = 2131099747;
        public static final int materail_red_500 = 2131099748;
        public static final int material_grey_300 = 2131099755;
        public static final int material_grey_400 = 2131099756;
        public static final int material_grey_700 = 2131099759;
        public static final int material_indigo_900 = 2131099763;
        public static final int material_light_green_500 = 2131099764;
        public static final int material_light_green_700 = 2131099765;
        public static final int material_light_green_900 = 2131099766;
        public static final int ptz_showcase_backgroud = 2131099804;
        public static final int push_accent_color = 2131099805;
        public static final int push_led_color = 2131099806;
        public static final int red = 2131099807;
        public static final int selected_tab_text_color = 2131099814;
        public static final int swisscom_main_color = 2131099815;
        public static final int swisscom_main_color_dark = 2131099816;
        public static final int swisscom_secondary_color = 2131099817;
        public static final int tab_text_color = 2131099824;
        public static final int timeline_background = 2131099825;
        public static final int timeline_event_marker = 2131099826;
        public static final int timeline_golive_button = 2131099827;
        public static final int timeline_line = 2131099828;
        public static final int timeline_live_button = 2131099829;
        public static final int timeline_play_time_background = 2131099830;
        public static final int timeline_record_rectangle = 2131099831;
        public static final int timeline_text_dark = 2131099832;
        public static final int timeline_text_light = 2131099833;
        public static final int transparent = 2131099836;
        public static final int vp_main_color = 2131099837;
        public static final int white_100 = 2131099838;
        public static final int white_70 = 2131099839;
    }

    public static final class dimen {
        private dimen() {}

        public static final int activity_horizontal_margin = 2131165265;
        public static final int activity_vertical_margin = 2131165266;
        public static final int alarm_zone_button_corner_radius = 2131165267;
        public static final int alarm_zone_button_frame_width = 2131165268;
        public static final int alarm_zone_button_padding = 2131165269;
        public static final int alarm_zone_button_size = 2131165270;
        public static final int list_item_height = 2131165342;
        public static final int list_item_padding = 2131165343;
        public static final int list_small_icon_margin = 2131165344;
        public static final int list_subheader_height = 2131165345;
        public static final int list_with_thumbnail_item_height = 2131165346;
        public static final int no_record_available_tv_padding = 2131165395;
        public static final int playtime_padding = 2131165411;
        public static final int seek_rl_padding_horizontal = 2131165412;
        public static final int seek_rl_padding_vertical = 2131165413;
        public static final int seek_time_margin_bottom = 2131165414;
        public static final int static_timeline_overlay_padding = 2131165415;
        public static final int subheader_padding = 2131165416;
        public static final int subheader_txt_size = 2131165417;
        public static final int thumbnail_list_height_phone = 2131165422;
        public static final int thumbnail_list_item_padding = 2131165423;
        public static final int thumbnail_list_width_phone = 2131165424;
        public static final int timeline_event_marker_height = 2131165425;
        public static final int timeline_event_marker_rectangle_height = 2131165426;
        public static final int timeline_event_marker_width = 2131165427;
        public static final int timeline_height = 2131165428;
        public static final int timeline_line_height = 2131165429;
        public static final int timeline_now_line_height = 2131165430;
        public static final int timeline_now_line_thickness = 2131165431;
        public static final int timeline_overlay_record_button_left_margin = 2131165432;
        public static final int timeline_record_height = 2131165433;
        public static final int timeline_timetick_fontsize = 2131165434;
        public static final int timeline_timetick_height = 2131165435;
        public static final int timeline_timetick_textview_half_width = 2131165436;
        public static final int timeline_timetick_textview_height = 2131165437;
        public static final int timeline_timetick_textview_width = 2131165438;
        public static final int timeline_timetick_width = 2131165439;
        public static final int toolbar_icon_size = 2131165440;
    }

    public static final class drawable {
        private drawable() {}

        public static final int actionbar_background = 2131230805;
        public static final int baseline_circle_green = 2131230808;
        public static final int baseline_circle_red = 2131230809;
        public static final int bg_alarm_zone_button = 2131230810;
        public static final int camera_tab = 2131230819;
        public static final int doordell_tab = 2131230845;
        public static final int event_marker_rectangle = 2131230846;
        public static final int event_marker_triangle = 2131230847;
        public static final int ic_actionbar = 2131230850;
        public static final int ic_alarm_zone = 2131230851;
        public static final int ic_calendar = 2131230852;
        public static final int ic_camera_disabled = 2131230853;
        public static final int ic_camera_enabled = 2131230854;
        public static final int ic_camera_zone = 2131230855;
        public static final int ic_close = 2131230856;
        public static final int ic_cloud_off = 2131230857;
        public static final int ic_cloud_on = 2131230858;
        public static final int ic_done_enabled = 2131230859;
        public static final int ic_doorbell = 2131230860;
        public static final int ic_doorbell_disabled = 2131230861;
        public static final int ic_doorbell_enabled = 2131230862;
        public static final int ic_double_tap = 2131230863;
        public static final int ic_email = 2131230864;
        public static final int ic_filter_enabled = 2131230865;
        public static final int ic_heatmap = 2131230866;
        public static final int ic_heatmap_white = 2131230867;
        public static final int ic_hourglass_white = 2131230868;
        public static final int ic_input = 2131230869;
        public static final int ic_input_white = 2131230870;
        public static final int ic_lock = 2131230871;
        public static final int ic_lock_open = 2131230872;
        public static final int ic_more_white = 2131230873;
        public static final int ic_mute_off_white = 2131230877;
        public static final int ic_mute_on = 2131230878;
        public static final int ic_mute_on_white = 2131230879;
        public static final int ic_notif = 2131230880;
        public static final int ic_output = 2131230881;
        public static final int ic_output_white = 2131230882;
        public static final int ic_pause = 2131230883;
        public static final int ic_people_counter = 2131230884;
        public static final int ic_people_counter_white = 2131230885;
        public static final int ic_pinch = 2131230886;
        public static final int ic_play = 2131230887;
        public static final int ic_ptz = 2131230888;
        public static final int ic_ptz_white = 2131230889;
        public static final int ic_pwd = 2131230890;
        public static final int ic_reason = 2131230891;
        public static final int ic_record_disabled = 2131230892;
        public static final int ic_record_enabled = 2131230893;
        public static final int ic_record_red = 2131230894;
        public static final int ic_record_white = 2131230895;
        public static final int ic_server = 2131230896;
        public static final int ic_settings_enabled = 2131230897;
        public static final int ic_spread = 2131230898;
        public static final int ic_swipe = 2131230899;
        public static final int ic_via_cloud = 2131230900;
        public static final int ic_via_lan = 2131230901;
        public static final int no_thumbnail_image = 2131230905;
        public static final int overlay_background = 2131230918;
        public static final int player_toolbar_background = 2131230919;
        public static final int record_tab = 2131230920;
        public static final int seek_background = 2131230921;
        public static final int timeline_background = 2131230922;
        public static final int timetick = 2131230923;
    }

    public static final class id {
        private id() {}

        public static final int action_filter = 2131296306;
        public static final int action_save = 2131296313;
        public static final int action_settings = 2131296314;
        public static final int agreement_webview = 2131296321;
        public static final int alarm_zones_header = 2131296322;
        public static final int audio_input_enabled = 2131296327;
        public static final int audio_output_enabled = 2131296328;
        public static final int baseline_circle = 2131296330;
        public static final int baseline_circle_red = 2131296331;
        public static final int begin_time = 2131296332;
        public static final int black_screen = 2131296334;
        public static final int btn_arm = 2131296342;
        public static final int btn_disarm = 2131296343;
        public static final int btn_schedule = 2131296344;
        public static final int cameraActivity = 2131296346;
        public static final int camera_fragment_layout = 2131296347;
        public static final int camera_swipe_refresh_layout = 2131296348;
        public static final int container = 2131296359;
        public static final int content_frame = 2131296362;
        public static final int end_time = 2131296379;
        public static final int error_layout = 2131296382;
        public static final int error_textview = 2131296383;
        public static final int filterContainer = 2131296391;
        public static final int filterContentTextView = 2131296392;
        public static final int filterGroupsHeaderTextView = 2131296393;
        public static final int filter_content_text_view = 2131296394;
        public static final int footer = 2131296396;
        public static final int go_live_BT = 2131296400;
        public static final int go_live_btn = 2131296401;
        public static final int heatmapImageView = 2131296403;
        public static final int heatmap_enabled = 2131296404;
        public static final int heatmap_item_disabled = 2131296405;
        public static final int homeTabLayout = 2131296408;
        public static final int homeViewPager = 2131296409;
        public static final int indicator_alarm_zone = 2131296415;
        public static final int indicator_cameras = 2131296416;
        public static final int label_copyright_login = 2131296420;
        public static final int label_copyright_logout = 2131296421;
        public static final int label_user_info_logout = 2131296422;
        public static final int label_version_info_login = 2131296423;
        public static final int label_version_info_logout = 2131296424;
        public static final int list = 2131296431;
        public static final int loadingIndicator = 2131296434;
        public static final int location = 2131296435;
        public static final int loginLayout = 2131296436;
        public static final int login_activity = 2131296437;
        public static final int login_button = 2131296438;
        public static final int login_server = 2131296439;
        public static final int login_simple_activity = 2131296440;
        public static final int logo = 2131296441;
        public static final int logout_button = 2131296442;
        public static final int media_surface_view = 2131296445;
        public static final int name = 2131296452;
        public static final int no_content_hint = 2131296455;
        public static final int no_record_available_screen = 2131296456;
        public static final int no_record_available_textview = 2131296457;
        public static final int no_thumbnail_image = 2131296458;
        public static final int output_enabled = 2131296467;
        public static final int overlayImageView = 2131296468;
        public static final int overlay_image_view = 2131296469;
        public static final int peopleCounterWebview = 2131296473;
        public static final int peopleCounterWebviewContainer = 2131296474;
        public static final int people_counter_daily = 2131296475;
        public static final int people_counter_disabled = 2131296476;
        public static final int people_counter_enabled = 2131296477;
        public static final int people_counter_live = 2131296478;
        public static final int people_counter_live_in_text_view = 2131296479;
        public static final int people_counter_live_occupancy_text_view = 2131296480;
        public static final int people_counter_live_out_text_view = 2131296481;
        public static final int people_counter_overlay = 2131296482;
        public static final int people_counter_weekly = 2131296483;
        public static final int play_pause_BT = 2131296485;
        public static final int play_pause_btn = 2131296486;
        public static final int playerFragment = 2131296487;
        public static final int player_toolbar = 2131296488;
        public static final int player_toolbar_close_btn = 2131296489;
        public static final int player_toolbar_heatmap_btn = 2131296490;
        public static final int player_toolbar_mute_btn = 2131296491;
        public static final int player_toolbar_people_counter_btn = 2131296492;
        public static final int player_toolbar_ptz_btn = 2131296493;
        public static final int player_toolbar_push_to_talk_btn = 2131296494;
        public static final int player_toolbar_trigger_output_btn = 2131296495;
        public static final int playeractivity_loadingIndicator = 2131296496;
        public static final int pttImageView = 2131296499;
        public static final int ptt_trigger_output_btn = 2131296500;
        public static final int ptzShowcaseButton = 2131296501;
        public static final int ptzShowcaseDescription = 2131296502;
        public static final int ptzShowcaseImageGesture = 2131296503;
        public static final int ptzShowcaseTitle = 2131296504;
        public static final int ptz_enabled = 2131296505;
        public static final int push_to_talk_btn = 2131296506;
        public static final int push_to_talk_container = 2131296507;
        public static final int record_swipe_refresh_layout = 2131296509;
        public static final int recycler_view = 2131296510;
        public static final int scenarioSettingsFragment = 2131296517;
        public static final int scenario_swipe_refresh_layout = 2131296518;
        public static final int seekBar = 2131296535;
        public static final int seek_RL = 2131296536;
        public static final int seek_bar = 2131296537;
        public static final int seek_date_TV = 2131296538;
        public static final int seek_time_TV = 2131296539;
        public static final int single_player_fragment = 2131296546;
        public static final int smartMediaPlayerSurface = 2131296548;
        public static final int smart_media_player = 2131296549;
        public static final int static_timeline_overlay = 2131296562;
        public static final int swipe_refresh_layout = 2131296567;
        public static final int thumbnail = 2131296591;
        public static final int timeline_RL = 2131296593;
        public static final int timeline_com_type_btn = 2131296594;
        public static final int timeline_content_layout = 2131296595;
        public static final int timeline_content_view = 2131296596;
        public static final int timeline_crt_time_text_view = 2131296597;
        public static final int timeline_layout = 2131296598;
        public static final int timeline_line = 2131296599;
        public static final int timeline_now_line = 2131296600;
        public static final int timeline_play_time_TV = 2131296601;
        public static final int timeline_static_overlay = 2131296602;
        public static final int timeline_timetick = 2131296603;
        public static final int timeline_timetick_TV = 2131296604;
        public static final int title = 2131296605;
        public static final int toolbar = 2131296608;
        public static final int zone_alarm_zones_header = 2131296631;
        public static final int zone_no_content_hint = 2131296632;
        public static final int zone_recycler_view = 2131296633;
        public static final int zone_swipe_refresh_layout = 2131296634;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_filter = 2131492892;
        public static final int activity_home = 2131492893;
        public static final int activity_launcher = 2131492894;
        public static final int activity_launcher_login = 2131492895;
        public static final int activity_login = 2131492896;
        public static final int activity_player = 2131492897;
        public static final int activity_ptz_showcase = 2131492898;
        public static final int activity_push_settings = 2131492899;
        public static final int activity_scenarios_settings = 2131492900;
        public static final int activity_settings = 2131492901;
        public static final int footer = 2131492919;
        public static final int fragment_alarm_site = 2131492920;
        public static final int fragment_cameralist = 2131492921;
        public static final int fragment_customers_list = 2131492922;
        public static final int fragment_groups_list = 2131492923;
        public static final int fragment_player = 2131492924;
        public static final int fragment_push_settings = 2131492925;
        public static final int fragment_recordlist = 2131492926;
        public static final int fragment_scenarios_settings = 2131492927;
        public static final int fragment_settings = 2131492928;
        public static final int fragment_single_player = 2131492929;
        public static final int fragment_timeline = 2131492930;
        public static final int fragment_timeline2 = 2131492931;
        public static final int fragment_user_agreement = 2131492932;
        public static final int fragment_video_container = 2131492933;
        public static final int list_header_filter = 2131492934;
        public static final int list_item_alarm_site = 2131492935;
        public static final int list_item_alarm_zone = 2131492936;
        public static final int list_item_filter_customer = 2131492937;
        public static final int list_item_filter_multiple = 2131492938;
        public static final int list_item_filter_single = 2131492939;
        public static final int player_toolbar = 2131492957;
        public static final int row_list_camera = 2131492958;
        public static final int row_list_record = 2131492959;
        public static final int timeline_timetick_view = 2131492964;
        public static final int vp_toolbar = 2131492965;
    }

    public static final class menu {
        private menu() {}

        public static final int filter = 2131558400;
        public static final int heatmap = 2131558401;
        public static final int main = 2131558402;
        public static final int people_counter = 2131558403;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_doorbell_disabled = 2131623936;
        public static final int ic_doorbell_enabled = 2131623937;
        public static final int ic_launcher = 2131623938;
        public static final int ic_launcher_bar = 2131623939;
        public static final int ic_launcher_big = 2131623940;
    }

    public static final class raw {
        private raw() {}

        public static final int e = 2131689472;
        public static final int i = 2131689474;
        public static final int w = 2131689475;
    }

    public static final class string {
        private string() {}

        public static final int action_filter = 2131755035;
        public static final int action_save = 2131755036;
        public static final int action_settings = 2131755037;
        public static final int activate_output_confirmation_ask = 2131755038;
        public static final int activate_output_confirmation_done = 2131755039;
        public static final int activate_output_failure_msg = 2131755040;
        public static final int activate_output_successful_msg = 2131755041;
        public static final int activate_push_to_talk_failure_msg = 2131755042;
        public static final int agreement_accept = 2131755043;
        public static final int agreement_refuse = 2131755044;
        public static final int alarm_zone_title = 2131755045;
        public static final int alarm_zones_no_alarm_zones = 2131755046;
        public static final int alarm_zones_no_alarm_zones_short = 2131755047;
        public static final int alarm_zones_sites_title = 2131755048;
        public static final int alarm_zones_title = 2131755049;
        public static final int alarm_zones_zones_title = 2131755050;
        public static final int allow = 2131755051;
        public static final int app_customers_name = 2131755052;
        public static final int app_groups_name = 2131755053;
        public static final int app_launcher_name = 2131755054;
        public static final int app_market_name = 2131755055;
        public static final int app_name = 2131755056;
        public static final int app_push_settings_name = 2131755057;
        public static final int app_scenarios_settings_name = 2131755058;
        public static final int app_settings_name = 2131755059;
        public static final int app_version = 2131755060;
        public static final int authenticator_account_type = 2131755062;
        public static final int autoLogin_reason = 2131755063;
        public static final int bad_protocol = 2131755064;
        public static final int camera_list_empty = 2131755066;
        public static final int camera_list_empty_with_filter = 2131755067;
        public static final int camera_list_null = 2131755068;
        public static final int choose_min_one_customer = 2131755071;
        public static final int close_content_description = 2131755072;
        public static final int com_google_firebase_crashlytics_mapping_file_id = 2131755073;
        public static final int copyright = 2131755093;
        public static final int default_notification_channel_description = 2131755094;
        public static final int default_notification_channel_id = 2131755095;
        public static final int default_notification_channel_name = 2131755096;
        public static final int default_pref_connection_type = 2131755097;
        public static final int default_reason = 2131755098;
        public static final int default_server = 2131755099;
        public static final int default_web_client_id = 2131755100;
        public static final int demo_account_email = 2131755101;
        public static final int demo_account_pwd = 2131755102;
        public static final int demo_autologin_camera_name = 2131755103;
        public static final int deny = 2131755104;
        public static final int empty_inputfield_not_allowed = 2131755105;
        public static final int error_notification_channel_id = 2131755106;
        public static final int error_notification_channel_name = 2131755107;
        public static final int filter_choose_customer = 2131755114;
        public static final int filter_choose_groups = 2131755115;
        public static final int filter_crt_customer = 2131755116;
        public static final int filtered_by_customer = 2131755117;
        public static final int firebase_database_url = 2131755118;
        public static final int gcm_defaultSenderId = 2131755119;
        public static final int google_api_key = 2131755120;
        public static final int google_app_id = 2131755121;
        public static final int google_crash_reporting_api_key = 2131755122;
        public static final int google_storage_bucket = 2131755123;
        public static final int heatmap_content_description = 2131755124;
        public static final int heatmap_interval_day = 2131755125;
        public static final int heatmap_interval_days = 2131755126;
        public static final int heatmap_interval_hour = 2131755127;
        public static final int heatmap_interval_hours = 2131755128;
        public static final int heatmap_unavailable = 2131755129;
        public static final int info_notification_channel_id = 2131755131;
        public static final int info_notification_channel_name = 2131755132;
        public static final int intent_open_push_settings = 2131755133;
        public static final int label_tab_camera = 2131755134;
        public static final int label_tab_records = 2131755135;
        public static final int language_tag = 2131755136;
        public static final int libvlc_create_problem = 2131755137;
        public static final int libvlc_play_stream_problem = 2131755138;
        public static final int list_filtered_by_customer = 2131755139;
        public static final int list_scenario_empty_msg = 2131755140;
        public static final int loading_scenario = 2131755141;
        public static final int login_fail = 2131755142;
        public static final int login_label = 2131755143;
        public static final int login_process_title = 2131755144;
        public static final int logout_by_system = 2131755145;
        public static final int logout_label = 2131755146;
        public static final int menu_heatmap_disabled = 2131755147;
        public static final int must_accept = 2131755149;
        public static final int mute_content_description = 2131755150;
        public static final int no_chunk_to_handle = 2131755151;
        public static final int no_chunkstream_to_handle = 2131755152;
        public static final int no_currentuser = 2131755153;
        public static final int no_lan_live_stream_available = 2131755154;
        public static final int no_lan_record_stream_available = 2131755155;
        public static final int no_live_available = 2131755156;
        public static final int no_livestream_to_handle = 2131755157;
        public static final int no_network_connection = 2131755158;
        public static final int no_record_available = 2131755159;
        public static final int no_rights_for_viewing_images = 2131755160;
        public static final int notification_reason = 2131755161;
        public static final int ok = 2131755162;
        public static final int open_filter = 2131755163;
        public static final int other_options_setting_name = 2131755164;
        public static final int other_options_setting_title = 2131755165;
        public static final int output_content_description = 2131755166;
        public static final int password_label = 2131755167;
        public static final int people_counter_content_description = 2131755173;
        public static final int people_counter_daily = 2131755174;
        public static final int people_counter_disabled = 2131755175;
        public static final int people_counter_err_msg = 2131755176;
        public static final int people_counter_in = 2131755177;
        public static final int people_counter_live = 2131755178;
        public static final int people_counter_occupancy = 2131755179;
        public static final int people_counter_out = 2131755180;
        public static final int people_counter_weekly = 2131755181;
        public static final int permision_available_contacts = 2131755182;
        public static final int permission_contacts_rationale = 2131755183;
        public static final int permissions_not_granted = 2131755184;
        public static final int player_is_loading = 2131755185;
        public static final int pref_alarm_zones_key = 2131755186;
        public static final int pref_directaccess_cat_title = 2131755187;
        public static final int pref_directaccess_key = 2131755188;
        public static final int pref_mgmt_cat_title = 2131755189;
        public static final int pref_push_aid_detection_key = 2131755190;
        public static final int pref_push_cameras_status_key = 2131755191;
        public static final int pref_push_cameras_status_title = 2131755192;
        public static final int pref_push_cat_key = 2131755193;
        public static final int pref_push_cat_title = 2131755194;
        public static final int pref_push_detected_events_title = 2131755195;
        public static final int pref_push_enabled_key = 2131755196;
        public static final int pref_push_enabled_title = 2131755197;
        public static final int pref_push_screen_disabled_summary = 2131755198;
        public static final int pref_push_screen_enabled_summary = 2131755199;
        public static final int pref_push_screen_key = 2131755200;
        public static final int pref_scenario_key = 2131755201;
        public static final int pref_scenario_title = 2131755202;
        public static final int pref_scenario_with_customer_title = 2131755203;
        public static final int pref_thumbnails_enabled_key = 2131755204;
        public static final int pref_title_directaccess = 2131755205;
        public static final int project_id = 2131755206;
        public static final int ptt_communication_closed = 2131755207;
        public static final int ptt_url_not_retrieved_msg = 2131755208;
        public static final int ptz_activated_msg = 2131755209;
        public static final int ptz_content_description = 2131755210;
        public static final int ptz_deactivated_msg = 2131755211;
        public static final int ptz_showcase_center_description = 2131755212;
        public static final int ptz_showcase_center_title = 2131755213;
        public static final int ptz_showcase_close_button = 2131755214;
        public static final int ptz_showcase_next_button = 2131755215;
        public static final int ptz_showcase_pantilt_description = 2131755216;
        public static final int ptz_showcase_pantilt_title = 2131755217;
        public static final int ptz_showcase_zoom_description = 2131755218;
        public static final int ptz_showcase_zoom_title = 2131755219;
        public static final int ptz_showcase_zoomout_description = 2131755220;
        public static final int ptz_showcase_zoomout_title = 2131755221;
        public static final int push_action_see_event = 2131755222;
        public static final int push_action_see_live = 2131755223;
        public static final int push_to_talk_content_description = 2131755224;
        public static final int reason_label = 2131755225;
        public static final int record_content_description = 2131755226;
        public static final int record_list_empty = 2131755227;
        public static final int record_list_null = 2131755228;
        public static final int recording_not_started = 2131755229;
        public static final int recording_not_stopped = 2131755230;
        public static final int recording_started = 2131755231;
        public static final int recording_stopped = 2131755232;
        public static final int register_for_pn_failed = 2131755233;
        public static final int scenario_list_no_retrieved = 2131755234;
        public static final int scenario_setting_name = 2131755235;
        public static final int settings_direct_access_best = 2131755237;
        public static final int settings_direct_access_lan = 2131755238;
        public static final int settings_direct_access_value_best = 2131755239;
        public static final int settings_direct_access_value_lan = 2131755240;
        public static final int settings_direct_access_value_wan = 2131755241;
        public static final int settings_direct_access_wan = 2131755242;
        public static final int settings_remote_unavailable_msg = 2131755243;
        public static final int settings_update_failed_msg = 2131755244;
        public static final int targetPackage = 2131755246;
        public static final int timeline_go_live_off_btn = 2131755247;
        public static final int timeline_go_live_on_btn = 2131755248;
        public static final int toggle_scenario_failure = 2131755249;
        public static final int tos_version = 2131755250;
        public static final int unregister_for_pn_failed = 2131755251;
        public static final int updating_push_settings = 2131755252;
        public static final int user_info = 2131755253;
        public static final int username_label = 2131755254;
        public static final int warning_notification_channel_id = 2131755255;
        public static final int warning_notification_channel_name = 2131755256;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseThemeNoActionBar = 2131820550;
        public static final int AppShowcaseTheme = 2131820551;
        public static final int Theme_SwisscomTheme = 2131820909;
        public static final int Theme_SwisscomTheme_Copyright_Text = 2131820910;
        public static final int Theme_SwisscomTheme_Launcher = 2131820911;
        public static final int Theme_SwisscomTheme_Raised_Button = 2131820912;
        public static final int Theme_SwisscomTheme_SubHeadText = 2131820913;
        public static final int Theme_SwisscomTheme_TabLayout = 2131820914;
        public static final int Theme_SwisscomTheme_Toolbar = 2131820915;
        public static final int Theme_SwisscomTheme_Toolbar_Title = 2131820916;
        public static final int Theme_VPDefaultTheme_Dark_Raised_Button = 2131820917;
        public static final int Theme_VPDefaultTheme_Dark_TabLayout = 2131820918;
        public static final int Theme_VPDefaultTheme_Dark_Toolbar = 2131820919;
        public static final int Theme_VPDefaultTheme_Dark_Toolbar_Title = 2131820920;
        public static final int Theme_VPDefaultTheme_Launcher = 2131820921;
        public static final int Theme_VPDefaultTheme_Light = 2131820922;
        public static final int Theme_VPDefaultTheme_Light_Copyright_Text = 2131820923;
        public static final int Theme_VPDefaultTheme_Light_Flat_Button = 2131820924;
        public static final int Theme_VPDefaultTheme_Light_Raised_Button = 2131820925;
        public static final int Theme_VPDefaultTheme_Light_SubHeadText = 2131820926;
        public static final int Theme_VPDefaultTheme_Light_TabLayout = 2131820927;
        public static final int Theme_VPDefaultTheme_Light_Toolbar = 2131820928;
        public static final int Theme_VPDefaultTheme_Light_Toolbar_Title = 2131820929;
        public static final int VP = 2131820951;
        public static final int VP_Flat_Button = 2131820952;
        public static final int VP_Launcher = 2131820953;
        public static final int VP_Raised_Button = 2131820954;
        public static final int VP_SubHeadText = 2131820955;
        public static final int VP_TabLayout = 2131820956;
        public static final int VP_Toolbar = 2131820957;
        public static final int VP_Toolbar_Title = 2131820958;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] ZoomableTextureView = {2130771968, 2130771969};
        public static final int ZoomableTextureView_maxScale = 0;
        public static final int ZoomableTextureView_minScale = 1;
    }

    public static final class xml {
        private xml() {}

        public static final int authenticator = 2131951616;
        public static final int preferences = 2131951618;
        public static final int push_preferences = 2131951619;
        public static final int scenarios_preferences = 2131951620;
    }
}
