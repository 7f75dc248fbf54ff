package com.dradalia.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int cover_placeholder = 0x7f010000;
        public static int ic_launcher = 0x7f010001;
        public static int ic_notification = 0x7f010002;
    }

    public static final class id {
        private id() {}

        public static int cover_colors = 0x7f020000;
        public static int home_shortcuts = 0x7f020001;
        public static int library_list = 0x7f020002;
        public static int library_tabs = 0x7f020003;
        public static int lyrics_follow = 0x7f020004;
        public static int lyrics_list = 0x7f020005;
        public static int lyrics_more = 0x7f020006;
        public static int lyrics_status = 0x7f020007;
        public static int lyrics_translation = 0x7f020008;
        public static int password = 0x7f020009;
        public static int player_expand = 0x7f02000a;
        public static int player_mode = 0x7f02000b;
        public static int player_next = 0x7f02000c;
        public static int player_previous = 0x7f02000d;
        public static int player_toggle = 0x7f02000e;
        public static int queue_list = 0x7f02000f;
        public static int queue_open = 0x7f020010;
        public static int queue_panel = 0x7f020011;
        public static int search_input = 0x7f020012;
        public static int server = 0x7f020013;
        public static int sign_in = 0x7f020014;
        public static int theme_color = 0x7f020015;
        public static int theme_color_picker = 0x7f020016;
        public static int theme_toggle = 0x7f020017;
        public static int ui_motion = 0x7f020018;
        public static int username = 0x7f020019;
    }

    public static final class raw {
        private raw() {}

        public static int isrg_root_x1 = 0x7f030000;
        public static int isrg_root_x2 = 0x7f030001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f040000;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f050000;
    }
}
