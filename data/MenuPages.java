class MenuPages {
    static void texts() {
    }

    static void screens() {
    }

}
