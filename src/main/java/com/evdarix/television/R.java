package com.evdarix.television;

public final class R {

    private R() {
    }

    public static final class drawable {

        private drawable() {
        }

        public static int evdarix_app_icon = 2131034212;
        public static int evdarix_logo = 2131034213;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_Evdarix = 2131492906;
    }

    public static final class xml {

        private xml() {
        }

        public static int network_security_config = 2131623936;
    }
}
