import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so there is one label bar for the whole program. init must run before
 * anything loads text, because those calls go through host.
 */
final public class HudRenderer {

    // ====================================================================
    // State
    // ====================================================================

    /** First label ID currently displayed (-1 = none) */
    private static int primaryIndex = -1;

    /** Second label ID currently displayed (-1 = none) */
    private static int secondaryIndex = -1;

    /** State stack for push/pop of display state */
    private static int[] stateStack;

    /** Current stack depth (each entry uses 2 slots: secondaryIndex, primaryIndex) */
    private static int stackDepth;

    /** Cached bar height (font height + padding) */
    private static int cachedHeight;

    /**
     * Pre-composited label image, built by handleCommand(2) and blitted
     * by drawLayer(). Null when no composite exists.
     */
    private static Image labelImage;

    // ====================================================================
    // Cached references (set once in init)
    // ====================================================================

    /** MainScreen reference for string loading */
    private static MainScreen host;

    /** Cache for string lookups (keyed by page and string ID) */
    private static LruCache stringCache;

    /**
     * Last text page loaded via loadTextPage(), to avoid reloading the
     * same page. -1 = no page loaded.
     */
    private static int lastPageType = -1;

    // ====================================================================
    // Initialization
    // ====================================================================

    /**
     * Cache the host reference and create the string cache.
     *
     * @param host the MainScreen instance
     */
    public static void init(MainScreen host) {
        // Calling init again replaces the string cache and drops every cached string, but it keeps
        // the existing state stack and its depth.
        HudRenderer.host = host;
        stringCache = CacheUtil.create(16);
        if (stateStack == null) {
            // 4 slots hold two nested pushes, because each push saves two indices.
            stateStack = new int[4];
        }
    }

    // ====================================================================
    // Command handling
    // ====================================================================

    /**
     * Handle a command.
     * <ul>
     * <li>Case 1: drop the composite image</li>
     * <li>Case 2: build a composite image holding the primary label and
     * label 51</li>
     * </ul>
     *
     * @param cmd command ID
     */
    public static void handleCommand(int cmd) {
        switch (cmd) {

        case 1:
            labelImage = null;
            break;

        case 2: {
            // The composite pairs the current primary label with label 51 on the right. Its width
            // is the panel width drawLabels uses: the wider of the two labels, plus 4 px padding.
            int height = getBarHeight();
            int width = measureLabels(primaryIndex, 51);
            // A mutable image, so getGraphics may be called on it. Passing width and height as
            // rightX and y anchors the panels to the image's right and bottom edges.
            labelImage = Image.createImage(width, height);
            drawLabels(labelImage.getGraphics(), primaryIndex, 51, width, height);
            break;
        }

        default:
            // No action for unknown command IDs
            break;
        }
    }

    // ====================================================================
    // Cache management
    // ====================================================================

    /**
     * Flush the string cache.
     */
    static void flushCache() {
        CacheUtil.clear(stringCache);
    }

    /**
     * Load and cache a string from the text table. The cache key is
     * (page << 16) | (stringId & 0xFFFF). The host's text page is only
     * reloaded when the page differs from the last one loaded.
     * <p>
     * String 40 of page 9216 gets the application version and, if present,
     * the internal version appended.
     *
     * @param stringId   string ID
     * @param pageType   text table page type
     * @return the cached or loaded string
     */
    static String loadText(int stringId, int pageType) {
        int physicalPage = OptionIndex.resolvePage(pageType);

        // The page goes in the high 16 bits and the ID in the low 16: page 9216 (0x2400) with ID
        // 40 gives 0x24000028. Pages above 0x7FFF set the sign bit and still give distinct keys.
        // Pages above 0xFFFF lose their high bits and can collide.
        int cacheKey = (physicalPage << 16) | (stringId & 0xFFFF);

        String result = (String) CacheUtil.get(stringCache, cacheKey);
        if (result == null) {
            // lastPageType changes only here and in loadHostString, so a page is reloaded only
            // when the last load made through this class was a different page.
            if (lastPageType != physicalPage) {
                host.loadTextPage(physicalPage);
                lastPageType = physicalPage;
            }

            // These pages are always read at entry 0
            switch (physicalPage) {
            // cacheKey was built from the requested ID, so every ID on these pages gets its own
            // cache entry holding the same entry-0 text.
            case 0xe402:
            case 0xe403:
            case 0xe404:
                stringId = 0;
                break;
            default:
            // Other pages keep the requested string ID
            }

            result = host.getText(stringId);

            // The composed version text is cached like any other string, so changes to appVersion
            // or internalVersion show only after flushCache.
            if (physicalPage == 9216) {
                switch (stringId) {
                case 40:
                    // 20 is only the initial capacity; the buffer grows as needed.
                    StringBuffer sb = new StringBuffer(result.length() + 20);
                    sb.append(result);

                    sb.append('\n');
                    // Strings 50 and 49 come from page 9216, which was loaded above.
                    sb.append(host.getText(50));

                    if (host.appVersion == null) {
                        sb.append("<unknown>");
                    } else {
                        sb.append(host.appVersion);
                    }

                    // Internal version (optional)
                    if (host.internalVersion != null) {
                        sb.append('\n');
                        sb.append(host.getText(49));
                        sb.append(host.internalVersion);
                    }

                    result = sb.toString();
                    break;

                default:
                    // Other string IDs are returned unchanged
                }
            }

            CacheUtil.put(stringCache, cacheKey, result);
        }

        return result;
    }

    /**
     * Load a string from page 9216 without caching.
     *
     * @param stringId string ID
     * @return the loaded string
     */
    static String loadHostString(int stringId) {
        // Skips the cache, so each call reads from the host. It shares lastPageType with loadText,
        // so the next loadText for another page reloads that page.
        if (lastPageType != 9216) {
            host.loadTextPage(9216);
            lastPageType = 9216;
        }
        return host.getText(stringId);
    }

    // ====================================================================
    // State management (secondary/primary index, push/pop)
    // ====================================================================

    /**
     * Set the secondary (right) label by index.
     * <p>
     * No-op if the index is unchanged.
     *
     * @param index string ID, or -1 to clear
     */
    public static void setSecondaryIndex(final int index) {
        if (index == HudRenderer.secondaryIndex) return;
        HudRenderer.secondaryIndex = index;
    }

    /**
     * Set the primary (left) label by index.
     * <p>
     * No-op if the index is unchanged.
     *
     * @param index string ID, or -1 to clear
     */
    public static void setPrimaryIndex(final int index) {
        if (index == HudRenderer.primaryIndex) return;
        HudRenderer.primaryIndex = index;
    }

    /**
     * Pop display state from the stack.
     * <p>
     * Requires at least 2 entries (to recover both primary and secondary).
     * Restores primary first, then secondary.
     */
    public static void popState() {
        // Each push writes two slots, so fewer than 2 means there is nothing to restore.
        if (HudRenderer.stackDepth < 2) return;

        // Pops in reverse push order, since primary was pushed last.
        HudRenderer.primaryIndex = HudRenderer.stateStack[--HudRenderer.stackDepth];
        HudRenderer.secondaryIndex = HudRenderer.stateStack[--HudRenderer.stackDepth];
    }

    /**
     * Push current display state onto the stack.
     * <p>
     * Saves secondaryIndex then primaryIndex, then sets both to -1.
     * Stack depth must not exceed 4.
     */
    public static void pushState() {
        // Once both levels are used, a further push is ignored and leaves the labels as they are.
        // Its matching popState then restores the earlier level instead.
        if (HudRenderer.stackDepth >= 4) return;

        HudRenderer.stateStack[HudRenderer.stackDepth++] = HudRenderer.secondaryIndex;
        HudRenderer.stateStack[HudRenderer.stackDepth++] = HudRenderer.primaryIndex;
        // The pushed context starts with no labels shown.
        HudRenderer.primaryIndex = -1;
        HudRenderer.secondaryIndex = -1;
    }

    /**
     * Reset state. Clears both indices and the stack depth.
     */
    public static void reset() {
        // The composite image and the string cache are left alone.
        HudRenderer.primaryIndex = -1;
        HudRenderer.secondaryIndex = -1;
        HudRenderer.stackDepth = 0;
    }

    /**
     * Get the width left over from the 240 px canvas width after the
     * label width.
     *
     * @return available game content width
     */
    static final int getAvailableWidth() {
        // 240 is the fixed canvas width; a label width of 54 leaves 186.
        return 240 - getLabelWidth();
    }

    /**
     * Get the bar height (label font height + 8 px padding). Cached after
     * first call.
     *
     * @return bar height in pixels
     */
    static final int getBarHeight() {
        // Font height plus a 4 px bar above and below the text, so a 12 px font gives 20. Zero
        // means not yet measured. Once the value is set, later font changes are not picked up.
        if (HudRenderer.cachedHeight <= 0) {
            HudRenderer.cachedHeight = ResourceManager.getInstance().getFontHeight(
                ResourceManager.getInstance().getFont(false)) + 8;
        }
        return HudRenderer.cachedHeight;
    }

    /**
     * Get the width occupied by the labels: the composite image width if
     * one exists, else the measured label width.
     *
     * @return pixel width
     */
    static final int getLabelWidth() {
        // While a composite exists its width is used, even if the current labels are wider.
        if (HudRenderer.labelImage != null) {
            return HudRenderer.labelImage.getWidth();
        }
        return measureLabels(HudRenderer.primaryIndex, HudRenderer.secondaryIndex);
    }

    /**
     * Blit the composite image anchored at its bottom-right corner,
     * shifted down by the layout's vertical offset. Does nothing while no
     * secondary label is set or no composite exists.
     *
     * @param g      target Graphics
     * @param x      right edge
     * @param y      bottom edge before the offset
     * @param layout supplies the vertical offset
     */
    static final void drawLayer(final Graphics g, final int x, final int y, final ScreenLayout layout) {
        if (HudRenderer.secondaryIndex < 0 || HudRenderer.labelImage == null) return;

        final int offsetY = layout.getOffsetY();
        // x and y are the image's bottom-right corner.
        g.drawImage(HudRenderer.labelImage, x, y + offsetY, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draw the current primary and secondary labels.
     *
     * @param g      target Graphics
     * @param rightX x position of the right edge
     * @param y      y position below the labels
     */
    static final void drawSlot(final Graphics g, final int rightX, final int y) {
        drawLabels(g, HudRenderer.primaryIndex, HudRenderer.secondaryIndex, rightX, y);
    }

    /**
     * Measure the label width (wider of the two labels + 4px).
     *
     * @param primary   first label ID
     * @param secondary second label ID
     * @return pixel width
     */
    private static final int measureLabels(final int primary, final int secondary) {
        final ResourceManager r = ResourceManager.getInstance();
        final FrameSet font = r.getFont(false);
        int primaryW = 0;
        int secondaryW = 0;
        // IDs of 0 or below count as no label, so with neither label set the width is 4.
        if (primary > 0) {
            primaryW = r.measureText(loadHostString(primary), font);
        }
        if (secondary > 0) {
            secondaryW = r.measureText(loadHostString(secondary), font);
        }
        // Both panels share the wider width plus 4 px: widths 30 and 50 give 54.
        return Math.max(primaryW, secondaryW) + 4;
    }

    /**
     * Draw label panels (bars, white background and centred text): the
     * primary label at the left edge, the secondary at the right edge.
     *
     * @param g         target Graphics
     * @param primary   first label ID
     * @param secondary second label ID
     * @param rightX    x position of the right edge
     * @param y         y position below the labels
     */
    private static final void drawLabels(final Graphics g, final int primary, final int secondary, final int rightX,
                                         final int y) {
        final ResourceManager r = ResourceManager.getInstance();
        final FrameSet font = r.getFont(false);
        HudRenderer.host.setFont(font.frames);
        final int fontHeight = HudRenderer.host.getFontHeight();

        HudRenderer.host.setFont(font.frames);
        // Measured once so the left and right panels have the same width.
        final int textWidth = measureLabels(primary, secondary);

        if (primary > 0) {
            final int leftX = 0;
            // A panel is a 4 px bar, then a white band fontHeight tall, then another 4 px bar
            // ending at y. With fontHeight 12 and y 100, the bars span 80-84 and 96-100.
            final int signY = y - (fontHeight + 8);
            Painter.drawBar(g, leftX, signY, textWidth, 4, 1);
            final int contentY = signY + 4;

            g.setColor(0xFFFFFF);
            g.fillRect(leftX, contentY, textWidth, fontHeight);

            // Text is centred on the panel, with its baseline at y - 5, 1 px above the bottom bar.
            Painter.drawBar(g, leftX, contentY + fontHeight, textWidth, 4, 1);

            HudRenderer.host.drawString(g, loadHostString(primary), leftX + (textWidth >> 1), y - 4 - 1,
                                        Graphics.BASELINE | Graphics.HCENTER);
        }

        if (secondary > 0) {
            // The right panel ends at rightX.
            final int leftX = rightX - textWidth;
            final int signY = y - (fontHeight + 8);
            Painter.drawBar(g, leftX, signY, textWidth, 4, 1);
            final int contentY = signY + 4;

            g.setColor(0xFFFFFF);
            g.fillRect(leftX, contentY, textWidth, fontHeight);

            Painter.drawBar(g, leftX, contentY + fontHeight, textWidth, 4, 1);

            HudRenderer.host.drawString(g, loadHostString(secondary), rightX - (textWidth >> 1), y - 4 - 1,
                                        Graphics.BASELINE | Graphics.HCENTER);
        }
    }
}
