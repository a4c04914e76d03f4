/*
 * Manages 24 sound clip slots, a vibration switch and platform requests through one shared MIDlet,
 * so init must run first. loadClips fills the player, URL and type slots. playClip checks the
 * sound switch and the index range before calling startClip, which replaces a finished or stopped
 * current player with a fresh one. Players for .wav clips get a MediaEndListener, which plays
 * queued entries and calls dequeue when a clip ends.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

// Sound playback (24 clip slots, .wav with .mid fallback), vibration and platform requests
public final class SoundManager {

    private static MIDlet midlet;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static int clipCount;
    /**
     * Slot of the clip last started, or -1 when none; startClip stops, deallocates and closes this
     * player before starting another.
     */
    private static int currentClip;

    private static Player[] players;
    private static String[] clipUrls;
    /**
     * Index into FILE_EXTENSIONS and MIME_TYPES of the format that loaded for each slot.
     */
    private static int[] clipTypes;
    private static int[] queue;
    private static int queueSize;

    private final static String[] FILE_EXTENSIONS = { ".wav", ".mid" };
    private final static String[] MIME_TYPES = { "audio/x-wav", "audio/midi" };
    private static byte keyCodes[];

    public static void init(MIDlet midlet)
    {
        SoundManager.midlet = midlet;
        keyCodes = new byte[256];
        keyCodes['2'] = 4;
        keyCodes['8'] = 8;
        keyCodes['4'] = 1;
        keyCodes['6'] = 2;
        keyCodes['5'] = 16;
        keyCodes['\375'] = 1;
        keyCodes['\374'] = 2;
        keyCodes['\377'] = 4;
        keyCodes['\376'] = 8;
        keyCodes['\373'] = 16;
        keyCodes['\372'] = 64;
        keyCodes['\371'] = 32;
    }

    public static boolean openUrl(final String s) throws ConnectionNotFoundException {
        // Per MIDP, a true result means the MIDlet must exit before the platform can handle the
        // request.
        return SoundManager.midlet.platformRequest(s);
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if(!enabled) {
            stopAll();
        }
    }

    public static void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }

    public static void playClip(final int index) {
        // clipCount stays 0 until loadClips runs, so every request before then is ignored.
        if (!soundEnabled || index < 0 || index >= clipCount) return;
        startClip(index);
    }


    // Preloads 24 clips, trying each file extension in turn
    public static void loadClips(String[] path_names, int numClips)
    {
        // These calls use the old clipCount, so on the first call both loops do nothing and the
        // null players array is never read.
        stopAll();
        closeAll();
        currentClip = -1;
        players = new Player[24];
        clipUrls = new String[24];
        clipTypes = new int[24];
        queue = new int[4];
        queueSize = 0;
        for(int k = 0; k < 24; k++)
        {
            for(int i = 0; i < 2; i++)
            {
                try
                {
                    // Tries .wav, then .mid. An exception, including a missing name in path_names,
                    // clears the slot and moves on to the next extension. A slot where both fail
                    // stays null, and startClip skips it.
                    clipUrls[k] = "/" + path_names[k] + FILE_EXTENSIONS[i];
                    players[k] = Manager.createPlayer(midlet.getClass().getResourceAsStream(clipUrls[k]), MIME_TYPES[i]);
                    clipTypes[k] = i;
                } catch(Exception exception)
                {
                    clipUrls[k] = null;
                    players[k] = null;
                }
                if(players[k] != null)
                    break;
            }
        }

        clipCount = 24;
    }

    public static void stopAll()
    {
        for(int i = 0; i < clipCount; i++)
            try
            {
                if(players[i] != null)
                    players[i].stop();
            }
            catch(Exception e) { }
        // Forgetting the current clip and the queue lets the next startClip begin at once without
        // touching an old player.
        currentClip = -1;
        queueSize = 0;
    }    

    public static void closeAll()
    {
        for(int i = 0; i < clipCount; i++)
            try
            {
                if(players[i] != null)
                {
                    players[i].stop();
                    players[i].close();
                }
            }
            catch(Exception e) { }
    }

    public static void vibrate(int durationMs) {

    	if (!vibrationEnabled)
    		return;
    	
        // Display.vibrate takes the duration in milliseconds.
        Display.getDisplay(midlet).vibrate(durationMs);
    }

    private static void startClip(int index)
    {
        if(!soundEnabled)
            return;
        if(players[index] != null)
            try
            {
                // A clip that is still playing is not interrupted
                if(currentClip < 0 || players[currentClip].getState() != Player.STARTED)
                {
                    // Reached only when nothing is playing; the previous player is fully released
                    // before the new clip is built.
                    if(currentClip >= 0)
                    {
                        players[currentClip].stop();
                        players[currentClip].deallocate();
                        players[currentClip].close();
                    }
                    if(clipTypes[index] == 0)
                    {
                        // The preloaded player is closed and rebuilt from the resource stream on
                        // every play, so each play starts from a new player rather than a reused
                        // one.
                        players[index].close();
                        players[index] = Manager.createPlayer(midlet.getClass().getResourceAsStream(clipUrls[index]), "audio/x-wav");
                        // Only wav players get the end listener, so the queue advances only after
                        // a .wav clip finishes.
                        players[index].addPlayerListener(new MediaEndListener());
                        players[index].realize();
                    } else
                    {
                        players[index].close();
                        players[index] = Manager.createPlayer(midlet.getClass().getResourceAsStream(clipUrls[index]), "audio/midi");
                    }
                    players[index].prefetch();
                    players[index].start();
                    currentClip = index;
                }
            }
            catch(Exception e) { }
    }

    static int getQueueSize() {
        return queueSize;
    }

    static int[] getQueue() {
        return queue;
    }

    static void playQueued(int t) {
        startClip(t);
    }

    static int dequeue() {
        // Returns the size before the decrement, e.g. 2 when the queue drops from 2 to 1.
        return queueSize--;
    }

}
