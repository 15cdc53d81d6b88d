package lv.inbox.welcome;

public final class R {

    public static final class raw {
        public static int notifications_lottie = 2131755021;

        public static int calendar_lottie = 2131755009;

        public static int calendar_new = 2131755010;

        public static int contacts_lottie = 2131755013;
    }

    public static final class drawable {
        public static int inbox_lv_logo = 2131231110;
    }
}
