class StartPages {
    static void shared() {
    }

    static void screens() {
    }

}
