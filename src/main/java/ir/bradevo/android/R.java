package ir.bradevo.android;

public final class R {
    private R() {
    }

    public static final class color {
        public static int bg = 2130837506;

        public static int danger = 2130837509;

        public static int icon_bg = 2130837510;

        public static int ok = 2130837513;

        public static int surface = 2130837514;

        public static int white = 2130837515;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_notification = 2130968582;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        public static int ic_launcher_foreground = 2131230721;

        public static int ic_launcher_round = 2131230722;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int isrg_root_x1 = 2131296256;

        public static int isrg_root_x2 = 2131296257;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131361793;

        public static int vpn_channel_description = 2131361802;

        public static int vpn_channel_name = 2131361803;

        public static int vpn_connected = 2131361804;

        public static int vpn_connecting = 2131361805;

        public static int vpn_disconnect = 2131361806;

        public static int vpn_error = 2131361807;

        public static int vpn_stopped = 2131361808;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_BradeVo = 2131427333;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131558400;

        public static int network_security_config = 2131558401;

        private xml() {
        }
    }
}
