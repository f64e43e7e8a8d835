import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The left soft key answers the sound question with sound off and opens the main menu. */
public class SoundQuestionTest {

    @Test
    public void leftSoftTurnsSoundOffAndOpensTheMenu() {
        Game.start();
        Game.waitFor("gameState", 4);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("gameState", 6);
        assertFalse(Game.flag("musicReady"));
    }
}
