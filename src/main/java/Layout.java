import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * The stage. A round: the player's Actor moves left and right at the bottom and catches the item
 * Actors that fall; a missed item costs a life. Catching the round's items clears it (a token, the
 * next round stored) and asks for the intermission (state 9, argument 0); losing the last life, or
 * clearing the last round, asks for it with argument 1, which leads to the title.
 */
final class Layout implements ScreenLayout {
    static final int ROUNDS = 50;
    private static final int LEFT = 524288 | 512;
    private static final int RIGHT = 1048576 | 2048;
    private static final int PAUSE = 25165824;

    /** Round, lives and tokens, for the intermission. */
    int[] sceneInfo = new int[3];

    private final SaveGame save;
    private final ProfileStore profile;
    private final Random random = new Random();
    private MainScreen listener;
    private KeyState keys;
    private int width;
    private int height;
    private int state;
    private int round;
    private int lives;
    private int caught;
    private int toCatch;
    private int spawnTimer;
    private Actor player;
    private Actor[] items;

    Layout(final SaveGame save, final ProfileStore profile) {
        this.save = save;
        this.profile = profile;
    }

    final void setListener(final MainScreen listener) {
        this.listener = listener;
    }

    final void resize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    final void setKeys(final KeyState keys) {
        this.keys = keys;
    }

    public final int getOffsetY() {
        return 0;
    }

    /** 5 while a round runs. */
    final int getState() {
        return state;
    }

    /** Starts a round: the next one, or the stored round of a new game when no lives are left. */
    final void start() {
        if (lives <= 0) {
            lives = 3;
            round = Math.max(1, save.data[6]);
        }
        caught = 0;
        toCatch = 4 + round;
        spawnTimer = 0;
        player = actor(1, 32, 12);
        player.posX = (width - 32) / 2 << 8;
        player.posY = height - 40 << 8;
        items = new Actor[3];
        state = 5;
        HudRenderer.setSecondaryIndex(51);
    }

    final void update(final int delta) {
        if (state != 5) {
            return;
        }
        if (keys.isPressed(PAUSE)) {
            listener.requestState(3, 0);
            return;
        }
        final int held = keys.bits | keys.prevBits;
        player.vx = ((held & RIGHT) != 0 ? 5 << 8 : 0) - ((held & LEFT) != 0 ? 5 << 8 : 0);
        player.posX = Math.max(0, Math.min(width - player.width << 8, player.posX + player.vx));
        int falling = 0;
        for (int i = 0; i < items.length; i++) {
            final Actor item = items[i];
            if (item == null) {
                continue;
            }
            item.posY += item.vy;
            if (item.hitsActor(player)) {
                items[i] = null;
                caught++;
                SoundManager.playClip(1);
            } else if (!item.intersectsRect(false, 0, 0, width, height)) {
                items[i] = null;
                SoundManager.playClip(2);
                // Invincible (2) and Infinite Lives (4) keep the life.
                if ((listener.cheatFlags & 6) == 0) {
                    lives--;
                }
            } else {
                falling++;
            }
        }
        if (lives <= 0) {
            end(7, 1);
        } else if (caught >= toCatch) {
            profile.addTokens(1);
            int arg = 0;
            if (++round > ROUNDS) {
                save.data[3] = 1;
                round = 1;
                arg = 1;
            }
            save.setRound(round);
            end(6, arg);
        } else if ((spawnTimer -= delta) <= 0 && caught + falling < toCatch) {
            spawn();
        }
    }

    private void spawn() {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                final Actor item = actor(2, 12, 12);
                item.posX = random.nextInt(width - 12) << 8;
                item.posY = 24 << 8;
                item.vy = 384 + round * 32;
                items[i] = item;
                spawnTimer = Math.max(300, 1000 - round * 20);
                return;
            }
        }
    }

    private static Actor actor(final int frameSet, final int w, final int h) {
        final Actor a = new Actor(frameSet);
        a.width = w;
        a.height = h;
        a.hitBottom = h;
        a.hitRight = w;
        return a;
    }

    /** Ends the round in the given state and asks for the intermission. */
    private void end(final int state, final int arg) {
        this.state = state;
        sceneInfo[0] = round;
        sceneInfo[1] = lives;
        sceneInfo[2] = profile.tokens[0];
        if (arg == 1) {
            lives = 0;
        }
        listener.requestState(9, arg);
    }

    final void draw(final Graphics g) {
        g.setColor(0x2050A0);
        g.fillRect(0, 0, width, height);
        g.setColor(0x206020);
        g.fillRect(0, height - 28, width, 28);
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i] != null) {
                items[i].draw(g);
            }
        }
        if (player != null) {
            player.draw(g);
        }
        listener.setFont(ResourceManager.getInstance().getFrameSet(10).frames);
        listener.drawString(g, round + "  " + lives + "  " + caught + "/" + toCatch, 4, 4, Graphics.TOP | Graphics.LEFT);
    }

    /** After an interruption the next item waits its full delay. */
    final void reset() {
        spawnTimer = Math.max(spawnTimer, 1000);
    }

    /** Frees the actors; start builds them again. */
    final void release() {
        player = null;
        items = null;
        state = 0;
    }

    /** Gives up the game: the next start begins a new one. */
    final void advance() {
        lives = 0;
    }

    /** 0: one item left to catch; 1: ten more lives. */
    final void setMode(final int mode) {
        if (mode == 0) {
            toCatch = caught + 1;
        } else if (mode == 1) {
            lives += 10;
        }
    }

    /** The loading panel: text above a bar that fills by step of steps. */
    static void drawPanel(final Graphics g, final BaseCanvas canvas, final String text, final int top, final int width,
                          final int height, final int step, final int steps, final boolean clear) {
        if (clear) {
            g.setColor(0);
            g.fillRect(0, top, width, height);
        }
        final int y = top + (height >> 1);
        g.setColor(0xFFFFFF);
        canvas.setFontStyle(0);
        canvas.drawString(g, text, width >> 1, y, Graphics.BASELINE | Graphics.HCENTER);
        Painter.drawBar(g, 20, y + 8, (width - 40) * step / steps, 8, 0);
        g.setColor(0xFFFFFF);
        g.drawRect(20, y + 8, width - 40, 8);
    }
}
