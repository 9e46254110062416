package com.meldavel.divination;

/** Wrapper class for AAPT generated resource interface */
public final class R {

    private R() {
    }

    public static final class drawable {
        public static final int app_banner = 2130771968; // 0x7f010000;

        private drawable() {
        }
    }

    public static final class id {
        public static final int unitySurfaceView = 2130837504; //0x7f020000;

        private id() {
        }
    }

    public static final class mipmap {
        public static final int app_icon = 2130903040; // 0x7f030000;
        public static final int app_icon_round = 2130903041; // 0x7f030001;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int FreeformWindowOrientation_landscape = 2130968576; // 0x7f040000;
        public static final int FreeformWindowOrientation_portrait = 2130968577; // 0x7f040001;
        public static final int FreeformWindowSize_maximize = 2130968578; // 0x7f040002;
        public static final int FreeformWindowSize_phone = 2130968579; // 0x7f040003;
        public static final int FreeformWindowSize_tablet = 2130968580; // 0x7f040004;
        public static final int app_name = 2130968581; // 0x7f040005;
        public static final int game_view_content_description = 2130968582; // 0x7f040006;

        private string() {
        }
    }

    public static final class style {
        public static final int BaseUnityTheme = 2131034112; // 0x7f050000;
        public static final int UnityThemeSelector = 2131034113; // 0x7f050001;
        public static final int UnityThemeSelector_Translucent = 2131034114; // 0x7f050002;

        private style() {
        }
    }
}
