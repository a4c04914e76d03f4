import javax.microedition.lcdui.Graphics;

/**
 * Centralized font management and frame data loading.
 * Handles loading of small/large font frame arrays,
 * text measuring and drawing, and cached region frame sets.
 */
final public class ResourceManager {

    // ====================================================================
    // Singleton instance
    // ====================================================================

    /** Singleton instance, lazily initialized in getInstance() */
    private static ResourceManager instance;

    // ====================================================================
    // Font resources
    // ====================================================================

    /** Host used for loading and text operations */
    MainScreen host;

    /** Small font frame set, loaded from page 2048. */
    private FrameSet fontSmall;

    /** Large font frame set, loaded from page 10240. */
    private FrameSet fontLarge;

    // ====================================================================
    // Caches
    // ====================================================================

    /**
     * Frame set cache, keyed by resource ID.
     */
    private LruCache frameCache;

    /**
     * Second cache, cleared together with the frame set cache.
     */
    private LruCache fontCache = CacheUtil.create( 3);

    /**
     * frameCache is created with size 9. fontCache, sized 3, comes from its field initializer,
     * which runs before this body.
     */
    private ResourceManager() {
        frameCache = CacheUtil.create(9);
    }

    // ====================================================================
    // Singleton access
    // ====================================================================

    /**
     * Get or create the singleton instance.
     *
     * @return the singleton ResourceManager
     */
    static ResourceManager getInstance() {
        // Created on first call. The host field starts null and is not set here, so it must be
        // assigned before anything loads or measures.
        if (ResourceManager.instance == null) {
            ResourceManager.instance = new ResourceManager();
        }
        return ResourceManager.instance;
    }

    // ====================================================================
    // Font loading
    // ====================================================================

    /**
     * Load font frame sets if not already loaded.
     * <ul>
     * <li>Small font: from page 2048</li>
     * <li>Large font: from page 10240, only if requested</li>
     * </ul>
     *
     * @param loadLargeFont whether to also load the large font set
     */
    final void loadFonts(final boolean loadLargeFont) {
        // Only missing sets are loaded, so repeat calls do nothing. After releaseFonts, the next
        // call reloads the released set.
        if (this.fontSmall == null) {
            this.fontSmall = new FrameSet(this.host.loadFrames(2048));
        }
        if (loadLargeFont && this.fontLarge == null) {
            this.fontLarge = new FrameSet(this.host.loadFrames(10240));
        }
    }

    /**
     * Release font frame sets to free memory.
     *
     * @param releaseSmallFont whether to release the small font set
     * @param releaseLargeFont whether to release the large font set
     */
    final void releaseFonts(final boolean releaseSmallFont, final boolean releaseLargeFont) {
        if (releaseSmallFont) {
            this.fontSmall = null;
        }
        if (releaseLargeFont) {
            this.fontLarge = null;
        }
    }

    // ====================================================================
    // Text rendering
    // ====================================================================

    /**
     * Get the small or large font FrameSet.
     *
     * @param large true for large font, false for small
     * @return the FrameSet for the requested font, or null if not loaded
     */
    public final FrameSet getFont(final boolean large) {
        // Returns null until loadFonts has loaded that set. measureText and getFontHeight read
        // fontFrames.frames, so they throw on a null set.
        return large ? this.fontLarge : this.fontSmall;
    }

    /**
     * Get the font height for measurement.
     *
     * @param fontFrames the font frame set
     * @return font height in pixels
     */
    public final int getFontHeight(final FrameSet fontFrames) {
        this.host.setFont(fontFrames.frames);
        // The setFont above leaves this font current on the host, as measureText and drawText also
        // do. Later host text calls use it.
        return this.host.getFontHeight();
    }

    /**
     * Calculate the pixel width of a text string.
     *
     * @param text       the text to measure
     * @param fontFrames the font frame set
     * @return width in pixels
     */
    public final int measureText(final String text, final FrameSet fontFrames) {
        this.host.setFont(fontFrames.frames);
        return this.host.getStringWidth(text);
    }

    /**
     * Draw a text string at the given position, anchored top-left.
     *
     * @param g          target Graphics
     * @param text       the text to draw
     * @param fontFrames the font frame set
     * @param x          x position
     * @param y          y position
     */
    public final void drawText(final Graphics g, final String text, final FrameSet fontFrames, final int x, final int y) {
        this.host.setFont(fontFrames.frames);
        this.host.drawString(g, text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // ====================================================================
    // Cache clearing
    // ====================================================================

    /**
     * Clear all cached data: the font cache first, then the frame set cache.
     */
    final void clearCaches() {
        // Only the caches are cleared; loaded font sets stay until releaseFonts.
        CacheUtil.clear(this.fontCache);
        CacheUtil.clear(this.frameCache);
    }

    // ====================================================================
    // Region frame set loading
    // ====================================================================

    /**
     * Get or create a FrameSet for a given resource ID, cached in
     * frameCache keyed by resource ID.
     * <p>
     * Resource IDs 1-4, 6, 7, 9 and 10 load page 3072 with the data of
     * their own region; all other IDs load page 3072 alone.
     * <pre>
     * resId=1 → region 3074
     * resId=2 → region 3075
     * resId=3 → region 3076
     * resId=4 → region 3077
     * resId=6 → region 3078
     * resId=7 → region 3081
     * resId=9 → region 3079
     * resId=10 → region 3080
     * </pre>
     *
     * @param resourceId resource identifier
     * @return the FrameSet
     */
    final FrameSet getFrameSet(final int resourceId) {
        FrameSet cached;

        // Check cache by key directly
        if ((cached = (FrameSet) CacheUtil.get(this.frameCache, resourceId)) != null) {
            return cached;
        }

        int regionId = -1;
        switch (resourceId) {
            case 1:  regionId = 3074;  break;
            case 2:  regionId = 3075;  break;
            case 3:  regionId = 3076;  break;
            case 4:  regionId = 3077;  break;
            case 6:  regionId = 3078;  break;
            case 7:  regionId = 3081;  break;
            case 9:  regionId = 3079;  break;
            case 10: regionId = 3080;  break;
            default: break;
        }

        final FrameSet result;
        // Every ID outside the list, including 0, 5 and 8, loads page 3072 alone. Each is cached
        // under its own key, so each gets its own copy.
        if (regionId > 0) {
            // Region with its own data entry
            final byte[] data = this.host.loadBytes(regionId);
            result = new FrameSet(this.host.loadFramesFromData(3072, data));
        } else {
            result = new FrameSet(this.host.loadFrames(3072));
        }

        // After clearCaches, the next request for this ID loads the set again.
        CacheUtil.put(this.frameCache, resourceId, result);

        return result;
    }
}
