import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A message pages with fire and returns to play after its last page; a type-19 pickup counts. */
public class MessagePickupTest {

    @Test
    public void messagePagesAndPickupCounts() {
        Game.toMenu();
        Game.press(Game.FIRE);
        Game.waitFor("gameState", 12);
        for (int page = 0; page < 4; page++) {
            Game.press(Game.RIGHT);
        }
        Game.waitFor("gameState", 26);
        assertEquals("T1 has two pages", 2, Game.num("itemCount"));
        Game.sleep(300);
        Game.press(Game.FIRE);
        assertEquals(1, Game.num("menuItemIndex"));
        Game.press(Game.FIRE);
        Game.waitFor("gameState", 16);

        // the first pickup of stage 1 lies at x 196
        Game.walkTo(Game.RIGHT, 200);
        assertEquals(1, Game.num("secondsElapsed"));
        assertEquals("and is gone", 19, ((int[][]) Game.get("entityStates"))[19][1]);
    }
}
