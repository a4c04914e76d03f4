/*
 * Builds and shows MainScreen on the first startApp, then turns each lifecycle call into a
 * numbered event for MainScreen.onEvent, sent while holding the screen's lock.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates MainScreen once, shows it and hands the lifecycle on to MainScreen.onEvent.
 */
public final class PopeyeMIDlet extends MIDlet {
    private MainScreen screen;

    protected void startApp() {
        // A later startApp, after a pause, reuses the screen and sends 5 instead.
        if (screen == null) {
            screen = new MainScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            event(0);
        } else {
            event(5);
        }
    }

    protected void pauseApp() {
        event(1);
    }

    public void destroyApp(final boolean unconditional) {
        event(3);
        notifyDestroyed();
    }

    private void event(final int event) {
        if (screen != null) {
            synchronized (screen) {
                screen.onEvent(event);
            }
        }
    }
}
