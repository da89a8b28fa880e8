package tv.firstwave.player;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int launcher_background = 0x7f030009;
    }

    public static final class drawable {
        private drawable() {}

        public static int banner = 0x7f050000;
        public static int control_focus = 0x7f050001;
        public static int exo_styled_controls_pause = 0x7f050043;
        public static int exo_styled_controls_play = 0x7f050044;
        public static int hitfire_brand = 0x7f050053;
        public static int hitfire_icon = 0x7f050054;
        public static int launcher_foreground = 0x7f050055;
        public static int playback_scrim = 0x7f050062;
        public static int player_captions = 0x7f050063;
        public static int player_external = 0x7f050064;
        public static int player_favorite = 0x7f050065;
        public static int player_guide = 0x7f050066;
        public static int player_more = 0x7f050067;
        public static int player_multiview = 0x7f050068;
        public static int player_recent = 0x7f050069;
        public static int settings_dialog = 0x7f05006a;
        public static int vod_audio = 0x7f05006b;
        public static int vod_down = 0x7f05006c;
        public static int vod_forward = 0x7f05006d;
        public static int vod_library = 0x7f05006e;
        public static int vod_pip = 0x7f05006f;
        public static int vod_play_focus = 0x7f050070;
        public static int vod_restart = 0x7f050071;
        public static int vod_rewind = 0x7f050072;
        public static int vod_settings = 0x7f050073;
        public static int vod_size = 0x7f050074;
        public static int vod_sleep = 0x7f050075;
        public static int vod_sync = 0x7f050076;
        public static int vod_video = 0x7f050077;
    }

    public static final class id {
        private id() {}

        public static int label_exo_audio_track = 0x7f070071;
        public static int label_exo_settings = 0x7f070072;
        public static int label_exo_subtitle = 0x7f070073;
        public static int label_vod_details = 0x7f070074;
        public static int label_vod_external = 0x7f070075;
        public static int label_vod_library = 0x7f070076;
        public static int label_vod_pip = 0x7f070077;
        public static int label_vod_restart = 0x7f070078;
        public static int label_vod_size = 0x7f070079;
        public static int label_vod_sleep = 0x7f07007a;
        public static int label_vod_speed = 0x7f07007b;
        public static int label_vod_sync = 0x7f07007c;
        public static int label_vod_video = 0x7f07007d;
        public static int media_title = 0x7f070080;
        public static int vod_badges = 0x7f0700a2;
        public static int vod_bottom_bar = 0x7f0700a3;
        public static int vod_center_controls = 0x7f0700a4;
        public static int vod_clock = 0x7f0700a5;
        public static int vod_context = 0x7f0700a6;
        public static int vod_details = 0x7f0700a7;
        public static int vod_episodes = 0x7f0700a8;
        public static int vod_expand = 0x7f0700a9;
        public static int vod_external = 0x7f0700aa;
        public static int vod_finish = 0x7f0700ab;
        public static int vod_library = 0x7f0700ac;
        public static int vod_mode = 0x7f0700ad;
        public static int vod_options = 0x7f0700ae;
        public static int vod_pip = 0x7f0700af;
        public static int vod_remaining = 0x7f0700b0;
        public static int vod_restart = 0x7f0700b1;
        public static int vod_size = 0x7f0700b2;
        public static int vod_sleep = 0x7f0700b3;
        public static int vod_speed = 0x7f0700b4;
        public static int vod_sync = 0x7f0700b5;
        public static int vod_time = 0x7f0700b6;
        public static int vod_track_summary = 0x7f0700b7;
        public static int vod_transport = 0x7f0700b8;
        public static int vod_video = 0x7f0700b9;
    }

    public static final class layout {
        private layout() {}

        public static int multiview_video = 0x7f09000b;
        public static int vod_controls = 0x7f090012;
        public static int vod_player = 0x7f090013;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;
    }

    public static final class plurals {
        private plurals() {}

        public static int ui_minutes_remaining = 0x7f0c0002;
        public static int ui_search_results = 0x7f0c0003;
    }

    public static final class string {
        private string() {}

        public static int appearance_background = 0x7f0d0000;
        public static int appearance_highlight = 0x7f0d0001;
        public static int appearance_note = 0x7f0d0002;
        public static int appearance_preview = 0x7f0d0003;
        public static int appearance_preview_detail = 0x7f0d0004;
        public static int appearance_saved = 0x7f0d0005;
        public static int appearance_selected = 0x7f0d0006;
        public static int appearance_setting = 0x7f0d0007;
        public static int appearance_title = 0x7f0d0008;
        public static int epg_update_status = 0x7f0d0009;
        public static int highlight_amber = 0x7f0d003e;
        public static int highlight_aqua = 0x7f0d003f;
        public static int highlight_coral = 0x7f0d0040;
        public static int highlight_default = 0x7f0d0041;
        public static int highlight_lavender = 0x7f0d0042;
        public static int highlight_lemon = 0x7f0d0043;
        public static int highlight_lime = 0x7f0d0044;
        public static int highlight_note = 0x7f0d0045;
        public static int highlight_peach = 0x7f0d0046;
        public static int highlight_periwinkle = 0x7f0d0047;
        public static int highlight_rose = 0x7f0d0048;
        public static int highlight_sky = 0x7f0d0049;
        public static int highlight_white = 0x7f0d004a;
        public static int preparation_close = 0x7f0d004b;
        public static int preparation_start_watching = 0x7f0d004c;
        public static int theme_black = 0x7f0d004e;
        public static int theme_burgundy = 0x7f0d004f;
        public static int theme_charcoal = 0x7f0d0050;
        public static int theme_default = 0x7f0d0051;
        public static int theme_espresso = 0x7f0d0052;
        public static int theme_forest = 0x7f0d0053;
        public static int theme_indigo = 0x7f0d0054;
        public static int theme_midnight = 0x7f0d0055;
        public static int theme_ocean = 0x7f0d0056;
        public static int theme_olive = 0x7f0d0057;
        public static int theme_plum = 0x7f0d0058;
        public static int theme_slate = 0x7f0d0059;
        public static int ui_ = 0x7f0d005a;
        public static int ui_0_ms = 0x7f0d005b;
        public static int ui_1 = 0x7f0d005c;
        public static int ui_activating = 0x7f0d005d;
        public static int ui_activation_could_not_be_stored_securely_please_try_again = 0x7f0d005e;
        public static int ui_audio = 0x7f0d005f;
        public static int ui_audio_delay = 0x7f0d0060;
        public static int ui_back = 0x7f0d0061;
        public static int ui_captions = 0x7f0d0062;
        public static int ui_child_profile_only_categories_you_allow = 0x7f0d0063;
        public static int ui_connecting = 0x7f0d0064;
        public static int ui_connection_interrupted_reconnecting = 0x7f0d0065;
        public static int ui_details = 0x7f0d0066;
        public static int ui_enable_your_playlist_in_settings_to_search = 0x7f0d0067;
        public static int ui_enter_all_8_characters_of_your_short_code_or_your_complete_longer = 0x7f0d0068;
        public static int ui_external_player = 0x7f0d0069;
        public static int ui_forward_30_seconds = 0x7f0d006a;
        public static int ui_group_movies = 0x7f0d006b;
        public static int ui_group_shows = 0x7f0d006c;
        public static int ui_guide_category = 0x7f0d006d;
        public static int ui_next_title = 0x7f0d006e;
        public static int ui_normal = 0x7f0d006f;
        public static int ui_open_in_external_player = 0x7f0d0070;
        public static int ui_parental_controls = 0x7f0d0071;
        public static int ui_picture_in_picture = 0x7f0d0072;
        public static int ui_play_or_pause = 0x7f0d0073;
        public static int ui_prepared_guide_wait = 0x7f0d0074;
        public static int ui_reconnecting = 0x7f0d0075;
        public static int ui_recording_free = 0x7f0d0076;
        public static int ui_recording_summary = 0x7f0d0077;
        public static int ui_recordings_could_not_be_read_trying_again = 0x7f0d0078;
        public static int ui_remember_me = 0x7f0d0079;
        public static int ui_rewind_10_seconds = 0x7f0d007a;
        public static int ui_screen_channel = 0x7f0d007b;
        public static int ui_search_failed = 0x7f0d007c;
        public static int ui_searching = 0x7f0d007d;
        public static int ui_settings = 0x7f0d007e;
        public static int ui_show_password = 0x7f0d007f;
        public static int ui_show_playback_options = 0x7f0d0080;
        public static int ui_sidekick_cinema = 0x7f0d0081;
        public static int ui_sleep_timer = 0x7f0d0082;
        public static int ui_start_over = 0x7f0d0083;
        public static int ui_this_recording_is_no_longer_available = 0x7f0d0084;
        public static int ui_tv = 0x7f0d0085;
        public static int ui_up_next = 0x7f0d0086;
        public static int ui_use_guide_from_playlist_when_address_is_blank = 0x7f0d0087;
        public static int ui_video = 0x7f0d0088;
    }

    public static final class style {
        private style() {}

        public static int FirstWave = 0x7f0e0020;
        public static int FirstWave_Dialog = 0x7f0e0021;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f100000;
    }
}
