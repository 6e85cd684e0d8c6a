package com.landalin.app;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f030002;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f050058;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_LandaLin = 0x7f0c002f;
        private style() {}
    }
}
