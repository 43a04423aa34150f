package com.garbelor.akiba;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int akiba_vert = 2131034139;
        public static int ic_launcher_background = 2131034166;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2131165277;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
        public static int garde_active = 2131558436;
        public static int garde_avertissement = 2131558437;
        public static int garde_explication = 2131558438;
        public static int garde_nom = 2131558439;
        public static int garde_retiree = 2131558440;
    }

    public static final class style {
        private style() {}

        public static int AkibaTheme = 2131623936;
    }

    public static final class xml {
        private xml() {}

        public static int fichiers_partages = 2131755008;
        public static int garde_suppression = 2131755009;
    }
}
