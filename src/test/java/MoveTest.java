import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A jump rises and lands, walking moves the world position and scrolls, a ladder climbs. */
public class MoveTest {

    @Test
    public void jumpWalkAndClimb() {
        Game.newGame();
        Game.press(Game.RIGHT);
        int floor = Game.worldY();
        int start = Game.worldX();
        Game.press(Game.UP);
        assertTrue("the jump starts", Game.flag("jumping"));
        int[] top = { floor };
        Game.waitUntil("the landing", () -> {
            top[0] = Math.min(top[0], Game.worldY());
            return !Game.flag("jumping") && !Game.flag("falling");
        });
        assertTrue("the jump rises", top[0] <= floor - 40);
        assertEquals("and lands where it started", floor, Game.worldY());
        int reach = Game.worldX() - start;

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

        // facing right, a jump that comes down just past the far edge of stage 4's gap (x 1360 to
        // 1408) reaches as far as one on flat ground
        Game.pauseToMenu();
        Game.set("unlockedStage", Integer.valueOf(3));
        Game.continueStage(3);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("gameState", 36);
        Game.set("cameraX", Integer.valueOf(1200));
        Game.set("playerOffsetX", Integer.valueOf(138));
        Game.set("cameraY", Integer.valueOf(80));
        Game.set("playerOffsetY", Integer.valueOf(184));
        Game.press(Game.FIRE);
        Game.waitFor("gameState", 16);
        Game.press(Game.UP);
        Game.waitUntil("the landing", () -> !Game.flag("jumping") && !Game.flag("falling"));
        assertEquals(1338 + reach, Game.worldX());
    }
}
