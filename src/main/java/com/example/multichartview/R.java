package com.example.multichartview;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int purple_200 = 2131034884;
        public static int purple_500 = 2131034885;
        public static int purple_700 = 2131034886;
        public static int teal_200 = 2131034899;
        public static int teal_700 = 2131034900;
        public static int white = 2131034905;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_assistive_dot = 2131165342;
        public static int ic_launcher_background = 2131165352;
        public static int ic_launcher_foreground = 2131165353;
        public static int ic_menu_reload_outline = 2131165357;
        public static int ic_menu_settings_outline = 2131165358;
        public static int ic_reload_with_shadow = 2131165363;
    }

    public static final class id {
        private id() {}

        public static int bottomMenuContainer = 2131230810;
        public static int btnWidgetD1 = 2131230817;
        public static int btnWidgetH1 = 2131230818;
        public static int btnWidgetH4 = 2131230819;
        public static int btnWidgetM1 = 2131230820;
        public static int btnWidgetM15 = 2131230821;
        public static int btnWidgetM3 = 2131230822;
        public static int btnWidgetM30 = 2131230823;
        public static int btnWidgetM5 = 2131230824;
        public static int btnWidgetMN = 2131230825;
        public static int btnWidgetNextTF = 2131230826;
        public static int btnWidgetPrevTF = 2131230827;
        public static int btnWidgetReload = 2131230828;
        public static int btnWidgetRules = 2131230829;
        public static int btnWidgetW1 = 2131230830;
        public static int cardAssistiveTouch = 2131230833;
        public static int cardReload = 2131230834;
        public static int cardSettings = 2131230835;
        public static int horizontalScrollContainer = 2131230938;
        public static int linearLayoutContainer = 2131230965;
        public static int linearLayoutHorizontalContainer = 2131230966;
        public static int mainLayout = 2131230970;
        public static int mainRoot = 2131230971;
        public static int scrollContainer = 2131231097;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int widget_layout = 2131427438;
        public static int widget_tf_mini_horizontal_layout = 2131427439;
        public static int widget_timeframe_horizontal_layout = 2131427440;
        public static int widget_timeframe_layout = 2131427441;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
        public static int gcm_defaultSenderId = 2131755087;
        public static int google_api_key = 2131755088;
        public static int google_app_id = 2131755089;
        public static int google_crash_reporting_api_key = 2131755090;
        public static int google_storage_bucket = 2131755091;
        public static int project_id = 2131755262;
        public static int wallpaper_description = 2131755278;
    }

    public static final class style {
        private style() {}

        public static int Theme_MultiWindowView = 2131821172;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int provider_paths = 2131951619;
        public static int wallpaper_info = 2131951620;
        public static int widget_info = 2131951621;
        public static int widget_tf_mini_horizontal_info = 2131951622;
        public static int widget_timeframe_horizontal_info = 2131951623;
        public static int widget_timeframe_info = 2131951624;
    }
}
