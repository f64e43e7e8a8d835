/*
 * Opens 继续游戏 from a fresh menu, checks the stage cursor wraps both ways, then that fire on a stage
 * above unlockedStage keeps gameState at 13 while fire on stage 0 loads it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 继续游戏 lists nine stages with wrap; a locked stage refuses, an unlocked one loads. */
public class ContinueTest {

    @Test
    public void lockedStageIsRefusedAndUnlockedOneLoads() {
        Game.toMenu();
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.waitFor("gameState", 13);
        Game.press(Game.UP);
        assertEquals(8, Game.num("cursor"));
        // From 8 the first DOWN wraps to 0 and the second reaches 1, one past unlockedStage.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(1, Game.num("cursor"));
        assertEquals(0, Game.num("unlockedStage"));
        Game.press(Game.FIRE);
        assertEquals(13, Game.num("gameState"));
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitUntil("the stage to load", () -> Game.num("gameState") != 13);
        assertEquals(0, Game.num("stage"));
    }
}
