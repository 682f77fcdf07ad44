package com.example.youdex;

public final class R {

    private R() {
    }

    public static final class anim {
        public static int focus_scale_down = 0x7f01001c;
        public static int focus_scale_up = 0x7f01001d;

        private anim() {
        }
    }

    public static final class color {
        public static int black = 0x7f060021;
        public static int card_canais_end = 0x7f06002c;
        public static int card_canais_start = 0x7f06002d;
        public static int card_filmes_end = 0x7f06002e;
        public static int card_filmes_start = 0x7f06002f;
        public static int card_series_end = 0x7f060030;
        public static int card_series_start = 0x7f060031;
        public static int colorAccent = 0x7f060036;
        public static int colorPrimary = 0x7f060037;
        public static int colorPrimaryDark = 0x7f060038;
        public static int dark_grey = 0x7f060039;
        public static int gradient_end = 0x7f060070;
        public static int gradient_mid = 0x7f060071;
        public static int gradient_start = 0x7f060072;
        public static int light_grey = 0x7f060075;
        public static int logo_orange = 0x7f060076;
        public static int logo_pink = 0x7f060077;
        public static int logo_purple = 0x7f060078;
        public static int medium_grey = 0x7f0602cd;
        public static int status_online = 0x7f060316;
        public static int transparent = 0x7f06031f;
        public static int white = 0x7f060322;

        private color() {
        }
    }

    public static final class dimen {
        public static int button_corner_radius = 0x7f070052;
        public static int card_corner_radius = 0x7f070053;
        public static int card_elevation = 0x7f070054;
        public static int focus_scale = 0x7f0700b9;
        public static int icon_large = 0x7f0700c1;
        public static int icon_medium = 0x7f0700c2;
        public static int icon_small = 0x7f0700c3;
        public static int logo_size = 0x7f0700c7;
        public static int padding_large = 0x7f07033f;
        public static int padding_medium = 0x7f070340;
        public static int padding_small = 0x7f070341;
        public static int small_button_size = 0x7f070342;
        public static int spacing_medium = 0x7f070343;
        public static int spacing_small = 0x7f070344;
        public static int status_dot_size = 0x7f070345;
        public static int text_large = 0x7f070346;
        public static int text_medium = 0x7f070347;
        public static int text_small = 0x7f070348;
        public static int text_tiny = 0x7f070349;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg2 = 0x7f08007a;
        public static int bg3 = 0x7f08007b;
        public static int bg_main_gradient = 0x7f08007c;
        public static int button_outline = 0x7f080085;
        public static int card_canais_gradient = 0x7f080086;
        public static int card_filmes_gradient = 0x7f080087;
        public static int card_series_gradient = 0x7f080088;
        public static int fundo = 0x7f0800dd;
        public static int ic_account = 0x7f0800de;
        public static int ic_clapboard = 0x7f0800e6;
        public static int ic_launcher_foreground = 0x7f0800ea;
        public static int ic_monitor = 0x7f0800ee;
        public static int ic_movies = 0x7f0800ef;
        public static int ic_play_square = 0x7f0800f4;
        public static int ic_radio = 0x7f0800f5;
        public static int ic_refresh = 0x7f0800f6;
        public static int ic_series = 0x7f0800f8;
        public static int ic_settings = 0x7f0800f9;
        public static int ic_sync = 0x7f0800fa;
        public static int ic_user = 0x7f0800fb;
        public static int ic_video = 0x7f0800fc;
        public static int live = 0x7f0800fd;
        public static int movies = 0x7f08011c;
        public static int music = 0x7f080142;
        public static int nuvem = 0x7f080151;
        public static int qrcode_www_youdexoficial_com = 0x7f080152;
        public static int radio = 0x7f080153;
        public static int series = 0x7f080154;
        public static int settings = 0x7f080155;
        public static int status_online = 0x7f080156;
        public static int youdextv = 0x7f08015a;
        public static int youtube = 0x7f08015b;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_background = 0x7f0f0001;
        public static int ic_launcher_foreground = 0x7f0f0002;
        public static int ic_launcher_round = 0x7f0f0003;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f11001c;
        public static int settings_categories_refresh_failed_credentials = 0x7f1103a0;
        public static int settings_categories_refresh_failed_generic = 0x7f1103a1;
        public static int settings_categories_refresh_failed_server = 0x7f1103a2;
        public static int settings_categories_refresh_success = 0x7f1103a3;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MyApp = 0x7f12029b;
        public static int Theme_YouDex = 0x7f12029c;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int network_security_config = 0x7f140002;

        private xml() {
        }
    }
}
