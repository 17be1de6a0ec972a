package com.telbelix.photon.audioinaec;

public final class R {
    private R() {
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130837504;

        private bool() {
        }
    }

    public static final class color {
        public static final int ripple_material_light = 2130903042;
        public static final int secondary_text_default_material_light = 2130903043;

        private color() {
        }
    }

    public static final class dimen {
        public static final int notification_large_icon_height = 2130968585;
        public static final int notification_large_icon_width = 2130968586;
        public static final int notification_subtext_size = 2130968593;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_template_icon_bg = 2131034121;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_divider = 2131099649;
        public static final int chronometer = 2131099655;
        public static final int icon = 2131099657;
        public static final int info = 2131099659;
        public static final int line1 = 2131099661;
        public static final int line3 = 2131099662;
        public static final int normal = 2131099663;
        public static final int text = 2131099669;
        public static final int text2 = 2131099670;
        public static final int time = 2131099671;
        public static final int title = 2131099672;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131165184;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_template_part_chronometer = 2131230724;
        public static final int notification_template_part_time = 2131230725;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131361792;
        public static final int status_bar_notification_info_overflow = 2131361794;

        private string() {
        }
    }
}
