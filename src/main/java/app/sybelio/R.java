package app.sybelio;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int background = 2130968604;
        public static int error = 2130968634;
        public static int on_background = 2130968655;
        public static int on_primary = 2130968656;
        public static int on_surface = 2130968657;
        public static int primary = 2130968658;
        public static int primary_variant = 2130968667;
        public static int secondary = 2130968670;
        public static int surface = 2130968675;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131099769;
        public static int ic_launcher_foreground = 2131099770;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131492892;
        public static int camera_permission_required = 2131492904;
        public static int connected = 2131492926;
        public static int connecting = 2131492927;
        public static int disconnected = 2131492962;
        public static int scan_qr_description = 2131492974;
        public static int scan_qr_title = 2131492975;
        public static int start_camera = 2131492980;
        public static int start_screen = 2131492981;
        public static int stop_streaming = 2131492983;
        public static int streaming_title = 2131492984;
    }

    public static final class style {
        private style() {}
        public static int Theme_Sybelio = 2131558668;
    }
}
