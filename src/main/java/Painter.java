import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The scenes MainScreen draws: the title (a menu with the about text), the pause scene over the
 * stage, the intermission between rounds and the menu text view of the prompt pages. Menu items
 * move with up/down and act on select; the chosen one is marked "=>  <=".
 */
final class Painter {
    private static final int UP = 131202;
    private static final int DOWN = 270340;
    private static final int SELECT = 6292480;
    private static final int BACK = 25165824;
    private static final int TITLE = 0;
    private static final int PAUSE = 1;
    private static final int INTERMISSION = 2;
    private static final int TEXT = 3;
    private static final int[] BAR_COLORS = { 0xFFFFFF, 0x1040A0 };

    private static MainScreen host;

    private final int kind;
    private KeyState keys;
    private Layout stage;
    private int[] info;
    /** Title: 1 press a key, 3 menu, 4 about. */
    private int state;
    private int width = 240;
    /** Text ids of the menu items, and what each does: a state to ask for, -page to open, 0 about. */
    private int[] itemIds = new int[0];
    private int[] actions = new int[0];
    private int selected;
    private String[] lines = new String[0];
    private int lineHeight;

    private Painter(final int kind, final KeyState keys, final Layout stage) {
        this.kind = kind;
        this.keys = keys;
        this.stage = stage;
    }

    /** The title scene; full starts at "press a key", else at the menu. Title music plays. */
    static Painter create(final boolean full, final MainScreen host, final KeyState keys, final SaveGame save,
                          final ProfileStore profile, final Layout stage) {
        final Painter p = new Painter(TITLE, keys, stage);
        p.state = full ? 1 : 3;
        p.add(90, 2);
        if (BaseCanvas.comicEnabled) {
            p.add(91, 6);
            p.add(92, 7);
        }
        if (host.moreGamesUrl != null) {
            p.add(93, -4);
        }
        p.add(94, 0);
        p.add(95, -2);
        SoundManager.playClip(0);
        return p;
    }

    /** The pause scene: resume, or quit (asks first on page 3). */
    static Painter create(final MainScreen host, final KeyState keys, final SaveGame save, final ProfileStore profile,
                          final Layout stage) {
        final Painter p = new Painter(PAUSE, keys, stage);
        p.add(97, 2);
        p.add(98, -3);
        return p;
    }

    /** The intermission: round, lives and tokens; continue plays the next round, or (arg 1) goes to the title. */
    static Painter create(final MainScreen host, final KeyState keys, final SaveGame save, final int[] info,
                          final Layout stage, final ProfileStore profile, final int arg) {
        final Painter p = new Painter(INTERMISSION, keys, stage);
        p.info = info;
        p.add(104, arg == 0 ? 2 : 1);
        return p;
    }

    /** The menu text view: the lines set by setItems, centred. */
    static Painter create(final MainScreen host, final int unused) {
        return new Painter(TEXT, null, null);
    }

    static void prepare(final MainScreen mainScreen) {
        host = mainScreen;
    }

    /** A filled bar: type 0 white, 1 blue. */
    static void drawBar(final Graphics g, final int x, final int y, final int w, final int h, final int type) {
        g.setColor(BAR_COLORS[type]);
        g.fillRect(x, y, w, h);
    }

    private void add(final int textId, final int action) {
        final int n = itemIds.length;
        final int[] ids = new int[n + 1];
        final int[] acts = new int[n + 1];
        System.arraycopy(itemIds, 0, ids, 0, n);
        System.arraycopy(actions, 0, acts, 0, n);
        ids[n] = textId;
        acts[n] = action;
        itemIds = ids;
        actions = acts;
    }

    final int getState() {
        return state;
    }

    /** 1 while the title waits for a key: then the sound and vibration keys only go on. */
    final int getStatus() {
        return state == 1 ? 1 : 0;
    }

    final void update(final int delta) {
        if (kind == TEXT) {
            return;
        }
        if (state == 1) {
            if (keys.anyPressed()) {
                state = 3;
            }
            return;
        }
        if (state == 4) {
            if (keys.isPressed(SELECT | BACK)) {
                state = 3;
            }
            return;
        }
        if (keys.isPressed(UP) && --selected < 0) {
            selected = itemIds.length - 1;
        }
        if (keys.isPressed(DOWN) && ++selected >= itemIds.length) {
            selected = 0;
        }
        if (keys.isPressed(SELECT)) {
            final int action = actions[selected];
            if (action == 0) {
                state = 4;
                lines = CacheUtil.wrap(host, HudRenderer.loadText(40, 9216), font(true), width - 20);
            } else if (action < 0) {
                host.setPendingMenuPage(-action);
            } else {
                if (kind == INTERMISSION && action == 2) {
                    stage.start();
                }
                host.requestState(action, 0);
            }
        }
    }

    final void draw(final Graphics g, final int w, final int h) {
        if (kind == TEXT) {
            host.setFont(font(false));
            drawLines(g, lines, (h - lines.length * lineHeight) / 2, w);
            return;
        }
        host.setFont(font(true));
        final int lh = host.getFontHeight() + 6;
        if (kind == TITLE) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            drawBar(g, 20, 30, w - 40, 70, 1);
        } else {
            drawBar(g, 30, h / 2 - 60, w - 60, 120, 1);
        }
        if (state == 1) {
            drawLines(g, new String[] { text(96) }, h / 2, w);
        } else if (state == 4) {
            drawLines(g, lines, 110, w);
        } else {
            String[] shown = new String[0];
            if (kind == INTERMISSION) {
                shown = new String[] { text(actions[0] == 2 ? 99 : 100),
                    text(101) + " " + info[0], text(102) + " " + info[1], text(103) + " " + info[2], "" };
            }
            final String[] all = new String[shown.length + itemIds.length];
            System.arraycopy(shown, 0, all, 0, shown.length);
            for (int i = 0; i < itemIds.length; i++) {
                all[shown.length + i] = i == selected ? "=>  " + text(itemIds[i]) + "  <=" : text(itemIds[i]);
            }
            drawLines(g, all, kind == TITLE ? 120 : (h - all.length * lh) / 2, w);
        }
    }

    private void drawLines(final Graphics g, final String[] shown, final int top, final int w) {
        final int lh = kind == TEXT ? lineHeight : host.getFontHeight() + 6;
        for (int i = 0; i < shown.length; i++) {
            host.drawString(g, shown[i], w / 2, top + i * lh, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static String text(final int id) {
        return HudRenderer.loadText(id, 9216);
    }

    private static FrameData[] font(final boolean large) {
        return ResourceManager.getInstance().getFont(large).frames;
    }

    final void resize(final int w) {
        width = w;
    }

    /** Measures the lines again with the host's current font. */
    final void refresh() {
        lineHeight = host.getFontHeight() + 4;
    }

    final void setItems(final String[] items) {
        lines = items;
        host.setFont(font(false));
        refresh();
    }

    /** The scene drawn into an image, the comic viewer's background. */
    final Image getImage() {
        final Image image = Image.createImage(width, 320);
        draw(image.getGraphics(), width, 320);
        return image;
    }
}
