package com.fenritra.edziennik;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f040002;
        public static int white = 0x7f040018;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_bg = 0x7f06001b;
        public static int ic_launcher_fg = 0x7f06001c;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0003;
        public static int default_web_client_id = 0x7f0c0022;
        public static int gcm_defaultSenderId = 0x7f0c0027;
        public static int google_api_key = 0x7f0c0028;
        public static int google_app_id = 0x7f0c0029;
        public static int google_crash_reporting_api_key = 0x7f0c002a;
        public static int google_storage_bucket = 0x7f0c002b;
        public static int project_id = 0x7f0c0069;
        public static int web_client_id = 0x7f0c0076;

        private string() {}
    }

    public static final class style {
        public static int Theme_Edziennik = 0x7f0d000a;

        private style() {}
    }
}
