import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 开始游戏 shows four story pages, a key skips each, then stage 1 loads and its message T1 opens. */
public class NewGameTest {

    @Test
    public void storyPagesSkipToTheFirstStage() {
        Game.toMenu();
        Game.press(Game.FIRE);
        Game.waitFor("gameState", 12);
        for (int page = 1; page <= 3; page++) {
            Game.press(Game.RIGHT);
            assertEquals(page, Game.num("cursor"));
            assertEquals(12, Game.num("gameState"));
        }
        Game.press(Game.RIGHT);
        Game.waitUntil("the stage to load", () -> Game.num("gameState") != 12);
        assertEquals(0, Game.num("stage"));
        Game.waitFor("gameState", 26);
        assertEquals("T1", 13, Game.num("bonusPoints"));
    }
}
