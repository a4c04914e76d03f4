/*
 * Checks the game's text lookup, bitmap font measuring and wrapping, the label layer, frame
 * caches, the LRU cache and record loading. start() boots the shared headless game once and loads
 * the fonts and the HUD before any test runs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** Text pages, fonts, caches and stores, through the game's canvas. */
public class ResourcesTest {
    static MainScreen screen;
    static ResourceManager resources;

    @BeforeClass
    public static void start() throws Exception {
        screen = Game.start();
        resources = ResourceManager.getInstance();
        resources.host = screen;
        resources.loadFonts(false);
        HudRenderer.init(screen);
    }

    @Test
    public void textsFollowTheLanguageButPage9216ReadsStayEnglish() {
        // OptionIndex.current is static and shared with the running game, so it is put back in
        // finally even when an assert fails.
        final int language = OptionIndex.current;
        try {
            OptionIndex.current = 1;
            // Under language 1, loadText gives the translated text while loadHostString stays
            // English, and the unknown id 999 gives an empty string.
            assertEquals("Jouer", HudRenderer.loadText(90, 9216));
            assertEquals("Please wait...", HudRenderer.loadHostString(61));
            assertEquals("", screen.getText(999));
        } finally {
            OptionIndex.current = language;
        }
    }

    @Test
    public void bitmapFontMeasuresEachCharacterAndWrapStaysWithin180() {
        final FrameData[] font = resources.getFont(false).frames;
        screen.setFont(font);
        assertEquals(10, screen.getFontHeight());
        // Letters are 6 pixels wide and the space 4, so "ab c" measures 6 + 6 + 4 + 6 = 22.
        assertEquals(6 + 6 + 4 + 6, screen.getStringWidth("ab c"));
        final String text = HudRenderer.loadHostString(73) + "\nx " + "yyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyy";
        final String[] lines = CacheUtil.wrap(screen, text, font, 180);
        final StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // Only the last line may pass 180, because the long run of y letters cannot be broken.
            assertTrue(lines[i], i == lines.length - 1 || screen.getStringWidth(lines[i]) <= 180);
            joined.append(i == 0 ? "" : " ").append(lines[i]);
        }
        assertTrue(lines.length > 2);
        // Joining the lines with spaces must give the text back with its newline turned into a
        // space, so wrapping drops no word.
        assertEquals(HudRenderer.loadHostString(73) + " x " + "yyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyy", joined.toString());
    }

    @Test
    public void theLabelLayerFitsTheWiderLabelAndNeedsItsComposite() {
        try {
            HudRenderer.setPrimaryIndex(68);
            HudRenderer.setSecondaryIndex(51);
            // The width after command 1 must survive drawing the layer and command 2; finally
            // resets the HUD and issues command 1 again for the other tests.
            HudRenderer.handleCommand(1);
            final int width = HudRenderer.getLabelWidth();
            HudRenderer.drawLayer(Image.createImage(240, 320).getGraphics(), 240, 320, new ScreenLayout() {
                public int getOffsetY() {
                    return 0;
                }
            });
            HudRenderer.handleCommand(2);
            assertEquals(width, HudRenderer.getLabelWidth());
        } finally {
            HudRenderer.reset();
            HudRenderer.handleCommand(1);
        }
    }

    @Test
    public void aFrameSetIsLoadedOnceUntilTheCachesAreCleared() {
        final FrameData[] frames = CacheUtil.getFrames(3);
        // Repeated lookups return the same object until both caches are cleared, after which new
        // objects are built.
        assertSame(frames, CacheUtil.getFrames(3));
        assertSame(resources.getFrameSet(10), resources.getFrameSet(10));
        final FrameSet font = resources.getFrameSet(10);
        resources.clearCaches();
        CacheUtil.clear();
        assertNotSame(frames, CacheUtil.getFrames(3));
        assertNotSame(font, resources.getFrameSet(10));
        assertEquals(2, font.frames.length);
        assertEquals(-1, font.frames[0].color);
    }

    @Test
    public void lruCacheDropsTheLeastRecentlyUsed() {
        final LruCache cache = CacheUtil.create(2);
        CacheUtil.put(cache, 1, "one");
        CacheUtil.put(cache, 2, "two");
        // Reading 1 makes it the most recent, so adding 3 to the full two-entry cache evicts 2.
        assertEquals("one", CacheUtil.get(cache, 1));
        CacheUtil.put(cache, 3, "three");
        assertNull(CacheUtil.get(cache, 2));
        assertEquals("one", CacheUtil.get(cache, 1));
        assertEquals("three", CacheUtil.get(cache, 3));
        CacheUtil.clear(cache);
        assertNull(CacheUtil.get(cache, 1));
    }

    @Test
    public void loadGivesNullZerosOrTheStoredInts() {
        // A missing store gives null unless create is true, which gives zeros; records are
        // separate, so storing record 1 leaves record 0 empty.
        assertNull(CacheUtil.load(0, 3, false, "none"));
        assertArrayEquals(new int[3], CacheUtil.load(0, 3, true, "created"));
        CacheUtil.store(1, new int[] { 1, -2, 3 }, "stored");
        assertArrayEquals(new int[] { 1, -2, 3 }, CacheUtil.load(1, 3, false, "stored"));
        assertNull("record 0 holds nothing", CacheUtil.load(0, 3, false, "stored"));
    }
}
