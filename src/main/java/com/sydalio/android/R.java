package com.sydalio.android;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int sydalio_blue = 2131099685;
        public static final int sydalio_light_blue = 2131099686;
        public static final int sydalio_light_grey = 2131099687;
        public static final int sydalio_white = 2131099688;

        private color() {
        }
    }

    public static final class drawable {
        public static final int sydalio_spinner_selector = 2131230866;

        private drawable() {
        }
    }

    public static final class id {
        public static final int SYDALIO_CONTENT_STRINGID_KEY = 2131361793;
        public static final int SYDALIO_GLOBAL = 2131361794;
        public static final int SYDALIO_HINT_STRINGID_KEY = 2131361795;
        public static final int SYDALIO_LOCALIZE = 2131361796;
        public static final int SYDALIO_MENU_ID_KEY = 2131361797;
        public static final int SYDALIO_TEXT_STRINGID_KEY = 2131361798;
        public static final int sydalio_button_abort = 2131361948;
        public static final int sydalio_button_capture_screen = 2131361949;
        public static final int sydalio_button_ok = 2131361950;
        public static final int sydalio_layout_base = 2131361951;
        public static final int sydalio_password = 2131361952;
        public static final int sydalio_pin_text = 2131361953;
        public static final int sydalio_pin_title = 2131361954;
        public static final int sydalio_spinner_screentag_select = 2131361955;
        public static final int loadingText = 2131362267;
        public static final int progressBar1 = 2131362598;

        private id() {
        }
    }

    public static final class layout {
        public static final int sydalio_login = 2131558435;
        public static final int sydalio_overlay = 2131558436;
        public static final int sydalio_spinner_dropdown_item = 2131558437;
        public static final int sydalio_spinner_item = 2131558438;
        public static final int loading = 2131558513;

        private layout() {
        }
    }

    public static final class string {
        public static final int ID_SYDALIO_ABORT = 2131886085;
        public static final int ID_SYDALIO_AFTER = 2131886086;
        public static final int ID_SYDALIO_DRAFTMENU_CAPTURESCREEN = 2131886087;
        public static final int ID_SYDALIO_DRAFTMENU_TAGSELECT = 2131886088;
        public static final int ID_SYDALIO_KEY = 2131886089;
        public static final int ID_SYDALIO_LOADING = 2131886090;
        public static final int ID_SYDALIO_OK = 2131886091;
        public static final int ID_SYDALIO_SETTINGS_FILE_OUTDATED = 2131886092;
        public static final int ID_SYDALIO_TITLE_ERROR = 2131886093;
        public static final int ID_SYDALIO_WRONG_PIN = 2131886094;

        private string() {
        }
    }
}
