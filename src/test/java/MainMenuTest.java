import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Left and right move over the six menu items and wrap; a held key moves once. */
public class MainMenuTest {

    @Test
    public void leftAndRightWrapOverSixItems() {
        Game.toMenu();
        assertEquals(0, Game.num("cursor"));
        Game.press(Game.LEFT);
        assertEquals(5, Game.num("cursor"));
        Game.press(Game.RIGHT);
        assertEquals(0, Game.num("cursor"));
        Game.hold(Game.RIGHT, 600);
        assertEquals(1, Game.num("cursor"));
    }
}
