import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the game started once in headless MicroEmulator (record stores in memory) from the
 * shipped cheats JAD, with its frames run by the test instead of the timer.
 */
final class Game {
    static MainScreen screen;

    static synchronized MainScreen start() throws Exception {
        if (screen == null) {
            Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
                "src/main/resources/cheats.jad", "PopeyeMIDlet" });
            for (int i = 0; i < 100 && screen == null; i++) {
                Thread.sleep(50);
                screen = (MainScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            }
            screen.pauseTimer();
        }
        return screen;
    }

    /** Runs frames until the state is reached; fails after 5 s. */
    static void until(final int state) throws Exception {
        final long end = System.currentTimeMillis() + 5000;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + ", not " + state);
            }
            frame();
        }
    }

    static void frame() throws Exception {
        Thread.sleep(10);
        synchronized (screen) {
            // The splash and a resume start the timer again.
            screen.pauseTimer();
            screen.runFrame();
            screen.paint(Image.createImage(240, 320).getGraphics());
        }
    }

    /** Presses and releases a key (MIDP key code), then runs a frame. */
    static void key(final int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
        frame();
    }

    static int state() throws Exception {
        return ((Integer) get(screen, "state")).intValue();
    }

    /** A field of o, or a static field where o is a class. */
    static Object get(final Object o, final String name) throws Exception {
        final Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(final Object o, final String name, final Object value) throws Exception {
        final Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
