package com.zenvalor.balonkontrol;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black;
        public static int ic_launcher_background;
        public static int white;

        static {
            black = 0x7f050021;
            ic_launcher_background = 0x7f050060;
            white = 0x7f0503b2;
        }

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background;
        public static int ic_launcher_foreground;

        static {
            ic_launcher_background = 0x7f070093;
            ic_launcher_foreground = 0x7f070094;
        }

        private drawable() {
        }
    }

    public static final class id {
        public static int main;

        static {
            main = 0x7f0800fc;
        }

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main;

        static {
            activity_main = 0x7f0b001c;
        }

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_foreground;
        public static int ic_launcher_round;

        static {
            ic_launcher = 0x7f0d0000;
            ic_launcher_foreground = 0x7f0d0001;
            ic_launcher_round = 0x7f0d0002;
        }

        private mipmap() {
        }
    }

    public static final class raw {
        public static int bomba_geldi;
        public static int firlatma;
        public static int koptu;
        public static int ok_firlama;
        public static int oyun_bitti;
        public static int patlama;
        public static int yay_gerilme;

        static {
            bomba_geldi = 0x7f0f0000;
            firlatma = 0x7f0f0001;
            koptu = 0x7f0f0002;
            ok_firlama = 0x7f0f0003;
            oyun_bitti = 0x7f0f0004;
            patlama = 0x7f0f0005;
            yay_gerilme = 0x7f0f0006;
        }

        private raw() {
        }
    }

    public static final class string {
        public static int app_name;

        static {
            app_name = 0x7f10001c;
        }

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_BalonKontrol;
        public static int Theme_BalonKontrol;

        static {
            Base_Theme_BalonKontrol = 0x7f110058;
            Theme_BalonKontrol = 0x7f110266;
        }

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules;
        public static int data_extraction_rules;

        static {
            backup_rules = 0x7f130000;
            data_extraction_rules = 0x7f130001;
        }

        private xml() {
        }
    }
}
