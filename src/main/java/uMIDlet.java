import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: one GameCanvas, made current and driven by its own thread. GameCanvas.run ends
 * the MIDlet through instance when the player quits.
 */
public final class uMIDlet extends MIDlet {

    public static uMIDlet instance;

    public final void startApp() {
        // A second startApp is a resume; the canvas and its thread are already there.
        if (instance != null) {
            return;
        }
        instance = this;
        GameCanvas canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }
}
