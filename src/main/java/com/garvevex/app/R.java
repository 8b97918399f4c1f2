package com.garvevex.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f040006;
        public static int ic_stat_cross = 0x7f040007;
        public static int widget_bg = 0x7f040015;

        private drawable() {}
    }

    public static final class id {
        public static int widget_name = 0x7f050056;
        public static int widget_root = 0x7f050057;
        public static int widget_summary = 0x7f050058;

        private id() {}
    }

    public static final class layout {
        public static int widget_emergency = 0x7f070009;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f080001;
        public static int widget_desc = 0x7f080055;

        private string() {}
    }

    public static final class style {
        public static int Theme_EmergencyCard = 0x7f090008;

        private style() {}
    }

    public static final class xml {
        public static int emergency_widget_info = 0x7f0b0000;

        private xml() {}
    }
}
