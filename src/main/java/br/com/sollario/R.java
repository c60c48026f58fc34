package br.com.sollario;

/**
 * Recursos Android gerados automaticamente a partir do app/res.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_cdv_splashscreen = 0x7f070074;
        public static int ic_mimerix_notify = 0x7f070075;
        public static int splash_logo = 0x7f070084;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }

    public static final class color {
        public static int cdv_background_color = 0x7f05002b;
        public static int cdv_splashscreen_background = 0x7f05002c;
        public static int ic_launcher_background = 0x7f050042;
        private color() {}
    }

    public static final class string {
        public static int activity_name = 0x7f0e001b;
        public static int app_name = 0x7f0e001d;
        public static int gcm_defaultSenderId = 0x7f0e0038;
        public static int google_api_key = 0x7f0e0039;
        public static int google_app_id = 0x7f0e003a;
        public static int google_crash_reporting_api_key = 0x7f0e003b;
        public static int google_storage_bucket = 0x7f0e003c;
        public static int launcher_name = 0x7f0e003d;
        public static int project_id = 0x7f0e003e;
        private string() {}
    }

    public static final class style {
        public static int Theme_App_SplashScreen = 0x7f0f00fb;
        public static int Theme_Cordova_App_DayNight = 0x7f0f0112;
        private style() {}
    }

    public static final class xml {
        public static int cdv_core_file_provider_paths = 0x7f110000;
        public static int config = 0x7f110001;
        private xml() {}
    }
}
