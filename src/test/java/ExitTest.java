import org.microemu.MIDletBridge;
import org.junit.Test;

/** 结束 leaves the run loop and the MIDlet is destroyed. */
public class ExitTest {

    @Test
    public void exitDestroysTheMidlet() {
        Game.toMenu();
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.waitUntil("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != Game.midlet);
    }
}
