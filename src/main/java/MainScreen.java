import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Runs the whole application as one integer state machine on a fixed 240x320 canvas. On each tick,
 * runFrame advances the clock and calls updateFrame. updateFrame reads input for the current
 * state, queues at most one transition through requestState, and then commits it with applyState.
 * paintScreen draws whatever belongs to the state that was committed. The states used here are -3,
 * -2, 14, -1, 1 to 9 and 13. State 5 is the shutdown state.
 */
public final class MainScreen extends BaseCanvas
{
    // Key sequences that unlock the debug cheats, one row per cheat
    private static final int[][] CHEATS;
    /**
     * Logical screen size in pixels. The constructor and events 0 and 4 always set it back to
     * 240x320, and the half values are kept equal to size >> 1.
     */
    private int screenWidth;
    private int halfWidth;
    private int screenHeight;
    private int halfHeight;
    /**
     * Frames for the splash image drawn in state -1. They are loaded in loading step 0 and dropped
     * once the splash has shown for 2000 ms.
     */
    private FrameData[] spriteFrames;
    /**
     * Step counter with two uses. In state -3 it counts frames before loading starts. In states -2
     * and 14 it is the index of the next loadNextStep step, and paintScreen also shows it as
     * progress out of 6.
     */
    private int stepIndex;
    /**
     * Milliseconds handed to the update calls for the current step. This is the raw elapsed time,
     * except in fixed-step mode, where it is 33 or a value adjusted by the accumulator.
     */
    private int frameDelta;
    /**
     * Application clock in milliseconds, built by adding up getElapsed() in runFrame. Every
     * timeout in this class (splash, soft-key throttle, cheat window) compares against it.
     */
    private static int timeMs;
    /**
     * Leftover milliseconds carried between frames in fixed-step mode, so that time shorter than
     * one 33 ms step is not lost.
     */
    private int accumulator;
    /**
     * Value of timeMs when the current splash phase started. Events 1 and 2 reset it while in
     * state -1, which restarts the 2000 ms splash wait.
     */
    private int stateStartTime;
    private KeyState keys;
    /**
     * Current state. The constructor starts it at -3. It changes only in applyState, except for
     * event 3, which sets 5 directly.
     */
    private int state;
    /**
     * Pending transition recorded by requestState. A later request in the same frame overwrites an
     * earlier one, because only one target and argument are stored.
     */
    private boolean statePending;
    private int nextState;
    private int nextStateArg;
    /**
     * timeMs of the last soft-key toggle that was accepted. -1 means none yet, and any value <= 0
     * lets the next tap through at once.
     */
    private int lastTapTime;
    /**
     * Sub-page of the menu states 4, 8 and 13. It chooses both the key handling in updateFrame and
     * the background in paintScreen.
     */
    private int menuPage;
    private SaveGame saveGame;
    private ProfileStore profileStore;
    private Layout stageView;
    private Painter sceneView;
    private Painter menuSceneView;
    /**
     * Menu page to open on the next updateFrame, or -1 for none. Setting it from outside or from a
     * handler defers building the menu until the end-of-frame pass.
     */
    private int pendingMenuPage;
    private String message;
    private String subMessage;
    /**
     * Milliseconds left to show message. It is decreased by frameDelta in the states that call
     * decayMessageTimer, and drawMessage draws nothing once it is <= 0.
     */
    private int messageTimer;
    /**
     * Read from the JAD property in the constructor. While false, checkCheat returns before
     * looking at any keys.
     */
    private static boolean cheatsEnabled;
    /**
     * timeMs of the last matched key in the cheat sequence in progress. If more than 1000 ms
     * passes without a match, the sequence is dropped.
     */
    private static int cheatStartTime;
    /**
     * Number of keys of the selected CHEATS row matched so far. 0 means no sequence is in
     * progress.
     */
    private static byte cheatStep;
    /**
     * Row of CHEATS being matched. resetCheat sets it to -1, and it is only read while cheatStep >
     * 0.
     */
    private static byte cheatIndex;
    /**
     * Bit set of cheats, one bit per CHEATS row: 1, 2, 4 and so on up to 256. Each completed
     * sequence flips its bit with XOR.
     */
    int cheatFlags;
    String comicUrl;
    String appVersion;
    String internalVersion;
    String moreGamesUrl;
    private ComicLoader comicLoader;
    String[] loadingTexts;
    
    /**
     * Sets the default layout and cache tables, then reads the application properties. These
     * decide the cheats, the comic download base, the version strings and the extra-games link.
     * The object starts in state -3, so that the loading sequence runs on the first frames.
     */
    public MainScreen(final MIDlet midlet) {
        super(midlet);
        this.screenWidth = 240;
        this.halfWidth = 120;
        this.screenHeight = 320;
        this.halfHeight = 160;
        this.lastTapTime = -1;
        this.pendingMenuPage = -1;
        this.comicUrl = "";
        // One loading text per option index, 0 to 4. paintScreen picks the entry by
        // OptionIndex.current, so that value must stay in this range.
        this.loadingTexts = new String[] { "Please wait...", "Un instant...", "Bitte warten ...", "Attendi", "Espere..." };
        // Sizes the cache to 31 slots, with three parallel arrays of that length, before clear()
        // runs on them.
        CacheUtil.size = 31;
        CacheUtil.slotKeys = new int[31];
        CacheUtil.slotValues = new Object[31];
        CacheUtil.slotUsed = new boolean[31];
        CacheUtil.clear();
        CacheUtil.table = new int[40];
        // Cheats are enabled only when the property exists and parseIntOr, with fallback 0,
        // returns more than 0. A missing property or a value of 0 leaves them off.
        final String cheatsProperty = super.midlet.getAppProperty("PP-Cheats-Enabled");
        if (cheatsProperty != null) {
            if (BaseCanvas.parseIntOr(cheatsProperty, 0) > 0) {
                MainScreen.cheatsEnabled = true;
            }
            else {
                MainScreen.cheatsEnabled = false;
            }
        }
        else {
            MainScreen.cheatsEnabled = false;
        }
        final String comicProperty = super.midlet.getAppProperty("Comic-URL");
        // The presence of the property alone turns the comic feature on, and its value becomes the
        // start of the comic request string.
        if (comicProperty != null) {
            BaseCanvas.comicEnabled = true;
            this.comicUrl = comicProperty;
        }
        else {
            BaseCanvas.comicEnabled = false;
        }
        // The fixed query suffix is appended whether or not the property was found. A comic id is
        // expected to be added to the end of this string later.
        this.comicUrl = this.comicUrl + "fn=getcomic&type=png&size=large&id=";
        final String versionProperty = super.midlet.getAppProperty("MIDlet-Version");
        if (versionProperty != null) {
            final String s = "Version:";
            // A leading "Version:" prefix is stripped, so that only the text after it remains. A
            // value without the prefix is kept as it is.
            this.appVersion = versionProperty.startsWith(s) ? versionProperty.substring(s.length()) : versionProperty;
        }
        // Only the presence of this property is checked. When it exists, internalVersion copies
        // appVersion, which is still null if MIDlet-Version was missing.
        if (super.midlet.getAppProperty("Internal-Version") != null) {
            this.internalVersion = this.appVersion;
        }
        else {
            this.internalVersion = null;
        }
        final String moreGamesProperty = super.midlet.getAppProperty("More-Namco-Games-URL");
        if (moreGamesProperty != null) {
            this.moreGamesUrl = moreGamesProperty;
        }
        this.keys = new KeyState(this);
        this.state = -3;
        this.stepIndex = 0;
        SoundManager.init(midlet);
    }
    
    /**
     * Handles numbered canvas events by state, and always forwards the event to the superclass
     * afterwards. Event 0 builds the persistent objects. Events 1 and 2 restart the splash timer
     * and clear input. Event 5 reapplies the sound setting. Event 4 re-lays out the views. Event 3
     * forces shutdown.
     */
    public final void onEvent(final int event) {
        if (event == 0) {
            this.screenHeight = 320;
            this.screenWidth = 240;
            this.halfWidth = this.screenWidth >> 1;
            this.halfHeight = this.screenHeight >> 1;
            // Event 0 replaces the key state and creates the save and profile stores. It has to
            // come before loading, because loading step 0 reads saveGame.
            this.keys = new KeyState(this);
            this.saveGame = new SaveGame(this);
            this.profileStore = new ProfileStore(this);
            this.pauseTimer();
            this.setTimer(1000);
        }
        else if (event == 1) {
            if (this.state == -1) {
                this.stateStartTime = MainScreen.timeMs;
            }
            // Negative states are the loading and splash phases, and stageView may not exist yet
            // there. Only states >= 0 touch it and the keys.
            if (this.state >= 0) {
                this.stageView.reset();
                this.keys.clear();
            }
        }
        else if (event == 2) {
            if (this.state == -1) {
                this.stateStartTime = MainScreen.timeMs;
            }
            if (this.state >= 0) {
                this.keys.clear();
                switch (this.state) {
                    // Event 2 in state 2 moves to state 3 at once. It calls applyState itself
                    // instead of waiting for the end of the next updateFrame.
                    case 2: {
                        this.requestState(3, 0);
                        this.applyState();
                        break;
                    }
                }
            }
        }
        else if (event == 5) {
            if (this.state >= 0) {
                // While loading has not yet filled saveGame.data, sound stays off instead of
                // reading a flag that does not exist.
                if (this.saveGame.data != null) {
                    SoundManager.setSoundEnabled(this.saveGame.isSoundEnabled());
                }
                else {
                    SoundManager.setSoundEnabled(false);
                }
                switch (this.state) {
                    case 1: {
                        // Clip 0 is restarted only in sub-states 1 and 3 of the scene (state 1),
                        // and in menu pages 2, 4 and 5 (state 8).
                        switch (this.sceneView.getState()) {
                            case 1:
                            case 3: {
                                SoundManager.playClip(0);
                                break;
                            }
                        }
                        break;
                    }
                    case 8: {
                        switch (this.menuPage) {
                            case 2:
                            case 4:
                            case 5: {
                                SoundManager.playClip(0);
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
        else if (event == 4) {
            // The size is fixed again instead of being read from the device. Each view that
            // already exists is resized to 240x320.
            this.screenHeight = 320;
            this.screenWidth = 240;
            this.halfWidth = this.screenWidth >> 1;
            this.halfHeight = this.screenHeight >> 1;
            if (this.stageView != null) {
                this.stageView.resize(this.screenWidth, this.screenHeight);
            }
            if (this.sceneView != null) {
                this.sceneView.resize(this.screenWidth);
            }
            if (this.menuSceneView != null) {
                this.menuSceneView.resize(this.screenWidth);
            }
            switch (this.state) {
                case 4:
                case 8:
                case 13: {
                    // In the menu states, the menu view is rebuilt after font metrics are fetched,
                    // so its text layout matches the current font.
                    final ResourceManager instance = ResourceManager.getInstance();
                    instance.getFontHeight(instance.getFont(false));
                    this.menuSceneView.refresh();
                    break;
                }
            }
        }
        else if (event == 3) {
            // Sets shutdown without going through requestState or applyState. updateFrame then
            // skips the key rebinding, and applyState's cleanup for state 5 does not run.
            this.state = 5;
            SoundManager.closeAll();
        }
        super.onEvent(event);
    }
    
    /**
     * Replaces sceneView with a new Painter built around the current stage. It first releases the
     * stage and stops sound and HUD output left over from the previous scene.
     */
    private void createScene(final boolean full) {
        if (this.stageView != null) {
            this.stageView.release();
        }
        SoundManager.stopAll();
        HudRenderer.reset();
        this.sceneView = Painter.create(full, this, this.keys, this.saveGame, this.profileStore, this.stageView);
    }
    
    /**
     * Only records the target. Nothing changes until applyState runs, which normally happens at
     * the end of updateFrame.
     */
    public final void requestState(final int nextState, final int nextStateArg) {
        this.statePending = true;
        this.nextState = nextState;
        this.nextStateArg = nextStateArg;
    }
    
    /**
     * Commits a transition queued by requestState. It runs in three passes. The first does setup
     * that depends on both the new and the old state. Then HudRenderer is told the new state. The
     * second pass releases fonts and caches for the old-to-new pair, and the third loads fonts or
     * frame sets for the new state. It does nothing when no request is pending.
     */
    private void applyState() {
        // Clearing the flag before the switch means a request made during the switch is applied on
        // the next call, not in this one.
        if (!this.statePending) {
            return;
        }
        this.statePending = false;
        final int oldState = this.state;
        this.state = this.nextState;
        final int nextStateArg = this.nextStateArg;
        switch (this.state) {
            case 5: {
                switch (oldState) {
                    case 1: {
                        this.sceneView = null;
                        break;
                    }
                    case 2:
                    case 3:
                    case 9: {
                        this.stageView.release();
                        this.sceneView = null;
                        break;
                    }
                }
                ((PopeyeMIDlet)super.midlet).destroyApp(true);
                break;
            }
            case 9: {
                switch (oldState) {
                    // With no break, coming from state 2 falls into the case below after stopping
                    // sound and saving the HUD state. Both paths therefore build the overlay
                    // Painter from the stage's sceneInfo and nextStateArg.
                    case 2: {
                        SoundManager.stopAll();
                        HudRenderer.pushState();
                    }
                    case 9: {
                        this.sceneView = Painter.create(this, this.keys, this.saveGame, this.stageView.sceneInfo, this.stageView, this.profileStore, nextStateArg);
                        break;
                    }
                }
                break;
            }
            case -1: {
                this.message = null;
                // Entering the splash clears any loading message and starts the 2000 ms timer that
                // updateFrame checks.
                this.stateStartTime = MainScreen.timeMs;
                break;
            }
            case 1: {
                this.keys.clear();
                switch (oldState) {
                    // Coming from loading, menu page 0 or state 9, the canvas is stopped and the
                    // cache and heap are cleared before the full scene is built. The other sources
                    // reuse resources that are already loaded.
                    case -1:
                    case 4:
                    case 9: {
                        this.stopCanvas();
                        CacheUtil.clear();
                        System.gc();
                        this.createScene(true);
                        break;
                    }
                    case 2:
                    case 3: {
                        this.createScene(false);
                        break;
                    }
                    case 6:
                    // Returning from the comic drops the loader and restores the HUD state that
                    // the comic pushed on entry.
                    case 7: {
                        this.comicLoader = null;
                        HudRenderer.popState();
                        break;
                    }
                    case 8: {
                        // The argument is the menu page that requested the return. Page 3 rebuilds
                        // a non-full scene, and every other listed page just drops the menu view
                        // and pops the HUD state.
                        switch (nextStateArg) {
                            case 0:
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                            case 6: {
                                this.menuSceneView = null;
                                HudRenderer.popState();
                                break;
                            }
                            case 3: {
                                this.createScene(false);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.keys.clear();
                switch (oldState) {
                    case 1: {
                        // Leaving the scene for the stage drops the scene Painter and starts the
                        // stage. Coming back from a menu or an overlay pops the HUD state that was
                        // pushed when that view opened.
                        HudRenderer.reset();
                        this.sceneView = null;
                        this.stageView.start();
                        break;
                    }
                    case 8: {
                        HudRenderer.popState();
                        this.menuSceneView = null;
                        break;
                    }
                    case 3:
                    case 9: {
                        HudRenderer.popState();
                        this.sceneView = null;
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (oldState) {
                    case 8: {
                        HudRenderer.popState();
                        this.menuSceneView = null;
                        break;
                    }
                    // Opening the overlay from the stage stops sound and pushes the HUD state. The
                    // matching pop happens when state 2 is entered again.
                    case 2: {
                        SoundManager.stopAll();
                        HudRenderer.pushState();
                        this.sceneView = Painter.create(this, this.keys, this.saveGame, this.profileStore, this.stageView);
                        break;
                    }
                }
                break;
            }
            case -2: {
                // Both loading states restart the step counter, so loadNextStep begins at step 0.
                // State 14 also clears the message, so the loading text is shown until step 0 sets
                // it.
                this.stepIndex = 0;
                break;
            }
            case 14: {
                this.stepIndex = 0;
                this.message = null;
                break;
            }
            case 6:
            case 7: {
                // A comic state without the comic feature changes nothing here, and updateFrame
                // and paintScreen also do nothing for it.
                if (BaseCanvas.comicEnabled) {
                    HudRenderer.pushState();
                    SoundManager.stopAll();
                    // State 7 runs the loader in looping mode and state 6 runs it once. Both get
                    // the current scene image.
                    final boolean looping = this.state == 7;
                    final ComicLoader loader = new ComicLoader(this, this.profileStore, this.keys, this.sceneView.getImage(), looping);
                    if (looping) {
                        loader.startLooping();
                    }
                    else {
                        loader.start();
                    }
                    this.comicLoader = loader;
                    break;
                }
                break;
            }
        }
        HudRenderer.handleCommand(this.state);
        final ResourceManager instance = ResourceManager.getInstance();
        // Releases resources for the pair of states. Going from scene to menu or comic keeps
        // everything. Going from scene to stage releases fonts with both flags. Leaving the stage
        // for anything but 3 or 9 also clears the caches.
        switch (oldState) {
            case 1: {
                switch (this.state) {
                    case 8:
                    case 6:
                    case 7: {
                        break;
                    }
                    case 2: {
                        instance.releaseFonts(true, true);
                        break;
                    }
                    default: {
                        instance.clearCaches();
                        instance.releaseFonts(false, true);
                        break;
                    }
                }
                break;
            }
            case 2: {
                instance.releaseFonts(false, true);
                switch (this.state) {
                    case 3:
                    case 9: {
                        break;
                    }
                    default: {
                        instance.clearCaches();
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (this.state) {
                    case 2: {
                        instance.releaseFonts(true, true);
                        break;
                    }
                    case 1: {
                        instance.clearCaches();
                        break;
                    }
                }
                break;
            }
            case 9: {
                switch (this.state) {
                    case 2: {
                        instance.releaseFonts(false, false);
                        break;
                    }
                }
                break;
            }
            case 8: {
                switch (this.state) {
                    case 1: {
                        instance.clearCaches();
                        break;
                    }
                }
                break;
            }
        }
        // Loads what the new state draws with. The splash and comic states load with false and the
        // scene, menu and overlay states with true. The stage preloads eight frame sets, and
        // shutdown clears everything.
        switch (this.state) {
            case -1: {
                instance.loadFonts(false);
                break;
            }
            case 1:
            case 4:
            case 8:
            case 13: {
                instance.loadFonts(true);
                break;
            }
            case 5: {
                instance.clearCaches();
                instance.releaseFonts(true, true);
                break;
            }
            case 2: {
                instance.getFrameSet(2);
                instance.getFrameSet(1);
                instance.getFrameSet(10);
                instance.getFrameSet(6);
                instance.getFrameSet(7);
                instance.getFrameSet(9);
                instance.getFrameSet(3);
                instance.getFrameSet(4);
                break;
            }
            case 6:
            case 7: {
                instance.loadFonts(false);
                break;
            }
            case 3:
            case 9: {
                instance.loadFonts(true);
                break;
            }
        }
    }
    
    /**
     * Runs one loading step per call, in order 0 to 5, and advances stepIndex. It returns false
     * once all steps are done, which lets states -2 and 14 spread loading over several frames.
     * Step 0 must run first, because later steps and the splash read saveGame.data.
     */
    private boolean loadNextStep() {
        switch (this.stepIndex) {
            case 0: {
                HudRenderer.init(this);
                this.saveGame.data = CacheUtil.load(0, this.saveGame.slotCount, false, this.saveGame.storeName);
                boolean loaded = true;
                // When no save exists yet, a fresh array is made and slot 7 is set to -1. That
                // value later makes the splash open the option page 6 selection instead of the
                // main menu.
                if (this.saveGame.data == null) {
                    loaded = false;
                    this.saveGame.data = new int[this.saveGame.slotCount];
                    this.saveGame.data[7] = -1;
                }
                if (!loaded) {
                    // A new save starts with defaults: reset, a flag set, slots 3 and 4 zero,
                    // vibration off and sound on.
                    this.saveGame.reset(false);
                    this.saveGame.setFlag(true);
                    this.saveGame.data[3] = 0;
                    this.saveGame.data[4] = 0;
                    this.saveGame.setVibrationEnabled(false);
                    this.saveGame.setSoundEnabled(true);
                }
                SoundManager.setVibrationEnabled(this.saveGame.isVibrationEnabled());
                if (!loaded && !this.saveGame.isComplete()) {
                    this.showHint(66);
                }
                SoundManager.setSoundEnabled(this.saveGame.isSoundEnabled());
                // A stored option of 0 or more replaces the current option index, which also
                // changes which loading text paintScreen shows.
                if (this.saveGame.data[7] >= 0) {
                    OptionIndex.current = this.saveGame.data[7];
                }
                // The loading message is fetched only once. State 14 clears it on entry, so it is
                // fetched again there.
                if (this.message == null) {
                    this.loadTextPage(9216);
                    this.message = this.getText(61);
                }
                this.spriteFrames = this.loadFrames(1024);
                break;
            }
            case 1: {
                Painter.prepare(this);
                break;
            }
            case 2: {
                SoundManager.setSoundEnabled(this.saveGame.isSoundEnabled());
                break;
            }
            case 3: {
                this.profileStore.tokens = CacheUtil.load(2, 5, true, this.profileStore.store);
                break;
            }
            case 4: {
                SplashScreen.show(this);
                break;
            }
            case 5: {
                this.stageView = new Layout(this.saveGame, this.profileStore);
                this.stageView.setListener(this);
                this.stageView.resize(240, 320);
                this.stageView.setKeys(this.keys);
                break;
            }
            default: {
                return false;
            }
        }
        ++this.stepIndex;
        return true;
    }
    
    /**
     * Runs one logical frame. It rebinds keys, handles input for the current state and builds any
     * pending menu page, then commits queued transitions through applyState. It returns true only
     * when the result is state 2 with the stage in its state 5. runFrame uses that to keep running
     * fixed 33 ms steps.
     */
    private boolean updateFrame() {
        switch (this.state) {
            case 5: {
                break;
            }
            default: {
                // In every state except shutdown, both key bit fields are zeroed and the full set
                // of bindings is rebuilt each frame. The flag is then set to changed.
                final KeyState keys = this.keys;
                keys.bits = 0;
                keys.prevBits = 0;
                keys.bind(131072, (byte)1);
                keys.bind(524288, (byte)2);
                keys.bind(1048576, (byte)5);
                keys.bind(262144, (byte)6);
                keys.bind(2097152, (byte)8);
                keys.bind(32, (byte)16);
                keys.bind(64, (byte)17);
                keys.bind(128, (byte)18);
                keys.bind(256, (byte)19);
                keys.bind(512, (byte)20);
                keys.bind(1024, (byte)21);
                keys.bind(2048, (byte)22);
                keys.bind(4096, (byte)23);
                keys.bind(8192, (byte)24);
                keys.bind(16384, (byte)25);
                keys.bind(32768, (byte)10);
                keys.bind(65536, (byte)3);
                keys.bind(16777216, (byte)4);
                keys.bind(16777216, (byte)15);
                keys.bind(4194304, (byte)27);
                keys.bind(8388608, (byte)29);
                keys.changed = true;
                break;
            }
        }
        switch (this.state) {
            case -3: {
                // Counts frames in state -3. With stepIndex at 0, 1 and 2 in turn, the request
                // comes on the third frame, and applyState then switches to -2 and resets the
                // counter.
                if (this.stepIndex > 1) {
                    this.requestState(-2, 0);
                }
                ++this.stepIndex;
                break;
            }
            case -2: {
                ResourceManager.getInstance().host = this;
                // Each frame runs one step. When the steps run out, the splash is queued and the
                // counter is reset for later use.
                if (!this.loadNextStep()) {
                    this.requestState(-1, 0);
                    this.stepIndex = 0;
                    break;
                }
                break;
            }
            case 14: {
                ResourceManager.getInstance().host = this;
                if (!this.loadNextStep()) {
                    this.loadTextPage(9216);
                    this.requestState(1, 0);
                    this.stepIndex = 0;
                    break;
                }
                break;
            }
            case -1: {
                // After 2000 ms of splash, the timer is reconfigured and the first menu page is
                // chosen. That is page 6 (option choice) when save slot 7 is still negative, and
                // page 0 otherwise. The splash frames are freed.
                if (MainScreen.timeMs - this.stateStartTime > 2000) {
                    this.pauseTimer();
                    this.setTimer(500);
                    if (this.saveGame.data[7] < 0) {
                        this.pendingMenuPage = 6;
                    }
                    else {
                        this.pendingMenuPage = 0;
                    }
                    this.spriteFrames = null;
                    break;
                }
                break;
            }
            case 1: {
                this.sceneView.update(this.frameDelta);
                this.decayMessageTimer(this.frameDelta);
                this.checkCheat();
                // Soft-key toggles are handled only while the scene's status is not 1.
                if (this.sceneView.getStatus() != 1) {
                    this.handleSoftKeys(MainScreen.timeMs);
                    break;
                }
                break;
            }
            case 2: {
                this.stageView.update(this.frameDelta);
                this.handleSoftKeys(MainScreen.timeMs);
                this.decayMessageTimer(this.frameDelta);
                break;
            }
            case 3: {
                this.sceneView.update(this.frameDelta);
                this.checkCheat();
                this.handleSoftKeys(MainScreen.timeMs);
                this.decayMessageTimer(this.frameDelta);
                break;
            }
            case 6:
            case 7: {
                if (BaseCanvas.comicEnabled) {
                    this.comicLoader.update(this.frameDelta);
                    this.handleSoftKeys(MainScreen.timeMs);
                    this.decayMessageTimer(this.frameDelta);
                    break;
                }
                break;
            }
            case 4:
            case 8:
            case 13: {
                this.menuSceneView.update(this.frameDelta);
                // Key handling for each menu page. Page 0 starts play with sound off, starts it
                // with sound on, or opens page 1. Page 1 goes back to page 0 or quits. Pages 2, 4
                // and 5 resume or quit, and page 4 first tries the extra-games link. Page 3
                // returns to state 3 or advances the stage and resumes. Page 6 picks an option.
                switch (this.menuPage) {
                    case 1: {
                        if (this.keys.isPressed(25165824)) {
                            this.menuPage = 0;
                            final String text = HudRenderer.loadHostString(68);
                            // Wraps the text to 180 pixels using the regular font's frames, and
                            // puts the lines into the existing menu view instead of building a new
                            // one.
                            final String[] lines = CacheUtil.wrap(this, text, ResourceManager.getInstance().getFont(false).frames, 180);
                            this.menuSceneView.setItems(lines);
                            HudRenderer.setSecondaryIndex(24);
                            HudRenderer.setPrimaryIndex(23);
                            break;
                        }
                        if (this.keys.isPressed(4194304)) {
                            this.requestState(5, 0);
                            break;
                        }
                        break;
                    }
                    case 0: {
                        if (this.keys.isPressed(8388608)) {
                            this.saveGame.setSoundEnabled(false);
                            SoundManager.setSoundEnabled(this.saveGame.isSoundEnabled());
                            if (!this.saveGame.isComplete()) {
                                this.showHint(66);
                            }
                            // The argument passed is the menu page. On the way into state 1 from
                            // menu state 4, applyState does no work specific to the page.
                            this.requestState(1, this.menuPage);
                        }
                        else if (this.keys.isPressed(6292480)) {
                            this.saveGame.setSoundEnabled(true);
                            SoundManager.setSoundEnabled(this.saveGame.isSoundEnabled());
                            this.requestState(1, this.menuPage);
                            if (!this.saveGame.isComplete()) {
                                this.showHint(66);
                            }
                        }
                        else if (this.keys.isPressed(16777216)) {
                            this.menuPage = 1;
                            final String text = HudRenderer.loadHostString(69);
                            final String[] lines = CacheUtil.wrap(this, text, ResourceManager.getInstance().getFont(false).frames, 180);
                            this.menuSceneView.setItems(lines);
                            HudRenderer.setSecondaryIndex(24);
                            HudRenderer.setPrimaryIndex(23);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (this.keys.isPressed(25165824)) {
                            this.requestState(1, this.menuPage);
                            break;
                        }
                        if (this.keys.isPressed(4194304)) {
                            this.requestState(5, 0);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (this.keys.isPressed(25165824)) {
                            this.requestState(3, 0);
                            break;
                        }
                        if (this.keys.isPressed(4194304)) {
                            // The stage advances before the return to state 1. With argument 3,
                            // applyState then rebuilds a non-full scene.
                            this.stageView.advance();
                            this.requestState(1, this.menuPage);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (this.keys.isPressed(25165824)) {
                            this.requestState(1, this.menuPage);
                            break;
                        }
                        if (this.keys.isPressed(4194304)) {
                            try {
                                // Any failure to open the link is ignored, and the application
                                // quits either way.
                                SoundManager.openUrl(this.moreGamesUrl);
                            }
                            catch (Exception ex) {}
                            this.requestState(5, 0);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (this.keys.isPressed(25165824)) {
                            this.requestState(5, 0);
                            break;
                        }
                        if (this.keys.isPressed(4194304)) {
                            this.requestState(1, this.menuPage);
                            break;
                        }
                        break;
                    }
                    case 6: {
                        // Moving the selection wraps within 0 to 4. For example, stepping back
                        // from 0 gives 4, and stepping forward from 4 gives 0.
                        if (this.keys.isPressed(131202) && --OptionIndex.current < 0) {
                            OptionIndex.current = 4;
                        }
                        if (this.keys.isPressed(270340) && ++OptionIndex.current > 4) {
                            OptionIndex.current = 0;
                        }
                        // Rebuilds the five lines. The selected one is framed with arrows, and the
                        // text ids are 83 plus the index.
                        if (this.keys.isPressed(401542)) {
                            final String[] items = new String[5];
                            for (int j = 0; j < 5; ++j) {
                                if (j == OptionIndex.current) {
                                    items[j] = "=>  " + HudRenderer.loadHostString(j + 83) + "  <=";
                                }
                                else {
                                    items[j] = HudRenderer.loadHostString(j + 83);
                                }
                            }
                            this.menuSceneView.setItems(items);
                        }
                        if (this.keys.isPressed(6292480)) {
                            // Confirming stores the option, reloads the loading message, and
                            // queues menu page 0 for the end of this frame.
                            this.saveGame.setOption(OptionIndex.current);
                            this.loadTextPage(9216);
                            this.message = this.getText(61);
                            this.pendingMenuPage = 0;
                            break;
                        }
                        break;
                    }
                }
                this.decayMessageTimer(this.frameDelta);
                break;
            }
            case 9: {
                this.stageView.update(this.frameDelta);
                if (this.sceneView != null) {
                    this.sceneView.update(this.frameDelta);
                }
                this.handleSoftKeys(MainScreen.timeMs);
                this.decayMessageTimer(this.frameDelta);
                break;
            }
        }
        // Builds a queued menu page. Page 0 asks for state 4, pages 2 to 4 for state 8, and page 6
        // for state 13, each with its own text and HUD indices. Pages 1 and 5 queue no state
        // change, but still get a new menu view.
        if (this.pendingMenuPage >= 0) {
            this.menuPage = this.pendingMenuPage;
            this.pendingMenuPage = -1;
            int secondaryIndex = 0;
            int primaryIndex = 0;
            int textId = 0;
            switch (this.menuPage) {
                case 0: {
                    this.requestState(4, 0);
                    secondaryIndex = 24;
                    primaryIndex = 23;
                    textId = 68;
                    break;
                }
                case 2: {
                    this.requestState(8, 0);
                    secondaryIndex = 24;
                    primaryIndex = 23;
                    textId = 69;
                    break;
                }
                case 3: {
                    this.requestState(8, 0);
                    secondaryIndex = 24;
                    primaryIndex = 23;
                    textId = 72;
                    break;
                }
                case 4: {
                    this.requestState(8, 0);
                    secondaryIndex = 24;
                    primaryIndex = 23;
                    textId = 73;
                    break;
                }
                case 6: {
                    this.requestState(13, 0);
                    primaryIndex = 82;
                    break;
                }
            }
            // A new menu Painter replaces the old one. Its items are either the five option lines
            // or the page text wrapped to 180 pixels.
            this.menuSceneView = Painter.create(this, -1);
            if (this.menuPage == 6) {
                final String[] items = new String[5];
                items[0] = "=>  " + HudRenderer.loadHostString(83) + "  <=";
                items[1] = HudRenderer.loadHostString(84);
                items[2] = HudRenderer.loadHostString(85);
                items[3] = HudRenderer.loadHostString(86);
                items[4] = HudRenderer.loadHostString(87);
                this.menuSceneView.setItems(items);
            }
            else {
                final String[] lines = CacheUtil.wrap(this, HudRenderer.loadHostString(textId), ResourceManager.getInstance().getFont(false).frames, 180);
                this.menuSceneView.setItems(lines);
            }
            // The HUD state pushed here is popped when applyState leaves the menu for state 1, 2
            // or 3.
            HudRenderer.pushState();
            HudRenderer.setSecondaryIndex(secondaryIndex);
            HudRenderer.setPrimaryIndex(primaryIndex);
        }
        // Runs after the input and menu handling, so that a request made earlier in this same call
        // takes effect before it returns.
        this.applyState();
        switch (this.state) {
            case 2: {
                if (this.stageView.getState() == 5) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
    
    /**
     * Advances the clock by the elapsed time and runs updates. Normally there is one update pass
     * with the full elapsed time. While the stage is in its state 5, time is cut into 33 ms steps
     * instead, and the loop stops as soon as updateFrame reports the mode has ended.
     */
    public final void runFrame() {
        final int elapsed = this.getElapsed();
        MainScreen.timeMs += elapsed;
        if (this.keys != null) {
            // The changed flag is cleared before updating. Only updateFrame's rebinding sets it
            // again during this frame.
            this.keys.changed = false;
        }
        boolean fixedStep = false;
        switch (this.state) {
            case 2: {
                if (this.stageView.getState() == 5) {
                    fixedStep = true;
                    break;
                }
                break;
            }
        }
        if (!fixedStep) {
            this.frameDelta = elapsed;
            this.update();
            this.updateFrame();
            return;
        }
        // Run in fixed 33 ms steps, carrying the leftover time to later frames
        int steps = 0;
        int remaining = elapsed;
        // Example: 80 ms runs two 33 ms steps (80 to 47 to 14), then adds the 14 left over to the
        // accumulator. A further step runs only once the accumulator passes 33.
        while (remaining > 33) {
            this.frameDelta = 33;
            this.update();
            if (!this.updateFrame()) {
                return;
            }
            ++steps;
            remaining -= 33;
        }
        if (steps > 0) {
            this.accumulator += remaining;
            while (this.accumulator > 33) {
                this.frameDelta = 33;
                this.update();
                if (!this.updateFrame()) {
                    return;
                }
                this.accumulator -= 33;
            }
        }
        else {
            // For a short frame with no full step, time is borrowed from the accumulator. For
            // example, 20 ms with 20 stored gives a 33 ms step and leaves 7. With only 5 stored,
            // the step is 25 ms and the accumulator becomes 0.
            this.frameDelta = remaining;
            if (this.frameDelta < 33) {
                final int missing = 33 - this.frameDelta;
                if (missing < this.accumulator) {
                    this.accumulator -= missing;
                    this.frameDelta = 33;
                }
                else {
                    this.frameDelta += this.accumulator;
                    this.accumulator = 0;
                }
            }
            this.update();
            this.updateFrame();
        }
    }
    
    /**
     * Toggles vibration or sound from the two soft keys. Both keys share one 250 ms throttle. For
     * example, taps at 1000, 1200 and 1300 ms toggle at 1000 and 1300 only, because 200 is not
     * above 250.
     */
    private void handleSoftKeys(final int now) {
        boolean changed = false;
        boolean throttled = true;
        if (this.keys.isPressed(65536) || this.keys.isPressed(32768)) {
            if (this.lastTapTime <= 0) {
                this.lastTapTime = now;
                throttled = false;
            }
            else if (now - this.lastTapTime > 250) {
                this.lastTapTime = now;
                throttled = false;
            }
        }
        if (this.keys.isPressed(65536) && !throttled) {
            this.saveGame.setVibrationEnabled(!this.saveGame.isVibrationEnabled());
            SoundManager.setVibrationEnabled(this.saveGame.isVibrationEnabled());
            // A short 100 ms vibration confirms that vibration was turned on. The sound toggle
            // plays clip 15 whatever the new setting is.
            if (this.saveGame.isVibrationEnabled()) {
                SoundManager.vibrate(100);
            }
            changed = true;
        }
        if (this.keys.isPressed(32768) && !throttled) {
            this.saveGame.setSoundEnabled(!this.saveGame.isSoundEnabled());
            SoundManager.setSoundEnabled(this.saveGame.isSoundEnabled());
            SoundManager.playClip(15);
            changed = true;
        }
        // After a toggle, the hint is shown unless the save is complete or the stage is in its
        // state 5. The keys are then cleared, so the same press is not handled again.
        if (changed) {
            if (!this.saveGame.isComplete() && this.stageView.getState() != 5) {
                this.showHint(66);
            }
            this.keys.clear();
        }
    }
    
    final void setPendingMenuPage(final int pendingMenuPage) {
        this.pendingMenuPage = pendingMenuPage;
    }
    
    /**
     * Stores both lines in upper case and starts the display timer. A null line stays null and is
     * skipped when drawing.
     */
    private void showMessage(final String message, final String subMessage, final int messageTimer) {
        this.message = message;
        this.subMessage = subMessage;
        if (this.message != null) {
            this.message = this.message.toUpperCase();
        }
        if (this.subMessage != null) {
            this.subMessage = this.subMessage.toUpperCase();
        }
        this.messageTimer = messageTimer;
    }
    
    public final void showHint(final int textId) {
        // Title text 64 over the given text, shown for 2000 ms.
        this.showMessage(HudRenderer.loadHostString(64), HudRenderer.loadHostString(textId), 2000);
    }
    
    private void decayMessageTimer(final int delta) {
        if (this.messageTimer > 0) {
            this.messageTimer -= delta;
        }
    }
    
    /**
     * Draws the message centred in a box padded by 4 pixels on each side. It has one line, or two
     * when subMessage is set. For example, with height 320, line height 12, two lines and a widest
     * line of 100 on a width of 240: top = (320-24)/2 = 148. The box is then at x 66, y 144, and
     * 108 by 32 in size.
     */
    private void drawMessage(final Graphics graphics, final int width, final int height) {
        if (this.messageTimer <= 0 || this.message == null) {
            return;
        }
        // Measuring and drawing use frame set 10, so setFont must come before getFontHeight and
        // getStringWidth.
        this.setFont(ResourceManager.getInstance().getFrameSet(10).frames);
        final int lineHeight = this.getFontHeight();
        int textHeight = lineHeight;
        if (this.subMessage != null) {
            textHeight += lineHeight;
        }
        final int top = (height - textHeight) / 2;
        int textWidth = this.getStringWidth(this.message);
        if (this.subMessage != null) {
            final int subWidth = this.getStringWidth(this.subMessage);
            if (subWidth > textWidth) {
                textWidth = subWidth;
            }
        }
        final int boxX = (width - textWidth) / 2 - 4;
        final int boxWidth = textWidth + 8;
        final int boxY = top - 4;
        final int boxHeight = textHeight + 8;
        // White fill with a grey border, then both lines centred on the screen's middle.
        graphics.setColor(16777215);
        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        graphics.setColor(12632256);
        graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
        final int centerX = width / 2;
        this.drawString(graphics, this.message, centerX, top, Graphics.TOP | Graphics.HCENTER);
        if (this.subMessage != null) {
            this.drawString(graphics, this.subMessage, centerX, top + lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        // The lines are cleared here only when the timer has landed exactly on 0. A timer that has
        // dropped below 0 just stops the drawing, through the check at the top.
        if (this.messageTimer == 0) {
            this.message = null;
            this.subMessage = null;
        }
    }
    
    private static void resetCheat() {
        MainScreen.cheatStep = 0;
        MainScreen.cheatIndex = -1;
    }
    
    /**
     * Matches cheat key sequences, only in states 1 and 3 and only when cheats are enabled. A
     * sequence starts with a press of the first key of a row. Each following press must match the
     * next key within 1000 ms of the previous one, and any other key drops the sequence. When a
     * row is completed, its effect runs and its flag bit is flipped.
     */
    private void checkCheat() {
        switch (this.state) {
            case 1:
            case 3: {
                if (!MainScreen.cheatsEnabled) {
                    return;
                }
                if (MainScreen.cheatStep == 0) {
                    // The first keys of the rows are all different, so a single key press selects
                    // at most one row. If several keys are pressed at once, the lowest row index
                    // whose first key is pressed wins.
                    for (byte index = 0; index < MainScreen.CHEATS.length; ++index) {
                        if (MainScreen.CHEATS[index] != null && this.keys.isPressed(MainScreen.CHEATS[index][MainScreen.cheatStep])) {
                            MainScreen.cheatIndex = index;
                            ++MainScreen.cheatStep;
                            MainScreen.cheatStartTime = MainScreen.timeMs;
                            return;
                        }
                    }
                }
                else {
                    if (this.keys.anyPressed()) {
                        if (this.keys.isPressed(MainScreen.CHEATS[MainScreen.cheatIndex][MainScreen.cheatStep])) {
                            ++MainScreen.cheatStep;
                            MainScreen.cheatStartTime = MainScreen.timeMs;
                            // For example, row 7 has 3 keys, so the effect fires on the press that
                            // brings cheatStep to 3.
                            if (MainScreen.cheatStep >= MainScreen.CHEATS[MainScreen.cheatIndex].length) {
                                int flag = 0;
                                String label = null;
                                boolean announce = true;
                                boolean toggles = true;
                                switch (MainScreen.cheatIndex) {
                                    case 0: {
                                        label = "Extra Info";
                                        flag = 1;
                                        announce = true;
                                        break;
                                    }
                                    case 1: {
                                        flag = 2;
                                        label = "Invincible";
                                        break;
                                    }
                                    case 2: {
                                        flag = 4;
                                        label = "Infinite Lives";
                                        break;
                                    }
                                    // One-shot effects change data directly and set toggles to
                                    // false. Their bit is still flipped by the XOR below, but the
                                    // message then shows only the label, without ON or OFF.
                                    case 3: {
                                        flag = 8;
                                        label = "Round Override";
                                        this.saveGame.data[5] = 14;
                                        this.saveGame.setRound(46);
                                        toggles = false;
                                        break;
                                    }
                                    case 4: {
                                        flag = 16;
                                        label = "XCEPT 1";
                                        if (this.state == 3) {
                                            this.stageView.setMode(0);
                                        }
                                        toggles = false;
                                        break;
                                    }
                                    case 5: {
                                        flag = 32;
                                        label = "Olives Stay";
                                        break;
                                    }
                                    case 6: {
                                        flag = 64;
                                        label = "Frame Rate";
                                        break;
                                    }
                                    case 7: {
                                        flag = 128;
                                        label = "Add 10 Lives";
                                        if (this.state == 3) {
                                            this.stageView.setMode(1);
                                        }
                                        toggles = false;
                                        break;
                                    }
                                    case 8: {
                                        flag = 256;
                                        label = "Add Tokens";
                                        this.profileStore.addTokens(50);
                                        toggles = false;
                                        break;
                                    }
                                    default: {
                                        announce = false;
                                        break;
                                    }
                                }
                                // Flipping with XOR means a second completion of a toggling row
                                // turns it off again. ON or OFF is then read back from the new
                                // bit.
                                this.cheatFlags ^= flag;
                                if (flag != 0 && announce) {
                                    String status;
                                    if (toggles) {
                                        if ((this.cheatFlags & flag) != 0x0) {
                                            status = "ON";
                                        }
                                        else {
                                            status = "OFF";
                                        }
                                    }
                                    else {
                                        status = null;
                                    }
                                    this.showMessage(label, status, 500);
                                }
                                resetCheat();
                            }
                        }
                        else {
                            resetCheat();
                        }
                    }
                    // This is checked on every frame while a sequence is in progress, whether or
                    // not a key was pressed. A player who stops for more than 1000 ms therefore
                    // has to start over.
                    if (MainScreen.timeMs > MainScreen.cheatStartTime + 1000) {
                        resetCheat();
                    }
                }
            }
        }
    }
    
    /**
     * Draws the frame for the current state. Loading states show the localised wait text, or a
     * progress panel once the message exists. The stage-based states draw the stage under the
     * scene or overlay. Most states finish with the HUD slot and any timed message.
     */
    public final void paintScreen(final Graphics graphics) {
        final int screenWidth = this.screenWidth;
        final int screenHeight = this.screenHeight;
        switch (this.state) {
            case -3: {
                drawLoadingText(graphics, this, this.loadingTexts[OptionIndex.current], screenWidth, screenHeight);
                break;
            }
            case -2:
            case 14: {
                if (this.message == null) {
                    drawLoadingText(graphics, this, this.loadingTexts[OptionIndex.current], screenWidth, screenHeight);
                }
                else {
                    // Progress panel showing the loading message, with stepIndex out of 6 steps.
                    Layout.drawPanel(graphics, this, this.message, 0, screenWidth, screenHeight, this.stepIndex, 6, true);
                }
                break;
            }
            case -1: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                graphics.setColor(16777215);
                final short height = this.spriteFrames[0].height;
                final short width = this.spriteFrames[0].width;
                // A white band 2 pixels taller than the splash image is drawn across the screen,
                // with the image centred on it. For example, an image 40 high gives a band at y
                // 139, 42 high, and the image at y 140.
                final int bandY = this.halfHeight - (height >> 1) - 1;
                final int imageX = this.halfWidth - (width >> 1);
                graphics.fillRect(0, bandY, this.screenWidth, height + 2);
                this.spriteFrames[0].draw(graphics, imageX, this.halfHeight - (height >> 1), 0);
                if (this.message != null) {
                    this.drawMessage(graphics, screenWidth, screenHeight);
                    break;
                }
                break;
            }
            case 1: {
                this.sceneView.draw(graphics, screenWidth, screenHeight);
                HudRenderer.drawSlot(graphics, screenWidth, screenHeight);
                if (this.message != null) {
                    this.drawMessage(graphics, screenWidth, screenHeight);
                    break;
                }
                break;
            }
            case 2: {
                this.stageView.draw(graphics);
                HudRenderer.drawLayer(graphics, screenWidth, screenHeight, this.stageView);
                if (this.message != null) {
                    this.drawMessage(graphics, screenWidth, screenHeight);
                    break;
                }
                break;
            }
            case 3: {
                this.stageView.draw(graphics);
                this.sceneView.draw(graphics, screenWidth, screenHeight);
                HudRenderer.drawSlot(graphics, screenWidth, screenHeight);
                if (this.message != null) {
                    this.drawMessage(graphics, screenWidth, screenHeight);
                    break;
                }
                break;
            }
            case 9: {
                this.stageView.draw(graphics);
                this.sceneView.draw(graphics, screenWidth, screenHeight);
                HudRenderer.drawSlot(graphics, screenWidth, screenHeight);
                if (this.message != null) {
                    this.drawMessage(graphics, screenWidth, screenHeight);
                    break;
                }
                break;
            }
            case 6:
            case 7: {
                if (BaseCanvas.comicEnabled) {
                    this.comicLoader.draw(graphics, screenWidth, screenHeight);
                    HudRenderer.drawSlot(graphics, screenWidth, screenHeight);
                    if (this.message != null) {
                        this.drawMessage(graphics, screenWidth, screenHeight);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 4:
            case 8:
            case 13: {
                // Menu page 3 draws the stage behind the menu, and the other pages clear to black.
                // The menu view and HUD are drawn on top in every case.
                switch (this.menuPage) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 6: {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        break;
                    }
                    case 3: {
                        this.stageView.draw(graphics);
                        break;
                    }
                }
                this.menuSceneView.draw(graphics, screenWidth, screenHeight);
                HudRenderer.drawSlot(graphics, screenWidth, screenHeight);
                if (this.message != null) {
                    this.drawMessage(graphics, screenWidth, screenHeight);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Takes the result of a comic download. It is ignored when the comic feature is off or no
     * loader exists. A negative result or data that fails the header check puts the loader in
     * state 7. Accepted data puts it in state 4 with the read offset at 0.
     */
    public final void onComicData(final int result, final byte[] data) {
        if (BaseCanvas.comicEnabled && this.comicLoader != null) {
            final ComicLoader comicLoader = this.comicLoader;
            boolean valid = false;
            if (result < 0) {
                comicLoader.state = 7;
                return;
            }
            comicLoader.data = data;
            // Accept only data that starts with the expected comic header
            if (comicLoader.data != null && comicLoader.data.length > 35 && (0xFF & comicLoader.data[0]) == 0x89 && comicLoader.data[1] == 78 && comicLoader.data[2] == 65 && comicLoader.data[3] == 77 && comicLoader.data[4] == 0 && comicLoader.data[5] == 0 && comicLoader.data[6] == 0) {
                valid = true;
            }
            if (valid) {
                comicLoader.state = 4;
                comicLoader.offset = 0;
            }
            else {
                comicLoader.data = null;
                comicLoader.state = 7;
            }
        }
    }
    
    /**
     * Clears the screen and shows text 61 in the same style as the loading text.
     */
    public static void drawLoadingScreen(final Graphics graphics, final BaseCanvas baseCanvas, final int width, final int height) {
        drawLoadingText(graphics, baseCanvas, HudRenderer.loadHostString(61), width, height);
    }
    
    /**
     * Fills the given area with black and draws the text in white. It is centred horizontally,
     * with its baseline on the vertical middle.
     */
    private static void drawLoadingText(final Graphics graphics, final BaseCanvas baseCanvas, final String text, final int width, final int height) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(16777215);
        baseCanvas.setFontStyle(0);
        baseCanvas.drawString(graphics, text, width >> 1, height >> 1, Graphics.BASELINE | Graphics.HCENTER);
    }
    
    static {
        // Nine rows, one per cheat, indexed the same way as the cases in checkCheat. Row lengths
        // run from 3 to 6 keys.
        CHEATS = new int[][] { { 512, 64, 64, 16384 }, { 8192, 2048, 4096, 256, 32, 16384 }, { 16384, 512, 64, 128, 128 }, { 2048, 64, 16384, 4096 }, { 256, 4096, 8192, 16384 }, { 64, 64, 2048, 4096 }, { 4096, 64, 64, 16384 }, { 128, 16384, 64 }, { 32, 2048, 64, 64 } };
    }
}
