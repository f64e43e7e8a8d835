/*
 * With every stage unlocked, loads stage index 5 to check autoWalk and arrows, then index 8 to
 * check the boss image, falling rocks, and that striking a boss left with 20 health ends in the ED
 * message and the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.junit.Test;

/** Stage 6 walks by itself under arrows; stage 9 drops rocks and ends with the boss. */
public class StageSpecialsTest {

    @Test
    public void autoWalkArrowsRocksAndBoss() throws Exception {
        Game.toMenu();
        // 8 is the last index, so continueStage can reach any of the nine stages.
        Game.set("unlockedStage", Integer.valueOf(8));
        Game.continueStage(5);
        assertTrue(Game.flag("autoWalk"));
        int x = Game.worldX();
        Game.waitUntil("the walk by itself", () -> Game.worldX() > x + 10);
        assertEquals("arrows fly up from below", 1, ((int[][]) Game.get("arrows"))[0][0]);

        Game.pauseToMenu();
        Game.continueStage(8);
        assertEquals(8, Game.num("stage"));
        assertNotNull("boss.png", Game.get(Game.canvas, "bossImage"));
        // Row 29 of entityStates reaching state 8 is the sign that rocks fall.
        Game.waitUntil("rocks to fall", () -> ((int[][]) Game.get("entityStates"))[29][0] == 8);

        // the boss comes for the player; with its last 20 points one strike ends it
        Object boss = Array.get(Game.get("bosses"), 0);
        Field hp = boss.getClass().getDeclaredField("health");
        hp.setAccessible(true);
        hp.setInt(boss, 20);
        Game.waitUntil("the boss in reach", () -> Game.num(Game.get(boss, "offsetX")) - Game.worldX() < 40);
        // Fire repeats until gameState leaves play at 16, so the loop does not depend on how many
        // strikes it takes.
        while (Game.num("gameState") == 16) {
            Game.press(Game.FIRE);
        }
        Game.waitFor("gameState", 26);
        assertEquals("ED", 27, Game.num("bonusPoints"));
        Game.pageThrough();
        Game.waitFor("gameState", 6);
    }
}
