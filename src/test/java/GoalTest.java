import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The goal unlocks and saves the next stage, which loads; five pickups give a life. */
public class GoalTest {

    @Test
    public void goalUnlocksAndLoadsTheNextStage() {
        Game.newGame();
        Game.call("keyPressed", Game.RIGHT);
        Game.waitUntil("the goal", () -> Game.num("gameState") != 16);
        Game.call("keyReleased", Game.RIGHT);
        assertEquals(1, Game.num("unlockedStage"));
        assertEquals("five pickups on the way give a life", 4, Game.num("livesLeft"));
        Game.waitFor("gameState", 26);
        assertEquals(1, Game.num("stage"));
        assertEquals("T2", 14, Game.num("bonusPoints"));
    }
}
