/*
 * Plays the game end to end on one shared headless screen: JUnit runs the steps in name order, a_
 * to m_ then z_, and each step starts where the one before left off. Steps act only through Game's
 * key presses and single frames, and they read MainScreen, stage and scene fields by reflection.
 * Stored settings, the cheats from h_ and the stopped comic server from l_ carry over into later
 * steps.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game played through, one part a step, as a user goes: each step starts where the one before
 * left the game. Keys are MIDP key codes as MicroEmulator sends them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest {
    /**
     * Negative codes are the emulator's special keys; digits, '*' and '#' go through Game.key as
     * their char codes.
     */
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, YES = -6, NO = -7, CLEAR = -8;

    /**
     * Set only in a_, so every later step needs the steps before it to have run.
     */
    static MainScreen screen;

    static SaveGame save() throws Exception {
        return (SaveGame) Game.get(screen, "saveGame");
    }

    static Layout stage() throws Exception {
        return (Layout) Game.get(screen, "stageView");
    }

    static Painter scene() throws Exception {
        return (Painter) Game.get(screen, "sceneView");
    }

    static int stageInt(final String name) throws Exception {
        return ((Integer) Game.get(stage(), name)).intValue();
    }

    static void digits(final String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            Game.key(digits.charAt(i));
        }
    }

    /** From the title menu: moves to item i (counted from the top) and selects it. */
    static void title(final int item) throws Exception {
        // The highlight is reset first, so the item index counts from the top whatever the
        // previous step left selected.
        Game.set(scene(), "selected", Integer.valueOf(0));
        for (int i = 0; i < item; i++) {
            Game.key(DOWN);
        }
        Game.key(FIRE);
    }

    @Test
    public void a_firstStartLoadsShowsTheSplashThenTheLanguagePage() throws Exception {
        screen = Game.start();
        // The game passes states -2 and -1 before 13, and the sprite frames exist by the time -1
        // is reached.
        Game.until(-2);
        Game.until(-1);
        assertNotNull(Game.get(screen, "spriteFrames"));
        Game.until(13);
        assertEquals(6, ((Integer) Game.get(screen, "menuPage")).intValue());
    }

    @Test
    public void b_languagePageWrapsAndStoresTheChoiceForTheNextStart() throws Exception {
        // From language 0, UP wraps to 4, the last one; three DOWNs then go 4, 0, 1, 2.
        Game.key(UP);
        assertEquals(4, OptionIndex.current);
        Game.key(DOWN);
        Game.key(DOWN);
        Game.key(DOWN);
        assertEquals(2, OptionIndex.current);
        Game.key(FIRE);
        Game.until(4);
        assertEquals(2, save().data[7]);
        // Clearing the static and building a new SaveGame reads slot 7 back, as the next start of
        // the game would.
        OptionIndex.current = 0;
        new SaveGame(screen);
        assertEquals(2, OptionIndex.current);
    }

    @Test
    public void c_soundPromptBackOpensTheExitPromptAndYesGoesToTheTitle() throws Exception {
        Game.key(CLEAR);
        assertEquals(1, ((Integer) Game.get(screen, "menuPage")).intValue());
        // NO on the exit prompt goes back to page 0, the sound prompt, where YES turns sound on
        // and leads on to state 1.
        Game.key(NO);
        assertEquals(0, ((Integer) Game.get(screen, "menuPage")).intValue());
        Game.key(YES);
        Game.until(1);
        assertTrue(save().isSoundEnabled());
        assertEquals(1, scene().getState());
        assertEquals(1, scene().getStatus());
        assertEquals("* VIBRATION  # SOUND", Game.get(screen, "subMessage"));
    }

    @Test
    public void d_starAndPoundToggleVibrationAndSoundWithAThrottle() throws Exception {
        // FIRE moves the title scene from state 1 to its menu, state 3, where '*' and '#' take
        // effect.
        Game.key(FIRE);
        assertEquals(3, scene().getState());
        Game.key('*');
        assertTrue(save().isVibrationEnabled());
        Game.key('*');
        assertTrue("a second press within 250 ms is ignored", save().isVibrationEnabled());
        Thread.sleep(300);
        Game.key('#');
        assertFalse(save().isSoundEnabled());
        assertEquals(1, CacheUtil.load(0, 8, false, "save")[1]);
        Thread.sleep(300);
        Game.key('#');
        assertTrue(save().isSoundEnabled());
        assertEquals("clip 15 plays", Integer.valueOf(15), Game.get(SoundManager.class, "currentClip"));
    }

    @Test
    public void e_titleMenuAboutShowsTheVersionAndExitAsks() throws Exception {
        OptionIndex.current = 0;
        // Six items with comics on; a Painter built while comicEnabled is false lists four, and
        // the static flag is set back at once because later steps open the comic viewer.
        assertEquals(6, ((int[]) Game.get(scene(), "itemIds")).length);
        BaseCanvas.comicEnabled = false;
        final Painter withoutComics = Painter.create(false, screen, null, null, null, null);
        BaseCanvas.comicEnabled = true;
        assertArrayEquals(new int[] { 90, 93, 94, 95 }, (int[]) Game.get(withoutComics, "itemIds"));
        title(4);
        assertEquals(4, scene().getState());
        final String[] lines = (String[]) Game.get(scene(), "lines");
        assertTrue(lines[lines.length - 2].equals("Version: 1.0.0"));
        assertTrue(lines[lines.length - 1].equals("Build: 1.0.0"));
        Game.key(NO);
        assertEquals(3, scene().getState());
        // Item 5 asks before leaving, in state 8 with prompt page 2, and NO returns to the title
        // in state 1.
        title(5);
        assertEquals(8, Game.state());
        assertEquals(2, ((Integer) Game.get(screen, "menuPage")).intValue());
        screen.sizeChanged(240, 320);
        assertEquals(14, ((Integer) Game.get(Game.get(screen, "menuSceneView"), "lineHeight")).intValue());
        Game.key(NO);
        assertEquals(1, Game.state());
    }

    @Test
    public void f_playRunsTheStageAndMovesThePlayer() throws Exception {
        title(0);
        assertEquals(2, Game.state());
        assertEquals(5, stage().getState());
        assertTrue("the pause label is composed", HudRenderer.getLabelWidth() > 4);
        final Actor player = (Actor) Game.get(stage(), "player");
        // RIGHT is held across two frames before release, so the player moves while frames run
        // with the key down.
        final int x = player.posX;
        screen.keyPressed(RIGHT);
        Game.frame();
        Game.frame();
        screen.keyReleased(RIGHT);
        assertTrue(player.posX > x);
    }

    @Test
    public void g_pauseKeyAndAnInterruptionOpenThePauseScene() throws Exception {
        Game.key(NO);
        assertEquals(3, Game.state());
        Game.key(FIRE);
        assertEquals(2, Game.state());
        Actor[] items;
        // Frames run until the stage has spawned its first item, whose fall then measures the
        // pause.
        while ((items = (Actor[]) Game.get(stage(), "items"))[0] == null) {
            Game.frame();
        }
        final Actor item = items[0];
        final int y = item.posY;
        ((PopeyeMIDlet) screen.midlet).pauseApp();
        Thread.sleep(700);
        ((PopeyeMIDlet) screen.midlet).startApp();
        Game.frame();
        assertTrue("the time away is not played", item.posY - y <= 2 * item.vy);
        screen.hideNotify();
        screen.showNotify();
        assertEquals(3, Game.state());
    }

    @Test
    public void h_cheatsOnThePausedStage() throws Exception {
        // Each code is typed as digits on the paused stage: 291 adds 10 lives, 3789 sets toCatch
        // one above caught, 0611 adds 50 tokens, and 94122 toggles bit 4 of cheatFlags.
        final int lives = stageInt("lives");
        digits("291");
        assertEquals(lives + 10, stageInt("lives"));
        assertEquals("ADD 10 LIVES", Game.get(screen, "message"));
        digits("3789");
        assertEquals(stageInt("caught") + 1, stageInt("toCatch"));
        final int tokens = ((ProfileStore) Game.get(screen, "profileStore")).tokens[0];
        digits("0611");
        assertEquals(tokens + 50, ((ProfileStore) Game.get(screen, "profileStore")).tokens[0]);
        digits("94122");
        assertEquals(4, screen.cheatFlags & 4);
        assertEquals("ON", Game.get(screen, "subMessage"));
        digits("94122");
        assertEquals(0, screen.cheatFlags & 4);
        Game.set(scene(), "selected", Integer.valueOf(0));
        Game.key(FIRE);
        assertEquals(2, Game.state());
    }

    /** Runs stage steps with the player kept under the items until the state is reached. */
    static void play(final int state) throws Exception {
        // Each frame the player is moved to the x of the last non-empty item slot, so it stands
        // under that item; after 15 s the assert fails.
        final Actor player = (Actor) Game.get(stage(), "player");
        final long end = System.currentTimeMillis() + 15000;
        while (Game.state() != state) {
            assertTrue("state " + Game.state(), System.currentTimeMillis() < end);
            final Actor[] items = (Actor[]) Game.get(stage(), "items");
            for (int i = 0; items != null && i < items.length; i++) {
                if (items[i] != null) {
                    player.posX = items[i].posX;
                }
            }
            Game.frame();
        }
    }

    @Test
    public void i_catchingTheRoundsItemsClearsItThenTheNextRoundStarts() throws Exception {
        // h_ left toCatch one above caught, so a single catch in play(9) clears the round, storing
        // round + 1 in slot 6 and adding one token.
        final int tokens = ((ProfileStore) Game.get(screen, "profileStore")).tokens[0];
        final int round = stageInt("round");
        play(9);
        assertEquals(round + 1, save().data[6]);
        assertEquals(tokens + 1, ((ProfileStore) Game.get(screen, "profileStore")).tokens[0]);
        assertEquals(round + 1, stage().sceneInfo[0]);
        Game.key(FIRE);
        assertEquals(2, Game.state());
        assertEquals(5, stage().getState());
        assertEquals(0, stageInt("caught"));
    }

    /** Runs stage steps until one item falls past the player, kept away from it; others are taken away. */
    static void missOne() throws Exception {
        final Actor player = (Actor) Game.get(stage(), "player");
        final Actor[] items = (Actor[]) Game.get(stage(), "items");
        final long end = System.currentTimeMillis() + 15000;
        while (items[0] == null) {
            assertTrue(System.currentTimeMillis() < end);
            Game.frame();
        }
        final Actor item = items[0];
        while (items[0] == item) {
            assertTrue(System.currentTimeMillis() < end);
            // Slots 1 and 2 are emptied each frame so no other item can be caught; the loop ends
            // once slot 0 holds a different item or none.
            items[1] = null;
            items[2] = null;
            // 100 << 8 is 25600, pixel 100; an item at pixel 150 puts the player at 0, and one at
            // pixel 40 puts it at 200.
            player.posX = item.posX > 100 << 8 ? 0 : 200 << 8;
            Game.frame();
        }
    }

    @Test
    public void j_missesCostLivesUnlessInvincibleOrInfiniteAndTheLastLeadsToTheTitle() throws Exception {
        // With 2 lives, the misses made under cheatFlags 2 and 4 cost nothing; the first miss with
        // no cheat leaves 1 life, and the next ends the game.
        Game.set(stage(), "lives", Integer.valueOf(2));
        screen.cheatFlags = 2;
        missOne();
        screen.cheatFlags = 4;
        missOne();
        assertEquals(2, stageInt("lives"));
        screen.cheatFlags = 0;
        missOne();
        assertEquals(1, stageInt("lives"));
        missOne();
        Game.frame();
        assertEquals(9, Game.state());
        // The last life lost leaves stage state 7 with sceneInfo[1] at 0; FIRE then returns to the
        // title, and the game is not marked complete.
        assertEquals(7, stage().getState());
        assertEquals(0, stage().sceneInfo[1]);
        Game.key(FIRE);
        assertEquals(1, Game.state());
        assertFalse(save().isComplete());
    }

    @Test
    public void k_quitFromThePauseSceneAsksFirst() throws Exception {
        // As in d_, FIRE moves the title scene on to its menu before Play is chosen.
        Game.key(FIRE);
        title(0);
        Game.key(NO);
        // DOWN picks the second pause item, whose prompt is page 3; it stays selected, so the
        // later FIRE opens the same prompt again.
        Game.key(DOWN);
        Game.key(FIRE);
        assertEquals(8, Game.state());
        assertEquals(3, ((Integer) Game.get(screen, "menuPage")).intValue());
        Game.key(NO);
        assertEquals(3, Game.state());
        Game.key(FIRE);
        assertEquals(8, Game.state());
        Game.key(YES);
        assertEquals(1, Game.state());
        assertEquals(0, stageInt("lives"));
    }

    /** Runs frames until the comic viewer has an answer. */
    static ComicLoader comic() throws Exception {
        final ComicLoader loader = (ComicLoader) Game.get(screen, "comicLoader");
        final long end = System.currentTimeMillis() + 5000;
        // Loops while loading, in state 1, or while state 4 still has no image; after 5 s it
        // returns anyway and the caller's asserts decide.
        while ((loader.state == 1 || loader.state == 4 && Game.get(loader, "image") == null)
               && System.currentTimeMillis() < end) {
            Game.frame();
        }
        return loader;
    }

    @Test
    public void l_comicViewerShowsScrollsAndFailsWithoutTheServer() throws Exception {
        // The server runs only inside try; once it is stopped, the viewer fails into state 7,
        // which the final part checks.
        final HttpServer server = ComicServer.start(8765);
        try {
            title(1);
            assertEquals(6, Game.state());
            ComicLoader loader = comic();
            assertEquals(4, loader.state);
            screen.keyPressed(DOWN);
            Game.frame();
            screen.keyReleased(DOWN);
            assertTrue(loader.offset > 0);
            Game.key(NO);
            assertEquals(1, Game.state());
            assertNull(Game.get(screen, "comicLoader"));

            title(2);
            loader = comic();
            assertEquals(0, ((Integer) Game.get(loader, "id")).intValue());
            // Forcing shown to 4000 makes the next frame move the item-2 viewer from comic 0 to
            // comic 1.
            Game.set(loader, "shown", Integer.valueOf(4000));
            Game.frame();
            assertEquals(1, ((Integer) Game.get(loader, "id")).intValue());
            Game.key(NO);
        } finally {
            server.stop(0);
        }
        title(1);
        assertEquals(7, comic().state);
        Game.key(NO);
        assertEquals(1, Game.state());
    }

    @Test
    public void m_comicHeaderCheck() throws Exception {
        title(1);
        final ComicLoader loader = comic();
        final byte[] good = ComicServer.comic(3);
        // Bytes are fed straight to onComicData, as the network would deliver them; good data sets
        // state 4.
        screen.onComicData(good.length, good);
        assertEquals(4, loader.state);
        final byte[] bad = (byte[]) good.clone();
        // One changed header byte is enough for the check to fail into state 7 and drop the data.
        bad[3] = 'P';
        screen.onComicData(bad.length, bad);
        assertEquals(7, loader.state);
        assertNull(loader.data);
        screen.onComicData(good.length, good);
        screen.onComicData(-1, null);
        assertEquals(7, loader.state);
        Game.key(NO);
    }

    @Test
    public void z_moreGamesOpensTheUrlAndExits() throws Exception {
        // Named z_ so it runs last: item 3 asks on page 4, and YES moves to state 5.
        title(3);
        assertEquals(4, ((Integer) Game.get(screen, "menuPage")).intValue());
        Game.key(YES);
        assertEquals(5, Game.state());
    }
}
