package com.gartaria.android.communication;

public final class R {
    private R() {}

    public static final class raw {
        private raw() {}
        public static int snapshot = 2131558400;
    }

    public static final class string {
        private string() {
        }

        public static int gartaria_201_created = 2131624000;
        public static int gartaria_202_deleted = 2131624001;
        public static int gartaria_204_changed = 2131624002;
        public static int gartaria_205_content = 2131624003;
        public static int gartaria_206_busy = 2131624004;
        public static int gartaria_400_bad_request = 2131624005;
        public static int gartaria_401_unauthorized = 2131624006;
        public static int gartaria_404_not_found = 2131624007;
        public static int gartaria_405_method_not_allowed = 2131624008;
        public static int gartaria_406_not_acceptable = 2131624009;
        public static int gartaria_501_not_implemented = 2131624010;
        public static int gartaria_no_error = 2131624011;
        public static int gartaria_pending = 2131624012;
    }
}
