package com.dravorio.matchscapes.gp2.resources;

public final class R {
    private R() { }
    public static final class xml {
        private xml() { }
        public static final int backup_rule = 2132017153;
        public static final int network_security_config = 2132017155;
        public static final int tasdk_version = 2132017156;
    }
    public static final class drawable {
        private drawable() { }
        public static final int notify_icon_small = 2131165490;
    }
    public static final class raw {
        private raw() { }
        public static final int boing = 2131755008;
    }
}
