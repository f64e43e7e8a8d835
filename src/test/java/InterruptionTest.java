import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** When the host hides the game in play, 按任意键返回 waits for a key, then the pause menu. */
public class InterruptionTest {

    @Test
    public void hideNotifyWaitsForAKeyThenPauses() throws Exception {
        Game.newGame();
        Game.canvas.getClass().getMethod("hideNotify").invoke(Game.canvas);
        Game.waitFor("gameState", 1);
        int seconds = Game.num("bonusCount");
        Game.sleep(1500);
        assertEquals("the clock waits too", seconds, Game.num("bonusCount"));
        Game.press(Game.RIGHT);
        Game.waitFor("gameState", 36);
        Game.press(Game.FIRE);
        Game.waitFor("gameState", 16);
    }
}
