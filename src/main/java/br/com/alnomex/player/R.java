package br.com.alnomex.player;

public final class R {
    private R() { }

    public static final class color {
        public static int tony_accent = 2130903051;
        public static int tony_accent_2 = 2130903052;
        public static int tony_bg = 2130903053;

        private color() { }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131034193;
        public static int ic_launcher_foreground = 2131034194;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;

        private mipmap() { }
    }

    public static final class string {
        public static int app_name = 2131492864;
        public static int offline_message = 2131492917;
        public static int player_url = 2131492918;

        private string() { }
    }

    public static final class style {
        public static int AppTheme = 2131558400;

        private style() { }
    }

    public static final class xml {
        public static int network_security_config = 2131689472;

        private xml() { }
    }
}
