/*
 * Opens the door in one run, quits through the pause menu, has the emulator start the MIDlet
 * again, and checks that the new run reads unlockedStage 1 and that 继续游戏 loads stage index 1.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** The record store MED3 keeps the unlocked stage for the next run, and 继续游戏 offers it. */
public class SaveTest {

    @Test
    public void unlockedStageSurvivesARestart() throws Exception {
        Game.newGame();
        Game.set("doorOpen", Boolean.TRUE);
        Game.waitUntil("the save", () -> Game.num("unlockedStage") == 1);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("gameState", 36);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        // Kept so the waits below can tell the first run's MIDlet from the next one.
        MIDlet first = Game.midlet;
        Game.waitUntil("the first run to end", () -> MIDletBridge.getCurrentMIDlet() != first);

        // the emulator starts the MIDlet again, with new classes and the same record store
        Field instance = Common.class.getDeclaredField("instance");
        // Common keeps its instance in a private static field, so reflection reaches it to call
        // initMIDlet.
        instance.setAccessible(true);
        ((Common) instance.get(null)).initMIDlet(true);
        // The wait rejects the first MIDlet and null, and repoints Game.midlet and Game.canvas so
        // every later helper reads the new run's classes and fields.
        Game.waitUntil("the second run", () -> {
            Game.midlet = MIDletBridge.getCurrentMIDlet();
            Object current = Game.midlet == first || Game.midlet == null ? null : Display.getDisplay(Game.midlet).getCurrent();
            Game.canvas = current;
            return current != null && current.getClass().getName().equals("GameCanvas");
        });
        // The new run asks the sound question again, so the left soft key is needed to reach the
        // menu.
        Game.waitFor("gameState", 4);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("gameState", 6);
        assertEquals(1, Game.num("unlockedStage"));
        Game.continueStage(1);
        assertEquals(1, Game.num("stage"));
    }
}
