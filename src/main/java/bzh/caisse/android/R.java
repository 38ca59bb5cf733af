package bzh.caisse.android;

public final class R {
    private R() {
        // Intentionally empty.
    }

    public static final class style {
        public static int AppTheme = 0x7f090000;

        private style() {
            // Intentionally empty.
        }
    }

    public static final class xml {
        public static int device_admin = 0x7f0b0001;
        public static int data_extraction_rules = 0x7f0b0000;

        private xml() {
            // Intentionally empty.
        }
    }

    public static final class drawable {
        public static int ic_caisse = 0x7f040000;

        private drawable() {
            // Intentionally empty.
        }
    }
}
