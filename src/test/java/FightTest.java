import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fire kills a guard from behind, the thrown weapon flies and stops, a guard's strike hurts. */
public class FightTest {

    @Test
    public void strikeThrowAndBeStruck() {
        Game.newGame();
        // the guard next to the start turns its back to the player, who starts facing it
        Game.press(Game.FIRE);
        assertEquals(7, ((int[][]) Game.get("entityStates"))[1][1]);
        assertEquals("the kill counts once", 1, Game.num("killCount"));

        Game.press(Game.RIGHT);
        Game.press(Game.POUND);
        assertTrue(Game.flag("attacking2"));
        int from = Game.num("attackOffsetX");
        Game.waitUntil("the weapon to fly on", () -> Game.num("attackOffsetX") > from + 16);
        Game.waitUntil("the weapon to stop", () -> !Game.flag("attacking2"));

        // on stage 2 the guard behind the start turns on its patrol, sees the player and strikes
        Game.pauseToMenu();
        Game.set("unlockedStage", Integer.valueOf(1));
        Game.continueStage(1);
        Game.waitUntil("the guard's strike", () -> Game.num("lifeTimer") < 200);
        assertEquals(200 - 30, Game.num("lifeTimer"));
    }
}
