package com.prinevio.mobile;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040020;
        public static int chat_backdrop = 0x7f040004;
        public static int backdrop_dark = 0x7f040001;
        public static int backdrop_light = 0x7f040002;
        public static int backdrop_navy = 0x7f040003;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f02000f;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
        public static int gcm_defaultSenderId = 0x7f0a0021;
        public static int google_api_key = 0x7f0a0022;
        public static int google_app_id = 0x7f0a0023;
        public static int google_crash_reporting_api_key = 0x7f0a0024;
        public static int google_storage_bucket = 0x7f0a0025;
        public static int project_id = 0x7f0a0063;
    }

    public static final class style {
        private style() {}
        public static int Theme_DelInfo = 0x7f0b000a;
    }
}
