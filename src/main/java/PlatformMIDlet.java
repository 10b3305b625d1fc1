/*
 * Starts the game once: the first startApp builds the full-screen canvas and starts it, and later
 * calls return early. Pausing stops the sound that is playing, and destroying exits the game
 * before telling the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class PlatformMIDlet extends MIDlet {
    static PlatformMIDlet instance;
    static Display display;
    private GameCanvas canvas;

    public PlatformMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas != null) {
            return;
        }
        display = Display.getDisplay(this);
        canvas = new GameCanvas();
        canvas.setFullScreenMode(true);
        // the canvas thread makes itself current
        canvas.start();
    }

    protected void pauseApp() {
        RecordResource.flush();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.exit();
        notifyDestroyed();
    }
}
