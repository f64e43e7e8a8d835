/*
 * Reaches help from the main menu and checks its pager: menuItemIndex starts at 0, UP wraps to
 * itemCount − 1, and FIRE and DOWN step forward, with FIRE wrapping the last page back to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 帮助 pages through text H with wrap and the right soft key goes back to the menu. */
public class HelpTest {

    @Test
    public void helpPagesWrapAndRightSoftGoesBack() {
        Game.toMenu();
        // Three steps right from cursor 0 select the fourth menu item.
        for (int i = 0; i < 3; i++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE);
        Game.waitFor("gameState", 8);
        int pages = Game.num("itemCount");
        assertTrue("help has two pages at least", pages >= 2);
        assertEquals(0, Game.num("menuItemIndex"));
        Game.press(Game.UP);
        assertEquals(pages - 1, Game.num("menuItemIndex"));
        Game.press(Game.FIRE);
        assertEquals(0, Game.num("menuItemIndex"));
        Game.press(Game.DOWN);
        assertEquals(1, Game.num("menuItemIndex"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("gameState", 6);
    }
}
