package arthur.qbx.audiocapture;

public final class R {
    private R() {}

    public static final class bool {
        public static final int abc_action_bar_embed_tabs=0x7f020000;
        private bool() {}
   }

    public static final class color {
        public static final int ripple_material_light=0x7f030002;
        public static final int secondary_text_default_material_light=0x7f030003;
        private color() {}
   }

    public static final class dimen {
        public static final int notification_large_icon_height=0x7f040009;
        public static final int notification_large_icon_width=0x7f04000a;
        public static final int notification_subtext_size=0x7f040011;
        private dimen() {}
   }

    public static final class drawable {
        public static final int notification_template_icon_bg=0x7f050009;
        private drawable() {}
   }

    public static final class id {
        public static final int action_divider=0x7f060001;
        public static final int chronometer=0x7f060007;
        public static final int icon=0x7f060009;
        public static final int info=0x7f06000b;
        public static final int line1=0x7f06000d;
        public static final int line3=0x7f06000e;
        public static final int normal=0x7f06000f;
        public static final int text=0x7f060015;
        public static final int text2=0x7f060016;
        public static final int time=0x7f060017;
        public static final int title=0x7f060018;
        private id() {}
   }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum=0x7f070000;
        private integer() {}
   }

    public static final class layout {
        public static final int notification_template_part_chronometer=0x7f080004;
        public static final int notification_template_part_time=0x7f080005;
        private layout() {}
   }

    public static final class string {
        public static final int app_name=0x7f0a0000;
        public static final int status_bar_notification_info_overflow=0x7f0a0002;
        private string() {}
   }

}
