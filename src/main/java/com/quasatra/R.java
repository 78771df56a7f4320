package com.quasatra;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int background = 2131099677;
        public static final int black = 2131099682;
        public static final int ic_banner_background = 2131099752;
        public static final int ic_launcher_background = 2131099753;
        public static final int purple_200 = 2131100418;
        public static final int purple_500 = 2131100419;
        public static final int purple_700 = 2131100420;
        public static final int teal_200 = 2131100433;
        public static final int teal_700 = 2131100434;
        public static final int white = 2131100437;

        private color() {
        }
    }

    public static final class drawable {
        public static final int banner = 2131230841;
        public static final int gearoff = 2131230936;
        public static final int gearon = 2131230937;
        public static final int ic_banner_foreground = 2131230939;
        public static final int ic_stat_onesignal_default = 2131230957;
        public static final int pause = 2131231031;
        public static final int rounded_corners = 2131231032;
        public static final int rounded_corners_loading = 2131231033;
        public static final int rounded_corners_selected = 2131231034;
        public static final int tutorial = 2131231038;

        private drawable() {
        }
    }

    public static final class id {
        public static final int audioLayout = 2131361876;
        public static final int backgroundPlayer = 2131361882;
        public static final int configImage = 2131361919;
        public static final int configPlayer = 2131361920;
        public static final int currentTime = 2131361933;
        public static final int imageView = 2131362075;
        public static final int loading = 2131362097;
        public static final int loadingPlayer = 2131362098;
        public static final int pauseView = 2131362207;
        public static final int percentProgress = 2131362210;
        public static final int percentProgressNone = 2131362211;
        public static final int playerView = 2131362213;
        public static final int player_view = 2131362214;
        public static final int progressBar = 2131362219;
        public static final int qualityLayout = 2131362222;
        public static final int subtitleLayout = 2131362295;
        public static final int textAudio = 2131362314;
        public static final int textQuality = 2131362316;
        public static final int textSubTitle = 2131362320;
        public static final int time_ads = 2131362333;
        public static final int totalTime = 2131362340;
        public static final int tutorialView = 2131362353;
        public static final int webview = 2131362371;
        public static final int webview_ads = 2131362372;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_ads = 2131558428;
        public static final int activity_getsrc = 2131558429;
        public static final int activity_main = 2131558430;
        public static final int activity_player = 2131558431;
        public static final int activity_player_live = 2131558432;
        public static final int activity_player_movie = 2131558433;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_banner = 2131689472;
        public static final int ic_banner_background = 2131689473;
        public static final int ic_banner_foreground = 2131689474;
        public static final int ic_launcher = 2131689475;
        public static final int ic_launcher_foreground = 2131689476;
        public static final int ic_launcher_round = 2131689477;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131820572;

        private string() {
        }
    }

    public static final class style {
        public static final int Player = 2131886436;
        public static final int Theme_MGFlix = 2131886664;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2132017152;
        public static final int data_extraction_rules = 2132017153;
        public static final int file_paths = 2132017154;
        public static final int network_security_config = 2132017155;

        private xml() {
        }
    }
}
