package com.cyteto.myapp;

public final class R {

    private R() {}

    public static final class anim {

        private anim() {}

        public static int splash_ecg_move = 2130772006;

        public static int splash_fade = 2130772007;

        public static int splash_pulse = 2130772008;

        public static int splash_pulse_outer = 2130772009;
    }

    public static final class color {

        private color() {}

        public static int colorAccent = 2131099701;

        public static int colorPrimary = 2131099702;

        public static int colorPrimaryDark = 2131099703;

        public static int ic_launcher_background = 2131099763;

        public static int splashBackground = 2131099853;

        public static int statusBarColor = 2131099854;
    }

    public static final class drawable {

        private drawable() {}

        public static int bg_rating_star_button = 2131230808;

        public static int bg_rx_download_btn = 2131230809;

        public static int ic_launcher_background = 2131230860;

        public static int ic_launcher_foreground = 2131230861;

        public static int ic_splash_cross = 2131230869;

        public static int ic_stat_onesignal_default = 2131230870;

        public static int incoming_call_accept = 2131230873;

        public static int incoming_call_avatar = 2131230874;

        public static int incoming_call_bg = 2131230875;

        public static int incoming_call_decline = 2131230876;

        public static int incoming_call_ring = 2131230877;

        public static int splash = 2131230901;

        public static int splash_ecg = 2131230902;

        public static int splash_empty = 2131230903;

        public static int splash_logo = 2131230904;

        public static int splash_pulse_ring = 2131230905;

        public static int splash_pulse_ring_outer = 2131230906;
    }

    public static final class id {

        private id() {}

        public static int FirstFragment = 2131296261;

        public static int SecondFragment = 2131296265;

        public static int action_FirstFragment_to_SecondFragment = 2131296301;

        public static int action_SecondFragment_to_FirstFragment = 2131296302;

        public static int call_body = 2131296340;

        public static int call_title = 2131296341;

        public static int incomingAcceptBtn = 2131296414;

        public static int incomingAvatar = 2131296415;

        public static int incomingCallerName = 2131296416;

        public static int incomingCallerSub = 2131296417;

        public static int incomingDeclineBtn = 2131296418;

        public static int medicalSplash = 2131296432;

        public static int nav_graph = 2131296464;

        public static int rating_1 = 2131296493;

        public static int rating_2 = 2131296494;

        public static int rating_3 = 2131296495;

        public static int rating_4 = 2131296496;

        public static int rating_5 = 2131296497;

        public static int rating_body = 2131296498;

        public static int rating_title = 2131296499;

        public static int rx_body = 2131296505;

        public static int rx_download = 2131296506;

        public static int rx_title = 2131296507;
    }

    public static final class layout {

        private layout() {}

        public static int activity_incoming_call = 2131492893;

        public static int activity_main = 2131492894;

        public static int activity_splash = 2131492895;

        public static int notification_incoming_call = 2131492950;

        public static int notification_rating = 2131492951;

        public static int notification_rx = 2131492952;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_foreground = 2131558401;

        public static int ic_launcher_round = 2131558402;
    }

    public static final class navigation {

        private navigation() {}

        public static int nav_graph = 2131623936;
    }

    public static final class raw {

        private raw() {}

        public static int edoor_call_ring = 2131755009;

        public static int edoor_medical = 2131755010;

        public static int lan_dev_ca = 2131755012;
    }

    public static final class string {

        private string() {}

        public static int app_name = 2131820572;

        public static int custom_url_scheme = 2131820607;

        public static int gcm_defaultSenderId = 2131820625;

        public static int google_api_key = 2131820629;

        public static int google_app_id = 2131820630;

        public static int google_crash_reporting_api_key = 2131820631;

        public static int google_storage_bucket = 2131820632;

        public static int package_name = 2131820682;

        public static int project_id = 2131820692;

        public static int title_activity_main = 2131820697;
    }

    public static final class style {

        private style() {}

        public static int AppTheme = 2131886087;

        public static int AppTheme_NoActionBar = 2131886089;

        public static int AppTheme_NoActionBarLaunch = 2131886090;

        public static int EdoorCallActionButton = 2131886312;

        public static int EdoorRatingButton = 2131886313;
    }

    public static final class xml {

        private xml() {}

        public static int config = 2132017152;

        public static int file_paths = 2132017153;

        public static int network_security_config = 2132017156;
    }
}
