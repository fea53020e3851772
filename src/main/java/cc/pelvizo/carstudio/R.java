package cc.pelvizo.carstudio;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int launch_background = 2131099655;
        public static int car_assistant_icon = 2131099648;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;

        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131492865;
        public static int NormalTheme = 2131492866;
        public static int ClusterTheme = 2131492864;

        private style() {
        }
    }

    public static final class xml {
        public static int update_paths = 2131623936;

        private xml() {
        }
    }
}
