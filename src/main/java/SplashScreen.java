/**
 * Loading step 4, before the splash: loads the 24 sound clips /snd/0 to /snd/23.
 */
final class SplashScreen {
    static void show(final MainScreen host) {
        final String[] names = new String[24];
        for (int i = 0; i < names.length; i++) {
            names[i] = "snd/" + i;
        }
        SoundManager.loadClips(names, names.length);
    }
}
