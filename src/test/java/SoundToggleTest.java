import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Right soft answers with sound on; the menu item 声音 flips it and stops the music. */
public class SoundToggleTest {

    @Test
    public void menuItemFlipsSoundAndStopsTheMusic() {
        Game.start();
        Game.waitFor("gameState", 4);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("gameState", 6);
        assertTrue(Game.flag("musicReady"));
        Game.waitFor("currentTrack", 0);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertFalse(Game.flag("musicReady"));
        assertEquals(-1, Game.num("currentTrack"));
        Game.press(Game.FIRE);
        assertTrue(Game.flag("musicReady"));
    }
}
