import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas under MainScreen: the frame loop, key codes, text pages, the current font and
 * the resources. Resources are the files /res/ID in the jar: a text page holds "id=text" lines; a
 * frame page holds "count width height colour" lines (see FrameData); region data lists the cells
 * of a frame page that make its frame set.
 */
public abstract class BaseCanvas extends Canvas {

    static boolean comicEnabled;

    protected MIDlet midlet;

    /** Key codes (bit per code) pressed since the last update, latched by update, and held down. */
    int codesHit;
    int codesLatched;
    int codesDown;

    private Timer timer;
    private long lastFrame;
    private boolean hidden;

    private String[] textPage = new String[0];

    /** The current font: a bitmap font (one frame a character from ' ') or, when null, systemFont. */
    private FrameData[] font;
    private Font systemFont = Font.getDefaultFont();

    protected BaseCanvas(final MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    static int parseIntOr(final String s, final int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    public abstract void runFrame();

    public abstract void paintScreen(Graphics g);

    /**
     * The canvas's part of each event: hiding (1) stops the frame loop and showing (2) or resuming
     * (5) starts it again, not counting the time it stood still; exit (3) stops it for good.
     */
    public void onEvent(final int event) {
        switch (event) {
        case 1:
            hidden = timer != null;
            pauseTimer();
            break;
        case 3:
            pauseTimer();
            break;
        case 2:
        case 5:
            stopCanvas();
            if (hidden) {
                hidden = false;
                setTimer(0);
            }
            break;
        }
    }

    // ====================================================================
    // Frame loop
    // ====================================================================

    /** Stops the frame loop's timer. */
    final synchronized void pauseTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /** Starts the frame loop after delay ms: every 33 ms, runFrame and then a repaint. */
    final synchronized void setTimer(final int delay) {
        pauseTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                synchronized (BaseCanvas.this) {
                    runFrame();
                }
                repaint();
            }
        }, delay, 33);
    }

    /** Time in ms since the last frame; 0 for the first frame after stopCanvas. */
    final int getElapsed() {
        final long now = System.currentTimeMillis();
        final int elapsed = lastFrame == 0 ? 0 : (int) (now - lastFrame);
        lastFrame = now;
        return elapsed;
    }

    /** The time this frame spends freeing and building is not counted as elapsed game time. */
    final void stopCanvas() {
        lastFrame = 0;
    }

    /** Latches the keys pressed since the last step for KeyState.bind. */
    final synchronized void update() {
        codesLatched = codesHit;
        codesHit = 0;
    }

    public final synchronized void paint(final Graphics g) {
        paintScreen(g);
    }

    protected final synchronized void hideNotify() {
        onEvent(1);
    }

    protected final synchronized void showNotify() {
        onEvent(2);
    }

    protected final synchronized void sizeChanged(final int w, final int h) {
        onEvent(4);
    }

    // ====================================================================
    // Keys
    // ====================================================================

    protected final synchronized void keyPressed(final int keyCode) {
        final int code = codeOf(keyCode);
        codesHit |= 1 << code;
        codesDown |= 1 << code;
    }

    protected final synchronized void keyReleased(final int keyCode) {
        codesDown &= ~(1 << codeOf(keyCode));
    }

    /**
     * The codes MainScreen binds: game actions (1 up, 2 left, 5 right, 6 down, 8 fire), digits 16 to
     * 25, star 3, pound 10, soft keys 27 and 29, clear 4 and back 15. 0 for any other key.
     */
    private int codeOf(final int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0 + 16;
        }
        switch (keyCode) {
        case KEY_STAR: return 3;
        case KEY_POUND: return 10;
        case -6: return 27;
        case -7: return 29;
        case -8: return 4;
        case -11: return 15;
        }
        try {
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    // ====================================================================
    // Text pages and fonts
    // ====================================================================

    final void loadTextPage(final int page) {
        final String text;
        try {
            text = new String(loadBytes(page), "UTF-8");
        } catch (Exception e) {
            textPage = new String[0];
            return;
        }
        String[] strings = new String[0];
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            final String line = text.substring(start, end);
            final int eq = line.indexOf('=');
            final int id = eq > 0 ? parseIntOr(line.substring(0, eq), -1) : -1;
            if (id >= 0) {
                if (id >= strings.length) {
                    final String[] grown = new String[id + 1];
                    System.arraycopy(strings, 0, grown, 0, strings.length);
                    strings = grown;
                }
                strings[id] = line.substring(eq + 1);
            }
            start = end + 1;
        }
        textPage = strings;
    }

    /** String id of the loaded text page; "" where it has none. */
    final String getText(final int id) {
        return id >= 0 && id < textPage.length && textPage[id] != null ? textPage[id] : "";
    }

    final void setFont(final FrameData[] frames) {
        font = frames;
    }

    final void setFontStyle(final int style) {
        font = null;
        systemFont = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
    }

    final int getFontHeight() {
        return font != null ? font[0].height : systemFont.getHeight();
    }

    final int getStringWidth(final String s) {
        if (font == null) {
            return systemFont.stringWidth(s);
        }
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += glyph(s.charAt(i)).width;
        }
        return width;
    }

    /** Draws s with the current font at x, y placed by the MIDP anchor. */
    final void drawString(final Graphics g, final String s, int x, int y, final int anchor) {
        if (font == null) {
            g.setFont(systemFont);
            g.drawString(s, x, y, anchor);
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= getStringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= getStringWidth(s);
        }
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= getFontHeight();
        }
        for (int i = 0; i < s.length(); i++) {
            final FrameData f = glyph(s.charAt(i));
            f.draw(g, x, y, 0);
            x += f.width;
        }
    }

    /** Characters below ' ' use the first frame, those past the font's end the last. */
    private FrameData glyph(final char c) {
        return font[Math.max(0, Math.min(c - ' ', font.length - 1))];
    }

    // ====================================================================
    // Resources
    // ====================================================================

    final byte[] loadBytes(final int id) {
        try {
            final InputStream in = getClass().getResourceAsStream("/res/" + id);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    final FrameData[] loadFrames(final int page) {
        return FrameData.parse(loadBytes(page));
    }

    /** The frame set of a region: the cells of the page that the region data lists, in order. */
    final FrameData[] loadFramesFromData(final int page, final byte[] data) {
        final FrameData[] cells = loadFrames(page);
        final int[] indices = FrameData.numbers(data);
        final FrameData[] frames = new FrameData[indices.length];
        for (int i = 0; i < indices.length; i++) {
            frames[i] = cells[indices[i]];
        }
        return frames;
    }
}
