/*
 * Fetches a comic over HTTP on a thread of its own, then decodes, scrolls and draws it during the
 * frame loop. start or startLooping picks an id and calls fetch, which resets the view and starts
 * run. run reads the whole reply and passes its length, or -1, and its bytes to host.onComicData.
 * update builds the image from data once state is 4 and moves offset, and in looping mode asks for
 * the next id after SHOW_MS. draw shows the image, or a waiting or failure message, over
 * background.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The comic viewer. Fetches MainScreen.comicUrl + id over HTTP off the frame loop's thread and
 * hands the reply to MainScreen.onComicData, which sets state 4 (accepted) or 7 (failed). A comic
 * is its 7-byte header followed by a PNG image. Up/down scroll it; back returns to the title. The
 * id is the newest comic the tokens allow; the looping viewer goes through comics 0 to that one.
 */
final class ComicLoader implements Runnable {
    private static final int UP = 131202;
    private static final int DOWN = 270340;
    private static final int BACK = 25165824;
    private static final int SHOW_MS = 4000;

    int state;
    byte[] data;
    int offset;

    private final MainScreen host;
    private final ProfileStore profile;
    private final KeyState keys;
    private final Image background;
    private final boolean looping;
    private int id;
    private Image image;
    private int shown;

    ComicLoader(final MainScreen host, final ProfileStore profile, final KeyState keys, final Image background,
                final boolean looping) {
        this.host = host;
        this.profile = profile;
        this.keys = keys;
        this.background = background;
        this.looping = looping;
    }

    final void start() {
        id = profile.tokens[0];
        fetch();
    }

    final void startLooping() {
        id = 0;
        fetch();
    }

    private void fetch() {
        state = 1;
        image = null;
        shown = 0;
        new Thread(this).start();
    }

    public final void run() {
        int result = -1;
        byte[] body = null;
        HttpConnection c = null;
        try {
            // The id is appended in decimal to comicUrl.
            c = (HttpConnection) Connector.open(host.comicUrl + id);
            // Any reply other than 200 leaves result at -1 and body null.
            if (c.getResponseCode() == HttpConnection.HTTP_OK) {
                final InputStream in = c.openInputStream();
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                body = out.toByteArray();
                result = body.length;
            }
        } catch (Exception e) {
            result = -1;
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                // Already closed.
            }
        }
        // The frame loop's timer task runs runFrame while holding the canvas lock, so holding the
        // host here keeps the reply from landing in the middle of a frame.
        synchronized (host) {
            host.onComicData(result, body);
        }
    }

    final void update(final int delta) {
        if (keys.isPressed(BACK)) {
            host.requestState(1, 0);
            return;
        }
        // The PNG is decoded only on the first update after acceptance; a decode failure turns the
        // view into the failure message.
        if (state == 4 && image == null) {
            try {
                image = Image.createImage(data, 7, data.length - 7);
            } catch (Exception e) {
                state = 7;
            }
        }
        if (state != 4 || image == null) {
            return;
        }
        // Keys pressed since the last step are joined with keys held down, so a quick tap still
        // scrolls one 8-pixel step.
        final int held = keys.bits | keys.prevBits;
        if ((held & UP) != 0) {
            offset -= 8;
        }
        if ((held & DOWN) != 0) {
            offset += 8;
        }
        // Keeps offset between 0 and the image height minus 320: a 500-pixel image gives 0 to 180.
        // An image shorter than 320 makes the upper bound negative, and Math.max pins offset to 0.
        offset = Math.max(0, Math.min(offset, image.getHeight() - 320));
        // Time counts only while an image is shown. After the last id the count wraps to 0, so
        // with tokens[0] at 2 the ids run 0, 1, 2, 0.
        if (looping && (shown += delta) > SHOW_MS) {
            id = id < profile.tokens[0] ? id + 1 : 0;
            fetch();
        }
    }

    final void draw(final Graphics g, final int w, final int h) {
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (state == 4 && image != null) {
            g.drawImage(image, w / 2, -offset, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // Text 106 is shown on failure and 105 while the comic is still loading.
        final String text = HudRenderer.loadText(state == 7 ? 106 : 105, 9216);
        host.setFont(ResourceManager.getInstance().getFont(false).frames);
        final int lh = host.getFontHeight();
        Painter.drawBar(g, 20, h / 2 - lh, w - 40, lh * 2, 1);
        host.drawString(g, text, w / 2, h / 2 - lh / 2, Graphics.TOP | Graphics.HCENTER);
    }
}
