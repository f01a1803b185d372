package systems.prirovik.paydaylife;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int colorAccent = 2131034155;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int ic_launcher_background = 2131034168;
        public static int prirovik_background = 2131034205;
        public static int widget_bg = 2131034206;
        public static int widget_good = 2131034207;
        public static int widget_soft = 2131034208;
        public static int widget_text = 2131034209;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131165279;
        public static int ic_launcher_monochrome = 2131165280;
        public static int ic_stat_payday = 2131165281;
        public static int widget_background = 2131165299;
        public static int widget_button = 2131165300;
    }

    public static final class id {
        private id() {}
        public static int widget_amount = 2131230915;
        public static int widget_button = 2131230916;
        public static int widget_clock = 2131230917;
        public static int widget_payday = 2131230918;
        public static int widget_root = 2131230919;
        public static int widget_week = 2131230920;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int widget_payday = 2131427373;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558436;
        public static int file_not_saved = 2131558437;
        public static int file_saved = 2131558438;
        public static int package_name = 2131558440;
        public static int reminder_public = 2131558441;
        public static int reminders_channel = 2131558442;
        public static int reminders_channel_about = 2131558443;
        public static int title_activity_main = 2131558446;
        public static int widget_about = 2131558447;
        public static int widget_clock_in = 2131558448;
        public static int widget_clock_out = 2131558449;
        public static int widget_open_first = 2131558450;
        public static int widget_open_update = 2131558451;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
    }

    public static final class xml {
        private xml() {}
        public static int config = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int file_paths = 2131755010;
        public static int payday_widget_info = 2131755011;
    }
}
