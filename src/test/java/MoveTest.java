import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: a jump rises and lands, walking moves the world position and scrolls, a ladder climbs. */
public class MoveTest {

    @Test
    public void jumpWalkAndClimb() {
        Game.newGame();
        int floor = Game.worldY();
        Game.press(Game.UP);
        assertTrue("the jump starts", Game.flag("jumping"));
        int[] top = { floor };
        Game.waitUntil("the landing", () -> {
            top[0] = Math.min(top[0], Game.worldY());
            return !Game.flag("jumping") && !Game.flag("falling");
        });
        assertTrue("the jump rises", top[0] <= floor - 40);
        assertEquals("and lands where it started", floor, Game.worldY());

        // the ladder of stage 1 stands at x 256 to 288, the camera follows the walk
        Game.walkTo(Game.RIGHT, 258);
        assertTrue(Game.num("cameraX") > 0);
        Game.press(Game.UP);
        assertTrue(Game.flag("climbing"));
        Game.call("keyPressed", Game.UP);
        Game.waitUntil("the top of the ladder", () -> !Game.flag("climbing"));
        Game.call("keyReleased", Game.UP);
        assertTrue("the ladder lifts the player onto the platform", Game.worldY() < floor - 100);
        assertFalse(Game.flag("falling"));
    }
}
