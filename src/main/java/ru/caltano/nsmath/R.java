package ru.caltano.nsmath;

/**
 * Android resource identifiers for resources shipped with this module.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int icon = 2131230815;

        private drawable() {
        }
    }

    public static final class id {
        public static final int view_tree_lifecycle_owner = 2131296648;

        private id() {
        }
    }

    public static final class layout {
        public static final int main = 2131492897;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689502;
        public static final int hello = 2131689547;

        private string() {
        }
    }

    public static final class style {
        public static final int WhiteBackgroundDialogTheme = 2131755320;
        public static final int WhiteBackgroundTheme = 2131755321;

        private style() {
        }
    }
}
