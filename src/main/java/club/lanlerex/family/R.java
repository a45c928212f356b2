package club.lanlerex.family;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f070000;

        private xml() {
        }
    }

    public static final class style {
        public static int AppTheme_Base = 0x7f060001;
        public static int AppTheme = 0x7f060000;
        public static int CallTheme = 0x7f060002;

        private style() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f050000;
        public static int call_timer = 0x7f050003;
        public static int call_low_time = 0x7f050002;
        public static int packaged_promotion_code = 0x7f050005;
        public static int contact_wechat = 0x7f050004;
        public static int settings_version = 0x7f050006;
        public static int call_charge_terms = 0x7f050001;

        private string() {
        }
    }

    public static final class raw {
        public static int linshu_greeting = 0x7f040001;
        public static int linshu_call_preview = 0x7f040000;

        private raw() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_cloud_chat = 0x7f02000a;
        public static int ic_settings = 0x7f02000b;
        public static int demo_portrait = 0x7f020001;
        public static int contact_wechat_qr = 0x7f020000;
        public static int ic_call_mic = 0x7f020006;
        public static int ic_call_mic_off = 0x7f020007;
        public static int ic_call_video = 0x7f020008;
        public static int ic_call_video_off = 0x7f020009;
        public static int ic_call_flip = 0x7f020005;
        public static int ic_call_end = 0x7f020004;
        public static int ic_call_back = 0x7f020003;
        public static int ic_call_audio = 0x7f020002;
        public static int linshu_waving = 0x7f02000c;

        private drawable() {
        }
    }

    public static final class color {
        public static int cloud_pine = 0x7f010001;
        public static int cloud_ivory = 0x7f010000;

        private color() {
        }
    }
}
