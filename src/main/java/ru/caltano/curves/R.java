package ru.caltano.curves;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int icon = 0x7f08005f;
        public static final int scroll_indicator = 0x7f08008d;
        public static final int scroll_indicator_left = 0x7f08008e;
        public static final int scroll_indicator_middle = 0x7f08008f;
        public static final int scroll_indicator_right = 0x7f080090;
    }

    public static final class layout {
        private layout() {
        }

        public static final int main = 0x7f0c0021;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f0f001e;
    }
}
