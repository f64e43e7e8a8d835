import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/** The key * disguises the player for 8 seconds, then a cooldown refuses a new disguise. */
public class DisguiseTest {

    @Test
    public void disguiseLastsEightSecondsThenCoolsDown() throws Exception {
        Game.newGame();
        Class<?> spriteSet = Class.forName("SpriteSet", false, Game.canvas.getClass().getClassLoader());
        Object[] images = (Object[]) Game.get(spriteSet, "images");
        Object plain = images[0];
        Game.press(Game.STAR);
        assertTrue(Game.flag("disguised"));
        Object disguise = images[0];
        assertNotSame("people2.png replaces the player's image", plain, disguise);
        long start = System.currentTimeMillis();
        // the game clears disguised and sets the cooldown before it loads the player's own image
        Game.waitUntil("the player's own image to be back", () -> images[0] != disguise);
        long lasted = System.currentTimeMillis() - start;
        assertTrue("lasted " + lasted + " ms", lasted > 6500 && lasted < 9500);
        assertFalse(Game.flag("disguised"));
        assertTrue(Game.flag("disguiseCooldown"));
        Game.press(Game.STAR);
        assertFalse("no disguise while cooling down", Game.flag("disguised"));

        // on stage 3, disguised, the bat 30 px away flying towards the player does not see him
        Game.pauseToMenu();
        Game.set("unlockedStage", Integer.valueOf(2));
        Game.continueStage(2);
        Game.press(Game.STAR);
        assertTrue(Game.flag("disguised"));
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("gameState", 36);
        Object bat = Array.get(Game.get("bats"), 0);
        int[] place = { Game.worldX() - 30, Game.worldY() - 18, 0, 20 };
        String[] fields = { "offsetX", "offsetY", "direction", "cooldown" };
        for (int i = 0; i < fields.length; i++) {
            bat.getClass().getField(fields[i]).setInt(bat, place[i]);
        }
        Game.press(Game.FIRE);
        Game.waitFor("gameState", 16);
        Game.sleep(300);
        assertEquals("the bat goes on with its patrol", 0, ((int[][]) Game.get("entityStates"))[14][0]);
    }
}
