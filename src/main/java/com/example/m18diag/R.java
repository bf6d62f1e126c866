package com.example.m18diag;

/** Application resource ID constants. */
public final class R {
    private R() { }

    public static final class color {
        private color() { }

        public static int blue_temperature = 2131034145;
        public static int m18diag_icon_bg = 2131034237;
        public static int m_red = 2131034238;
        public static int orange = 2131034321;
        public static int pbbc_icon_512_background = 2131034322;
        public static int purple_temperature = 2131034331;
        public static int red_temperature = 2131034333;
        public static int tan = 2131034346;
        public static int teal_700 = 2131034347;
    }

    public static final class drawable {
        private drawable() { }

        public static int file_open = 2131165305;
        public static int file_saveas = 2131165306;
        public static int folder_open = 2131165307;
        public static int gauge = 2131165329;
        public static int graph = 2131165332;
        public static int grill = 2131165333;
        public static int ic_launcher_background = 2131165340;
        public static int ic_launcher_foreground = 2131165341;
        public static int image_add = 2131165346;
        public static int settings = 2131165377;
        public static int upload = 2131165382;
    }

    public static final class font {
        private font() { }

        public static int archivo_black = 2131230720;
        public static int playfair = 2131230721;
        public static int sriracha = 2131230722;
    }

    public static final class integer {
        private integer() { }

        public static int data_timeout = 2131361798;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_wifiplug = 2131558400;
        public static int m18diag_icon_fg = 2131558401;
        public static int pbbc_icon_512 = 2131558402;
        public static int pbbc_icon_512_round = 2131558403;
    }

    public static final class string {
        private string() { }

        public static int app_name = 2131755036;
        public static int default_notification_channel_id = 2131755109;
        public static int default_web_client_id = 2131755111;
        public static int fcm_message = 2131755125;
        public static int firmware_version = 2131755127;
        public static int gcm_defaultSenderId = 2131755223;
        public static int google_api_key = 2131755224;
        public static int google_app_id = 2131755225;
        public static int google_crash_reporting_api_key = 2131755226;
        public static int google_storage_bucket = 2131755227;
        public static int profiles_default_C = 2131755280;
        public static int profiles_default_F = 2131755281;
        public static int project_id = 2131755282;
    }

    public static final class style {
        private style() { }

        public static int Theme_PrecisionBBQ = 2131821062;
    }

    public static final class xml {
        private xml() { }

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
    }
}
