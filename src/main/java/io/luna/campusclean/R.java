package io.luna.campusclean;

public final class R {
    public static final class string {
        public static final int accessibility_description = 0x7f040000;
        public static final int app_name = 0x7f040001;
        public static final int notification_channel_name = 0x7f040002;
        public static final int notification_text = 0x7f040003;
        public static final int notification_title = 0x7f040004;
    }

    public static final class color {
        public static final int brand = 0x7f010000;
        public static final int brand_dark = 0x7f010001;
        public static final int ic_launcher_background = 0x7f010002;
        public static final int surface = 0x7f010003;
        public static final int text_primary = 0x7f010004;
        public static final int text_secondary = 0x7f010005;
    }

    public static final class drawable {
        public static final int bg_notice = 0x7f020000;
        public static final int bg_reward = 0x7f020001;
        public static final int bg_reward_crop = 0x7f020002;
        public static final int ic_arrow_down = 0x7f020003;
        public static final int ic_launcher = 0x7f020004;
        public static final int ic_launcher_foreground = 0x7f020005;
        public static final int mascot_reward = 0x7f020006;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }

    public static final class xml {
        public static final int accessibility_service_config = 0x7f060000;
    }
}
