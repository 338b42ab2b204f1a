package magic.world.ru;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int colorAccent = 0x7f050034;
        public static int colorPrimary = 0x7f050035;
        public static int colorPrimaryDark = 0x7f050036;
        public static int ic_launcher_background = 0x7f050072;
        public static int white = 0x7f0503c4;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f0700ab;
        public static int ic_launcher_foreground = 0x7f0700ac;
        public static int unique_logo_512 = 0x7f070102;
    }

    public static final class id {
        private id() {}

        public static int retryButton = 0x7f080182;
        public static int titleText = 0x7f0801eb;
        public static int webView = 0x7f08020e;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
        public static int activity_off = 0x7f0b001d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001d;
        public static int no_connection_title = 0x7f1000c2;
        public static int retry = 0x7f1000c8;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f11000b;
        public static int Base_Theme_MagicWorld = 0x7f110059;
        public static int Theme_MagicWorld = 0x7f11026d;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
    }
}
