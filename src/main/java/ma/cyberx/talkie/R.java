package ma.cyberx.talkie;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623990;
        public static int package_name = 2131623993;
        public static int title_activity_main = 2131623996;
        public static int tk_alert_body = 2131623997;
        public static int tk_busy = 2131623998;
        public static int tk_busy_generic = 2131623999;
        public static int tk_checkin_body = 2131624000;
        public static int tk_checkin_title = 2131624001;
        public static int tk_encrypted_media = 2131624002;
        public static int tk_encrypted_message = 2131624003;
        public static int tk_encrypted_voice = 2131624004;
        public static int tk_fall_alert_title = 2131624005;
        public static int tk_fall_body = 2131624006;
        public static int tk_fall_ok = 2131624007;
        public static int tk_fall_sent = 2131624008;
        public static int tk_fall_sent_body = 2131624009;
        public static int tk_fall_title = 2131624010;
        public static int tk_key_missing = 2131624011;
        public static int tk_listening = 2131624012;
        public static int tk_listening_channel = 2131624013;
        public static int tk_listening_desc = 2131624014;
        public static int tk_lone_title = 2131624015;
        public static int tk_messages_channel = 2131624016;
        public static int tk_messages_desc = 2131624017;
        public static int tk_mic_background = 2131624018;
        public static int tk_mic_denied = 2131624019;
        public static int tk_no_answer = 2131624020;
        public static int tk_no_channel = 2131624021;
        public static int tk_offline = 2131624022;
        public static int tk_on_air = 2131624023;
        public static int tk_photo = 2131624024;
        public static int tk_ring_channel = 2131624027;
        public static int tk_ring_desc = 2131624028;
        public static int tk_ring_title = 2131624029;
        public static int tk_service_off = 2131624030;
        public static int tk_someone = 2131624031;
        public static int tk_sos_channel = 2131624032;
        public static int tk_sos_desc = 2131624033;
        public static int tk_sos_title = 2131624034;
        public static int tk_speaking = 2131624035;
        public static int tk_stop_action = 2131624036;
        public static int tk_talk_action = 2131624037;
        public static int tk_video = 2131624038;
        public static int tk_voice = 2131624039;
        public static int tk_private_call = 2131624025;
        public static int tk_private_suffix = 2131624026;

        private string() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;

        private xml() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int splash = 2131165317;

        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034179;

        private color() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {}
    }
}
