package com.gartaria.android.communication.protocol.nfc;

public final class R {
    private R() {}
    public static final class raw {
        public static int snapshot = 0x7f0d0000;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001d;
        public static int gartaria_201_created = 0x7f0e0040;
        public static int gartaria_202_deleted = 0x7f0e0041;
        public static int gartaria_204_changed = 0x7f0e0042;
        public static int gartaria_205_content = 0x7f0e0043;
        public static int gartaria_206_busy = 0x7f0e0044;
        public static int gartaria_400_bad_request = 0x7f0e0045;
        public static int gartaria_401_unauthorized = 0x7f0e0046;
        public static int gartaria_404_not_found = 0x7f0e0047;
        public static int gartaria_405_method_not_allowed = 0x7f0e0048;
        public static int gartaria_406_not_acceptable = 0x7f0e0049;
        public static int gartaria_501_not_implemented = 0x7f0e004a;
        public static int gartaria_no_error = 0x7f0e004b;
        public static int gartaria_pending = 0x7f0e004c;

        private string() {}
    }

}
