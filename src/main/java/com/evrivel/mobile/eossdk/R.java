package com.evrivel.mobile.eossdk;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int close_24px = 2131165271;

        private drawable() {}
    }

    public static final class string {
        public static final int eos_login_protocol_scheme = 2131623989;

        private string() {}
    }

    public static final class xml {
        public static final int eossdk_backup_rules = 2131820545;

        private xml() {}
    }
}
