import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules that play rests on, in one game on stage 1: hit boxes, the clamps and the clock. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

    @BeforeClass
    public static void play() {
        Game.newGame();
    }

    @Test
    public void a_strikeReachesOnlyTheFacingSide() {
        // the guard beside the start stands on the left; facing right, the strike misses it
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(6, ((int[][]) Game.get("entityStates"))[1][1]);
        assertEquals(0, Game.num("killCount"));
    }

    @Test
    public void b_cameraClampKeepsTheWorldPosition() {
        // set while paused, so that play's first frame meets a camera 40 pixels past the map's end
        // with the player 100 pixels into the screen
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("gameState", 36);
        int mapWidth = Game.num("mapWidth");
        Game.set("cameraX", Integer.valueOf(mapWidth - 240 + 40));
        Game.set("playerOffsetX", Integer.valueOf(100));
        int x = Game.worldX();
        Game.press(Game.FIRE);
        Game.waitFor("gameState", 16);
        assertEquals(mapWidth - 240, Game.num("cameraX"));
        assertEquals(x, Game.worldX());
    }

    @Test
    public void c_lifeStaysWithinItsBar() throws Exception {
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("gameState", 36);
        Method hit = Game.canvas.getClass().getMethod("handlePlayerHit", int.class);
        Game.set("lifeTimer", Integer.valueOf(190));
        hit.invoke(null, Integer.valueOf(50));
        assertEquals(200, Game.num("lifeTimer"));
        Game.set("lifeTimer", Integer.valueOf(10));
        hit.invoke(null, Integer.valueOf(-30));
        assertEquals(0, Game.num("lifeTimer"));
        Game.set("lifeTimer", Integer.valueOf(200));
        Game.press(Game.FIRE);
        Game.waitFor("gameState", 16);
    }

    @Test
    public void d_clockCarriesSecondsIntoMinutes() {
        Game.set("lastTickMillis", Long.valueOf(System.currentTimeMillis() - 61500));
        Game.waitUntil("a minute on the clock", () -> Game.num("displayMinutes") == 1);
        assertTrue(Game.num("bonusCount") <= 2);
    }
}
