/**
 * The order in which the pages are written: a page's references count through its children's
 * top-level objects, so every child is written before the pages that refer into it.
 */
class Pages {
    static void write() {
        StartPages.shared();
        MenuPages.texts();
        RacePages.texts();
        RacePages.data();
        StartPages.screens();
        MenuPages.screens();
        RacePages.screen();
    }
}
