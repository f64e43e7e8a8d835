/*
 * Pauses stage 1, checks bonusCount holds still in gameState 36, flips sound from the pause menu
 * without leaving it, resumes, and then quits the MIDlet from a second pause.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** In play, the pause menu stops the clock, toggles the sound, resumes and quits. */
public class PauseTest {

    @Test
    public void pauseStopsTheClockAndResumes() {
        Game.newGame();
        // Waiting for a nonzero count first means an unchanged count below shows a stopped clock,
        // not one that never started.
        Game.waitUntil("a running clock", () -> Game.num("bonusCount") > 0);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("gameState", 36);
        int seconds = Game.num("bonusCount");
        // Over two seconds, enough for a running clock to advance.
        Game.sleep(2200);
        assertEquals("the clock stops", seconds, Game.num("bonusCount"));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // newGame answered the sound question with sound off, so 声音 turns it on.
        assertTrue("声音 turns the sound on", Game.flag("musicReady"));
        assertEquals(36, Game.num("gameState"));
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor("gameState", 16);
        Game.waitUntil("the clock to go on", () -> Game.num("bonusCount") > seconds);

        Game.press(Game.LEFT_SOFT);
        Game.waitFor("gameState", 36);
        // UP then FIRE selects 结束; the test passes only once the current MIDlet is no longer the
        // one Game started.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitUntil("结束 to destroy the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != Game.midlet);
    }
}
