package capacitor.cordova.android.plugins;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_action_next_item = 2131230832;
        public static int ic_action_previous_item = 2131230833;
        public static int ic_action_remove = 2131230834;
        private drawable() {}
    }


    public static final class xml {
        public static int opener_paths = 2131951620;
        public static int provider_paths = 2131951622;
        public static int sharing_paths = 2131951623;
        public static int camera_provider_paths = 2131951616;
        private xml() {}
    }
}
