/**
 * The tokens, record 2 of the record store store: tokens[0] counts the tokens won (one a cleared
 * round) and is the newest comic that can be shown.
 */
final class ProfileStore {
    int[] tokens;
    final String store = "profile";

    ProfileStore(final MainScreen host) {
    }

    final void addTokens(final int n) {
        tokens[0] += n;
        CacheUtil.store(2, tokens, store);
    }
}
