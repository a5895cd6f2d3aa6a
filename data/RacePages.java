class RacePages {
    static void texts() {
    }

    static void data() {
    }

    static void screen() {
    }

}
