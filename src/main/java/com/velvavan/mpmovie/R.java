package com.velvavan.mpmovie;

public final class R {
    public static final class mipmap {
        public static final int ic_launcher = 0x7f0a0000;
        public static final int ic_launcher_round = 0x7f0a0001;
        private mipmap() {}
    }
    public static final class drawable {
        public static final int ic_launcher_background = 0x7f06009d;
        private drawable() {}
    }
    public static final class color {
        public static final int colorAccent = 0x7f04002e;
        public static final int colorPrimary = 0x7f04002f;
        public static final int colorPrimaryDark = 0x7f040030;
        private color() {}
    }
    public static final class style {
        public static final int AppTheme = 0x7f0c0005;
        private style() {}
    }
    public static final class string {
        public static final int app_name = 0x7f0b002d;
        private string() {}
    }
    private R() {}
}
