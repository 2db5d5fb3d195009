package de.velvitia.mediaremote;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f020000;
    }
    public static final class drawable {
        public static final int glx_remote_symbol = 0x7f010000;
    }
}
