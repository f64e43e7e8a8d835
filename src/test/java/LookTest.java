/*
 * Walks to world x 400, records cameraX and playerOffsetX, enters gameState 18 with key 0, pans
 * left, then checks the world x held still and both values come back on a second 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Key 0 frees the camera, and 0 again brings the view back where it was. */
public class LookTest {

    @Test
    public void lookAroundAndBack() {
        Game.newGame();
        Game.walkTo(Game.RIGHT, 400);
        int cameraX = Game.num("cameraX"), offsetX = Game.num("playerOffsetX");
        Game.press(Game.KEY0);
        Game.waitFor("gameState", 18);
        // In gameState 18, LEFT moves only cameraX.
        Game.hold(Game.LEFT, 300);
        assertTrue("the camera moves alone", Game.num("cameraX") < cameraX);
        assertEquals("the player stays put", cameraX + offsetX, Game.worldX());
        Game.press(Game.KEY0);
        Game.waitFor("gameState", 16);
        assertEquals(cameraX, Game.num("cameraX"));
        assertEquals(offsetX, Game.num("playerOffsetX"));
    }
}
