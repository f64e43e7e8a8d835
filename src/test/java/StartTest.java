import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The emulator starts uMIDlet; the logo pages run into the sound question. */
public class StartTest {

    @Test
    public void logoPagesRunIntoTheSoundQuestion() {
        Game.start();
        Game.waitFor("gameState", 2);
        Game.waitFor("gameState", 4);
        assertNotNull("the splash image behind the question", Game.get(Game.canvas, "backdrop"));
    }
}
