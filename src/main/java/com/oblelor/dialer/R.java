package com.oblelor.dialer;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131099721;
    }

    public static final class drawable {
        private drawable() {}

        public static int flag_de = 2131230910;

        public static int flag_en = 2131230911;

        public static int flag_es = 2131230912;

        public static int flag_fr = 2131230913;

        public static int flag_pt = 2131230914;

        public static int flag_ru = 2131230915;

        public static int flag_zh = 2131230916;

        public static int ic_gate_pin = 2131230925;

        public static int ic_notif = 2131230930;

        public static int icon_card_bg = 2131230931;

        public static int obj_icon_1 = 2131230951;

        public static int obj_icon_2 = 2131230952;

        public static int obj_icon_3 = 2131230953;

        public static int obj_icon_4 = 2131230954;

        public static int obj_icon_5 = 2131230955;

        public static int obj_icon_6 = 2131230956;

        public static int obj_icon_7 = 2131230957;

        public static int obj_icon_8 = 2131230958;

        public static int splash_logo = 2131230968;

        public static int test_red = 2131230970;

        public static int test_red_round = 2131230971;

        public static int test_white = 2131230972;

        public static int test_yellow = 2131230973;

        public static int widget_bg = 2131230977;

        public static int widget_bg_blue = 2131230978;

        public static int widget_bg_dark = 2131230979;

        public static int widget_bg_light = 2131230980;

        public static int widget_bg_state_green = 2131230981;

        public static int widget_bg_state_orange = 2131230982;

        public static int widget_bg_state_red = 2131230983;
    }

    public static final class id {
        private id() {}

        public static int widget_icon = 2131362065;

        public static int widget_label = 2131362066;

        public static int widget_root = 2131362067;
    }

    public static final class layout {
        private layout() {}

        public static int widget_key = 2131558462;

        public static int widget_key_preview = 2131558463;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;

        public static int ic_launcher_foreground = 2131623937;

        public static int ic_launcher_round = 2131623938;
    }

    public static final class raw {
        private raw() {}

        public static int aero = 2131755008;

        public static int biometric = 2131755009;

        public static int chpok = 2131755010;

        public static int confirm = 2131755011;

        public static int error = 2131755012;

        public static int geo_countdown = 2131755014;

        public static int incall = 2131755015;

        public static int message = 2131755016;

        public static int success = 2131755017;

        public static int widget_fire = 2131755018;

        public static int zummer = 2131755019;
    }

    public static final class string {
        private string() {}

        public static int action_add_geo = 2131820573;

        public static int action_dist_km = 2131820574;

        public static int action_dist_km_int = 2131820575;

        public static int action_dist_meters = 2131820576;

        public static int action_distance_to = 2131820577;

        public static int action_distance_unknown = 2131820578;

        public static int action_edit = 2131820579;

        public static int action_error_with = 2131820580;

        public static int action_geo_removed = 2131820581;

        public static int action_geo_saved = 2131820582;

        public static int action_geo_title = 2131820583;

        public static int action_gps_fetching = 2131820584;

        public static int action_gps_timeout = 2131820585;

        public static int action_icon = 2131820586;

        public static int action_icon_removed = 2131820587;

        public static int action_no_call_perm = 2131820588;

        public static int action_no_coords = 2131820589;

        public static int action_no_image = 2131820590;

        public static int action_no_location_perm = 2131820591;

        public static int action_no_map = 2131820592;

        public static int action_perm_granted_repeat = 2131820593;

        public static int action_radius = 2131820594;

        public static int action_radius_value = 2131820595;

        public static int action_remove_geo_desc = 2131820596;

        public static int action_request_sent = 2131820597;

        public static int action_share_geo = 2131820598;

        public static int action_share_geo_title = 2131820599;

        public static int action_share_geo_warning = 2131820600;

        public static int action_source_guest = 2131820601;

        public static int action_source_own = 2131820602;

        public static int action_tap_to_call = 2131820603;

        public static int action_update_geo = 2131820604;

        public static int add_key_added = 2131820605;

        public static int add_key_already = 2131820606;

        public static int add_key_invalid = 2131820607;

        public static int add_key_label = 2131820608;

        public static int add_key_own = 2131820609;

        public static int add_key_removed = 2131820610;

        public static int add_key_scan = 2131820611;

        public static int add_key_scan_failed = 2131820612;

        public static int add_key_scan_install_body = 2131820613;

        public static int add_key_scan_install_hint = 2131820614;

        public static int add_key_scan_install_title = 2131820615;

        public static int add_key_title = 2131820616;

        public static int add_object_added = 2131820617;

        public static int add_object_contact_error = 2131820618;

        public static int add_object_contacts_perm = 2131820619;

        public static int add_object_device_claim = 2131820620;

        public static int add_object_device_claim_code = 2131820621;

        public static int add_object_device_claim_fail = 2131820622;

        public static int add_object_device_new = 2131820623;

        public static int add_object_error = 2131820624;

        public static int add_object_from_contacts = 2131820625;

        public static int add_object_limit_reached = 2131820626;

        public static int add_object_name = 2131820627;

        public static int add_object_name_placeholder = 2131820628;

        public static int add_object_no_contacts = 2131820629;

        public static int add_object_phone = 2131820630;

        public static int add_object_phone_placeholder = 2131820631;

        public static int add_object_saving = 2131820632;

        public static int add_object_title = 2131820633;

        public static int add_object_type_ble = 2131820634;

        public static int add_object_type_ble_desc = 2131820635;

        public static int add_object_type_call = 2131820636;

        public static int add_object_type_call_desc = 2131820637;

        public static int add_object_type_device = 2131820638;

        public static int add_object_type_device_desc = 2131820639;

        public static int add_object_type_title = 2131820640;

        public static int add_object_type_webhook = 2131820641;

        public static int add_object_type_webhook_desc = 2131820642;

        public static int add_object_webhook_mode_phone = 2131820643;

        public static int add_object_webhook_mode_server = 2131820644;

        public static int add_object_webhook_secret = 2131820645;

        public static int add_object_webhook_url = 2131820646;

        public static int add_object_webhook_url_placeholder = 2131820647;

        public static int app_name = 2131820649;

        public static int auth_either_body = 2131820650;

        public static int auth_either_title = 2131820651;

        public static int auth_use_biometric = 2131820652;

        public static int auth_use_pin = 2131820653;

        public static int automation_auth_biometric = 2131820654;

        public static int automation_auth_either = 2131820655;

        public static int automation_auth_hint = 2131820656;

        public static int automation_auth_off = 2131820657;

        public static int automation_auth_pin = 2131820658;

        public static int automation_auth_title = 2131820659;

        public static int automation_combine_all = 2131820660;

        public static int automation_combine_any = 2131820661;

        public static int automation_combine_header = 2131820662;

        public static int automation_confirm_auto = 2131820663;

        public static int automation_confirm_auto_short = 2131820664;

        public static int automation_confirm_hint = 2131820665;

        public static int automation_confirm_hint_guest = 2131820666;

        public static int automation_confirm_manual = 2131820667;

        public static int automation_confirm_manual_short = 2131820668;

        public static int automation_confirm_title = 2131820669;

        public static int automation_enforce_radius = 2131820670;

        public static int automation_geo_draw_route = 2131820671;

        public static int automation_geo_no_point = 2131820672;

        public static int automation_geo_point = 2131820673;

        public static int automation_geo_radius = 2131820674;

        public static int automation_geo_removed = 2131820675;

        public static int automation_geo_route_count = 2131820676;

        public static int automation_geo_saved = 2131820677;

        public static int automation_geo_state_dist = 2131820678;

        public static int automation_geo_state_radius = 2131820679;

        public static int automation_geo_title = 2131820680;

        public static int automation_geo_use_current = 2131820681;

        public static int automation_geo_use_saved = 2131820682;

        public static int automation_guest_header = 2131820683;

        public static int automation_icon_desc = 2131820684;

        public static int automation_not_configured = 2131820685;

        public static int automation_rule_auth = 2131820686;

        public static int automation_rule_confirm = 2131820687;

        public static int automation_rule_geo = 2131820688;

        public static int automation_rule_interval = 2131820689;

        public static int automation_rule_time = 2131820690;

        public static int automation_rule_wifi = 2131820691;

        public static int automation_rules_header = 2131820692;

        public static int automation_section_before = 2131820693;

        public static int automation_share_geo = 2131820694;

        public static int automation_time_add_interval = 2131820695;

        public static int automation_time_add_time = 2131820696;

        public static int automation_time_from = 2131820697;

        public static int automation_time_hint_exact = 2131820698;

        public static int automation_time_hint_interval = 2131820699;

        public static int automation_time_title_exact = 2131820700;

        public static int automation_time_title_interval = 2131820701;

        public static int automation_time_to = 2131820702;

        public static int automation_title = 2131820703;

        public static int automation_wifi_added_n = 2131820704;

        public static int automation_wifi_chosen = 2131820705;

        public static int automation_wifi_fp_empty = 2131820706;

        public static int automation_wifi_fp_explain = 2131820707;

        public static int automation_wifi_mode_connect = 2131820708;

        public static int automation_wifi_mode_connect_desc = 2131820709;

        public static int automation_wifi_mode_fp = 2131820710;

        public static int automation_wifi_mode_fp_desc = 2131820711;

        public static int automation_wifi_not_connected = 2131820712;

        public static int automation_wifi_phone_now = 2131820713;

        public static int automation_wifi_removed = 2131820714;

        public static int automation_wifi_saved_header = 2131820715;

        public static int automation_wifi_saved_msg = 2131820716;

        public static int automation_wifi_scan_fail = 2131820717;

        public static int automation_wifi_snapshot = 2131820718;

        public static int automation_wifi_state_connect = 2131820719;

        public static int automation_wifi_state_fp = 2131820720;

        public static int automation_wifi_threshold_explain = 2131820721;

        public static int automation_wifi_title = 2131820722;

        public static int automation_wifi_use_current = 2131820723;

        public static int avatar_picker_custom = 2131820724;

        public static int avatar_picker_title = 2131820725;

        public static int bio_not_enrolled = 2131820729;

        public static int bio_subtitle = 2131820730;

        public static int ble_not_paired_yet = 2131820733;

        public static int ble_rssi_hint = 2131820734;

        public static int ble_rssi_label = 2131820735;

        public static int btn_add = 2131820736;

        public static int btn_call = 2131820737;

        public static int btn_cancel = 2131820738;

        public static int btn_close = 2131820739;

        public static int btn_copy = 2131820740;

        public static int btn_delete = 2131820741;

        public static int btn_dismiss = 2131820742;

        public static int btn_done = 2131820743;

        public static int btn_edit = 2131820744;

        public static int btn_ok = 2131820745;

        public static int btn_open = 2131820746;

        public static int btn_open_settings = 2131820747;

        public static int btn_paste = 2131820748;

        public static int btn_save = 2131820749;

        public static int btn_share = 2131820750;

        public static int btn_understood = 2131820751;

        public static int confirm_allow = 2131820790;

        public static int confirm_decline = 2131820791;

        public static int confirm_delete_guest_text = 2131820792;

        public static int confirm_delete_guest_title = 2131820793;

        public static int confirm_delete_object_text = 2131820794;

        public static int confirm_delete_object_title = 2131820795;

        public static int confirm_text_intro = 2131820797;

        public static int confirm_title = 2131820798;

        public static int device_qr_body = 2131820803;

        public static int device_qr_code = 2131820804;

        public static int device_qr_copied = 2131820805;

        public static int device_qr_key = 2131820806;

        public static int device_qr_secret = 2131820807;

        public static int device_qr_title = 2131820808;

        public static int edit_label = 2131820810;

        public static int edit_object_bind_app = 2131820811;

        public static int edit_object_bind_copy = 2131820812;

        public static int edit_object_bind_hint = 2131820813;

        public static int edit_object_no_creds_text = 2131820814;

        public static int edit_object_no_creds_title = 2131820815;

        public static int edit_object_saved = 2131820816;

        public static int edit_object_share_device = 2131820817;

        public static int edit_object_title = 2131820818;

        public static int edit_title = 2131820819;

        public static int gcm_defaultSenderId = 2131820900;

        public static int geo_call_body = 2131820904;

        public static int geo_call_title = 2131820905;

        public static int geo_dialog_intro_one = 2131820906;

        public static int geo_dialog_intro_two = 2131820907;

        public static int geo_dialog_title = 2131820908;

        public static int geo_perm_battery_body = 2131820909;

        public static int geo_perm_battery_title = 2131820910;

        public static int geo_perm_bg_body = 2131820911;

        public static int geo_perm_bg_title = 2131820912;

        public static int google_api_key = 2131820913;

        public static int google_app_id = 2131820914;

        public static int google_crash_reporting_api_key = 2131820915;

        public static int google_storage_bucket = 2131820916;

        public static int guest_call_awaiting = 2131820917;

        public static int guest_call_busy = 2131820918;

        public static int guest_call_declined = 2131820919;

        public static int guest_call_dialing = 2131820920;

        public static int guest_call_error = 2131820921;

        public static int guest_call_react_auto = 2131820922;

        public static int guest_call_react_confirm = 2131820923;

        public static int guest_call_react_notify = 2131820924;

        public static int guest_call_react_title = 2131820925;

        public static int guest_call_serve_hint = 2131820926;

        public static int guest_call_serve_title = 2131820927;

        public static int guest_call_title = 2131820928;

        public static int guest_delete_confirm = 2131820929;

        public static int guest_delete_object_title = 2131820930;

        public static int guest_delete_title = 2131820931;

        public static int guest_delete_warning = 2131820932;

        public static int guest_edit_delete = 2131820933;

        public static int guest_edit_name_label = 2131820934;

        public static int guest_edit_title = 2131820935;

        public static int guest_socket_failed = 2131820936;

        public static int guest_socket_opened = 2131820937;

        public static int guest_socket_opening = 2131820938;

        public static int guest_tpl_auth_cfg = 2131820939;

        public static int guest_tpl_confirm_cfg = 2131820940;

        public static int guest_tpl_geo_title = 2131820941;

        public static int guest_tpl_level_force = 2131820942;

        public static int guest_tpl_level_own = 2131820943;

        public static int guest_tpl_level_suggest = 2131820944;

        public static int guest_tpl_lvl_dialog = 2131820945;

        public static int guest_tpl_lvl_force = 2131820946;

        public static int guest_tpl_lvl_force_desc = 2131820947;

        public static int guest_tpl_lvl_own = 2131820948;

        public static int guest_tpl_lvl_own_desc = 2131820949;

        public static int guest_tpl_lvl_suggest = 2131820950;

        public static int guest_tpl_lvl_suggest_desc = 2131820951;

        public static int guest_tpl_owns = 2131820952;

        public static int guest_tpl_point = 2131820953;

        public static int guest_tpl_point_distance = 2131820954;

        public static int guest_tpl_point_distance_fmt = 2131820955;

        public static int guest_tpl_point_set = 2131820956;

        public static int guest_tpl_point_unset = 2131820957;

        public static int guest_tpl_radius = 2131820958;

        public static int guest_tpl_radius_status_exact = 2131820959;

        public static int guest_tpl_radius_status_max = 2131820960;

        public static int guest_tpl_required = 2131820961;

        public static int guest_tpl_reset = 2131820962;

        public static int guest_tpl_reset_done = 2131820963;

        public static int guest_tpl_soon = 2131820964;

        public static int guest_tpl_time_cfg = 2131820965;

        public static int guest_tpl_title = 2131820966;

        public static int guest_tpl_wifi_cfg = 2131820967;

        public static int guest_tpl_wifi_connect_label = 2131820968;

        public static int guest_tpl_wifi_list_label = 2131820969;

        public static int guest_tpl_wifi_mode = 2131820970;

        public static int guest_tpl_wifi_now_connected = 2131820971;

        public static int guest_tpl_wifi_threshold = 2131820972;

        public static int guest_tpl_wifi_threshold_status_exact = 2131820973;

        public static int guest_tpl_wifi_threshold_status_min = 2131820974;

        public static int guest_url_mode_phone = 2131820975;

        public static int guest_url_mode_server = 2131820976;

        public static int guest_url_mode_title = 2131820977;

        public static int guest_url_title = 2131820978;

        public static int guests_access_title = 2131820979;

        public static int guests_add = 2131820980;

        public static int guests_automation_desc = 2131820981;

        public static int guests_call_cfg_desc = 2131820982;

        public static int guests_clone_desc = 2131820983;

        public static int guests_cloned = 2131820984;

        public static int guests_copy_app_link = 2131820985;

        public static int guests_copy_key_desc = 2131820986;

        public static int guests_count = 2131820987;

        public static int guests_default_name = 2131820988;

        public static int guests_edit_desc = 2131820989;

        public static int guests_empty = 2131820990;

        public static int guests_force_busy = 2131820991;

        public static int guests_grant_video = 2131820992;

        public static int guests_key_copied = 2131820993;

        public static int guests_key_not_synced = 2131820994;

        public static int guests_name_label = 2131820995;

        public static int guests_native_only = 2131820996;

        public static int guests_native_only_hint = 2131820997;

        public static int guests_no_objects_first = 2131820998;

        public static int guests_objects_allowed = 2131820999;

        public static int guests_objects_count = 2131821000;

        public static int guests_owner_self_label = 2131821001;

        public static int guests_qr_close = 2131821002;

        public static int guests_save_first = 2131821003;

        public static int guests_share_chooser = 2131821004;

        public static int guests_share_e2ee_text = 2131821005;

        public static int guests_share_qr_hint = 2131821006;

        public static int guests_share_qr_title = 2131821007;

        public static int guests_share_step1_hint = 2131821008;

        public static int guests_share_step1_next = 2131821009;

        public static int guests_share_step1_title = 2131821010;

        public static int guests_share_step2_back = 2131821011;

        public static int guests_share_step2_hint = 2131821012;

        public static int guests_share_step2_title = 2131821013;

        public static int guests_url_cfg_desc = 2131821014;

        public static int guests_welcome_hint = 2131821015;

        public static int guests_welcome_label = 2131821016;

        public static int hangup_active = 2131821017;

        public static int hangup_desc = 2131821018;

        public static int hangup_enable = 2131821019;

        public static int hangup_inactive = 2131821020;

        public static int hangup_title = 2131821021;

        public static int help_actions_p1 = 2131821022;

        public static int help_actions_p2 = 2131821023;

        public static int help_actions_p3 = 2131821024;

        public static int help_actions_p4 = 2131821025;

        public static int help_actions_p5 = 2131821026;

        public static int help_auto_ble = 2131821027;

        public static int help_auto_p1 = 2131821028;

        public static int help_auto_p2 = 2131821029;

        public static int help_auto_p3 = 2131821030;

        public static int help_auto_p4 = 2131821031;

        public static int help_auto_p5 = 2131821032;

        public static int help_auto_p6 = 2131821033;

        public static int help_auto_p7 = 2131821034;

        public static int help_guests_p1 = 2131821035;

        public static int help_guests_p2 = 2131821036;

        public static int help_guests_p3 = 2131821037;

        public static int help_guests_p4 = 2131821038;

        public static int help_journal_p1 = 2131821039;

        public static int help_journal_p2 = 2131821040;

        public static int help_more_link = 2131821041;

        public static int help_objects_p1 = 2131821042;

        public static int help_objects_p2 = 2131821043;

        public static int help_objects_p3 = 2131821044;

        public static int help_objects_p4 = 2131821045;

        public static int help_objects_p5 = 2131821046;

        public static int help_permissions_p1 = 2131821047;

        public static int help_permissions_p2 = 2131821048;

        public static int help_permissions_p3 = 2131821049;

        public static int help_permissions_p4 = 2131821050;

        public static int help_reaction_p1 = 2131821051;

        public static int help_reaction_p2 = 2131821052;

        public static int help_reaction_p3 = 2131821053;

        public static int help_reaction_p4 = 2131821054;

        public static int help_section_actions = 2131821055;

        public static int help_section_auto = 2131821056;

        public static int help_section_guests = 2131821057;

        public static int help_section_journal = 2131821058;

        public static int help_section_objects = 2131821059;

        public static int help_section_permissions = 2131821060;

        public static int help_section_reaction = 2131821061;

        public static int help_section_security = 2131821062;

        public static int help_section_widgets = 2131821063;

        public static int help_security_p1 = 2131821064;

        public static int help_security_p2 = 2131821065;

        public static int help_security_p3 = 2131821066;

        public static int help_security_p4 = 2131821067;

        public static int help_subtitle = 2131821068;

        public static int help_title = 2131821069;

        public static int help_widgets_p1 = 2131821070;

        public static int help_widgets_p2 = 2131821071;

        public static int help_widgets_p3 = 2131821072;

        public static int home_widget_hint = 2131821074;

        public static int host_status_active = 2131821075;

        public static int host_status_offline = 2131821076;

        public static int host_status_pause_days = 2131821077;

        public static int host_status_pause_hours = 2131821078;

        public static int host_status_pause_min = 2131821079;

        public static int journal_clear = 2131821082;

        public static int journal_cleared = 2131821083;

        public static int journal_copied = 2131821084;

        public static int journal_copy = 2131821085;

        public static int journal_empty = 2131821086;

        public static int journal_share = 2131821087;

        public static int journal_who_device = 2131821088;

        public static int journal_who_geo = 2131821089;

        public static int journal_who_guest = 2131821090;

        public static int journal_who_guest_unknown = 2131821091;

        public static int journal_who_me = 2131821092;

        public static int key_add_network_error = 2131821093;

        public static int key_added_body = 2131821094;

        public static int key_added_go = 2131821095;

        public static int key_added_ready_head = 2131821096;

        public static int key_added_title = 2131821097;

        public static int key_already_bound = 2131821098;

        public static int keys_issued = 2131821099;

        public static int keys_issued_with_limit = 2131821100;

        public static int msg_err_key_lost = 2131821163;

        public static int msg_incoming_from = 2131821164;

        public static int msg_incoming_generic = 2131821165;

        public static int msg_incoming_title = 2131821166;

        public static int msg_send_button = 2131821167;

        public static int msg_send_icon_desc = 2131821168;

        public static int msg_send_placeholder = 2131821169;

        public static int msg_send_title = 2131821170;

        public static int msg_status_delivered = 2131821171;

        public static int msg_status_expired = 2131821172;

        public static int msg_status_read = 2131821173;

        public static int msg_status_sending = 2131821174;

        public static int msg_status_sent = 2131821175;

        public static int network_error = 2131821178;

        public static int no_server_link = 2131821179;

        public static int notif_channel_confirm = 2131821181;

        public static int notif_channel_events = 2131821182;

        public static int notif_channel_host = 2131821183;

        public static int notif_host_text = 2131821184;

        public static int notif_host_text_guest = 2131821185;

        public static int notif_host_text_owner = 2131821186;

        public static int notif_host_title = 2131821187;

        public static int notify_call_big = 2131821188;

        public static int notify_call_text = 2131821189;

        public static int notify_call_title = 2131821190;

        public static int oem_generic_1 = 2131821191;

        public static int oem_generic_2 = 2131821192;

        public static int oem_huawei_1 = 2131821193;

        public static int oem_huawei_2 = 2131821194;

        public static int oem_meizu_1 = 2131821195;

        public static int oem_oppo_1 = 2131821196;

        public static int oem_oppo_2 = 2131821197;

        public static int oem_oppo_3 = 2131821198;

        public static int oem_vivo_1 = 2131821199;

        public static int oem_vivo_2 = 2131821200;

        public static int oem_xiaomi_1 = 2131821201;

        public static int oem_xiaomi_2 = 2131821202;

        public static int oem_xiaomi_3 = 2131821203;

        public static int owner_automation_desc = 2131821205;

        public static int owner_radius_status = 2131821206;

        public static int owner_says_label = 2131821207;

        public static int owner_tpl_title = 2131821208;

        public static int owner_wifi_threshold_status = 2131821209;

        public static int pin_prompt_field = 2131821210;

        public static int pin_prompt_title = 2131821211;

        public static int pin_setup_field1 = 2131821212;

        public static int pin_setup_field2 = 2131821213;

        public static int pin_setup_hint = 2131821214;

        public static int pin_setup_title = 2131821215;

        public static int project_id = 2131821216;

        public static int ready_location_gps = 2131821220;

        public static int ready_location_perm = 2131821221;

        public static int ready_wifi = 2131821222;

        public static int settings_add_key = 2131821232;

        public static int settings_add_object = 2131821233;

        public static int settings_battery_settings = 2131821234;

        public static int settings_connection_num = 2131821235;

        public static int settings_hangup_seconds = 2131821236;

        public static int settings_no_keys_hint = 2131821237;

        public static int settings_no_keys_title = 2131821238;

        public static int settings_no_objects = 2131821239;

        public static int settings_oem_firmware = 2131821240;

        public static int settings_received_objects = 2131821241;

        public static int settings_section_guests = 2131821242;

        public static int settings_section_own = 2131821243;

        public static int settings_sound_custom_label = 2131821244;

        public static int settings_sound_default = 2131821245;

        public static int settings_sound_event_biometric = 2131821246;

        public static int settings_sound_event_confirm = 2131821247;

        public static int settings_sound_event_error = 2131821248;

        public static int settings_sound_event_geo = 2131821249;

        public static int settings_sound_event_incall = 2131821250;

        public static int settings_sound_event_message = 2131821251;

        public static int settings_sound_event_success = 2131821252;

        public static int settings_sound_event_tap = 2131821253;

        public static int settings_sound_event_widget_fire = 2131821254;

        public static int settings_sound_master_volume = 2131821255;

        public static int settings_sound_muted = 2131821256;

        public static int settings_sound_reset = 2131821257;

        public static int settings_sound_upload = 2131821258;

        public static int settings_sounds_preset_title = 2131821259;

        public static int settings_tab_keys = 2131821260;

        public static int settings_tab_objects = 2131821261;

        public static int settings_tab_sounds = 2131821262;

        public static int settings_tab_system = 2131821263;

        public static int snap_auth_basic = 2131821264;

        public static int snap_auth_basic_value = 2131821265;

        public static int snap_auth_bearer = 2131821266;

        public static int snap_auth_bearer_value = 2131821267;

        public static int snap_auth_header = 2131821268;

        public static int snap_auth_header_name = 2131821269;

        public static int snap_auth_header_value = 2131821270;

        public static int snap_auth_none = 2131821271;

        public static int snap_ct_jpeg = 2131821272;

        public static int snap_ct_mjpeg = 2131821273;

        public static int snap_hint = 2131821274;

        public static int snap_interval = 2131821275;

        public static int snap_mode_phone = 2131821276;

        public static int snap_mode_server = 2131821277;

        public static int snap_mode_title = 2131821278;

        public static int snap_show_when_title = 2131821279;

        public static int snap_title = 2131821280;

        public static int snap_type_jpeg = 2131821281;

        public static int snap_type_unknown = 2131821282;

        public static int snap_type_video = 2131821283;

        public static int snap_url_label = 2131821284;

        public static int snap_when_always = 2131821285;

        public static int snap_when_call = 2131821286;

        public static int snap_when_nearby = 2131821287;

        public static int stream_enable = 2131821294;

        public static int tab_actions = 2131821297;

        public static int tab_guests = 2131821298;

        public static int tab_help = 2131821299;

        public static int tab_journal = 2131821300;

        public static int tab_settings = 2131821301;

        public static int tap_blocked_and_mode = 2131821302;

        public static int trigger_notif_confirm = 2131821307;

        public static int trigger_notif_identity = 2131821308;

        public static int trigger_notif_title = 2131821309;

        public static int webhook_server_mode_title = 2131821318;

        public static int webhook_server_mode_warning = 2131821319;

        public static int weekday_fri = 2131821320;

        public static int weekday_mon = 2131821321;

        public static int weekday_sat = 2131821322;

        public static int weekday_sun = 2131821323;

        public static int weekday_thu = 2131821324;

        public static int weekday_tue = 2131821325;

        public static int weekday_wed = 2131821326;

        public static int widget_config_empty = 2131821327;

        public static int widget_config_title = 2131821328;

        public static int auth_mode_auto = 2131821329;

        public static int auth_mode_biometric = 2131821330;

        public static int auth_mode_pin = 2131821331;

        public static int cd_drag_handle = 2131821332;

        public static int guests_share_qr_done = 2131821333;
    }

    public static final class style {
        private style() {}

        public static int Theme_Entrixy = 2131886388;
    }

    public static final class xml {
        private xml() {}

        public static int widget_key_info = 2132017152;
    }
}
