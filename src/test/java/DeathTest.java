/*
 * Sets lifeTimer to 0 to kill the player: with lives left the stage restarts through gameState 34,
 * and with livesLeft at 1 the question in gameState 35 restarts stage 0 or returns to the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Life at 0 starts the stage again; with no life left 继续游戏? restarts or goes to the menu. */
public class DeathTest {

    @Test
    public void deathRestartsThenAsks() {
        Game.newGame();
        Game.set("lifeTimer", Integer.valueOf(0));
        Game.waitFor("gameState", 34);
        Game.closeMessage();
        // After the restart the life bar is full again at 200.
        assertEquals(200, Game.num("lifeTimer"));
        assertEquals(3, Game.num("livesLeft"));

        Game.set("livesLeft", Integer.valueOf(1));
        Game.set("lifeTimer", Integer.valueOf(0));
        Game.waitFor("gameState", 35);
        Game.press(Game.FIRE);
        Game.closeMessage();
        assertEquals(0, Game.num("stage"));

        Game.set("livesLeft", Integer.valueOf(1));
        Game.set("lifeTimer", Integer.valueOf(0));
        Game.waitFor("gameState", 35);
        // DOWN moves to the second answer, which leads to the main menu.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("gameState", 6);
    }
}
