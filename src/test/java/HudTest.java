/*
 * Sets life, disguise and key-icon fields while paused, calls the private drawHud by reflection
 * onto an offscreen 240×320 image, then counts pixels of each HUD colour along single rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The HUD draws the life bar to scale, the disguise bar and the key icon. */
public class HudTest {

    /**
     * RGB values without alpha, matched against getRGB pixels once their alpha byte is masked off.
     */
    static final int LIFE = 0xc82828, KEY = 0xffd700, DISGUISE = 51097;

    @Test
    public void hudShowsLifeDisguiseAndKey() throws Exception {
        Game.newGame();
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("gameState", 36);
        Game.set("lifeTimer", Integer.valueOf(100));
        Game.set("disguised", Boolean.TRUE);
        Game.set("disguiseTicks", Integer.valueOf(4));
        Game.set("showKeyIcon", Boolean.TRUE);
        Image screen = Image.createImage(240, 320);
        Method drawHud = Game.canvas.getClass().getDeclaredMethod("drawHud", Graphics.class);
        drawHud.setAccessible(true);
        drawHud.invoke(Game.canvas, screen.getGraphics());

        // The span from x 40 to 110 is 70 pixels wide, so life 100 of 200 gives 70 × 100 / 200 =
        // 35 pixels.
        assertEquals("life 100 of 200 fills 35 of the bar's 70 pixels", 35, count(screen, 40, 310, 110, LIFE));
        assertEquals("4 of 8 disguise seconds fill 22 of 44 pixels", 22, count(screen, 126, 4, 200, DISGUISE));
        assertTrue("the key icon", count(screen, 218, 20, 240, KEY) > 0);
    }

    /**
     * Reads row y from x0 up to but not including x1, and counts the pixels whose low 24 bits
     * equal colour.
     */
    private static int count(Image image, int x0, int y, int x1, int colour) {
        int[] row = new int[x1 - x0];
        image.getRGB(row, 0, row.length, x0, y, row.length, 1);
        int n = 0;
        for (int i = 0; i < row.length; i++) {
            if ((row[i] & 0xffffff) == colour) {
                n++;
            }
        }
        return n;
    }
}
