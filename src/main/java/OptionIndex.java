/**
 * The chosen language, 0 to 4 in the order of MainScreen.loadingTexts, and the text pages it reads.
 */
final class OptionIndex {
    static int current;

    /** A language's text pages follow the logical page: page + language. */
    static int resolvePage(final int pageType) {
        return pageType + current;
    }
}
