package org.jalsafen.recomp;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int br_launcher_foreground = 0x7f010000;
        public static int br_logo = 0x7f010001;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int br_launcher = 0x7f020000;
    }
    public static final class style {
        private style() {}
        public static int RecompTheme = 0x7f030000;
    }
}
