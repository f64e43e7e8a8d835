import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real game in MicroEmulator's headless host, as the emulator window runs it: keys go in
 * through the canvas, and the game's static fields are read back by reflection (its classes
 * belong to the emulator's class loader, not to the test's).
 */
final class Game {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
            STAR = 42, POUND = 35, KEY0 = 48;

    static MIDlet midlet;
    static Object canvas;

    private Game() {
    }

    /** Starts the emulator with the game and waits for its canvas. */
    static void start() {
        Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320",
                "--appclasspath", "target/classes", "uMIDlet" });
        waitUntil("the MIDlet and its canvas", () -> {
            midlet = MIDletBridge.getCurrentMIDlet();
            canvas = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
            return canvas != null && canvas.getClass().getName().equals("GameCanvas");
        });
    }

    /** Starts the game, answers the sound question with sound off and waits for the main menu. */
    static void toMenu() {
        start();
        waitFor("gameState", 4);
        press(LEFT_SOFT);
        waitFor("gameState", 6);
    }

    /** From the main menu, starts a new game, skips the story and closes the first message. */
    static void newGame() {
        toMenu();
        press(FIRE);
        waitFor("gameState", 12);
        for (int page = 0; page < 4; page++) {
            press(RIGHT);
        }
        closeMessage();
    }

    /** From play, 主菜单 in the pause menu. */
    static void pauseToMenu() {
        press(LEFT_SOFT);
        waitFor("gameState", 36);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor("gameState", 6);
    }

    /** From the main menu, loads stage index n through 继续游戏 and closes its first message. */
    static void continueStage(int n) {
        press(RIGHT);
        press(FIRE);
        waitFor("gameState", 13);
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
        closeMessage();
    }

    /** Waits for a message box, then pages through it back to play. */
    static void closeMessage() {
        waitFor("gameState", 26);
        pageThrough();
        waitFor("gameState", 16);
    }

    static void pageThrough() {
        while (num("gameState") == 26) {
            press(FIRE);
        }
    }

    static int worldX() {
        return num("cameraX") + num("playerOffsetX");
    }

    static int worldY() {
        return num("cameraY") + num("playerOffsetY");
    }

    /** Holds a key until the player's world x passes x (walking right) or falls below it. */
    static void walkTo(int key, int x) {
        call("keyPressed", key);
        waitUntil("world x " + x, () -> key == RIGHT ? worldX() >= x : worldX() <= x);
        call("keyReleased", key);
        sleep(150);
    }

    /** Presses a key, holds it until a frame has seen it, then releases it the same way. */
    static void press(int key) {
        int bit = num(invoke("keyToMask", key));
        call("keyPressed", key);
        waitUntil("a frame to see key " + key, () -> {
            if ((num("keysHeld") & bit) == 0) {
                // a state change cleared the keys in the frame it was pressed: press again
                call("keyPressed", key);
            }
            return (num("keysLastFrame") & bit) != 0;
        });
        call("keyReleased", key);
        waitUntil("a frame to see key " + key + " released", () -> (num("keysLastFrame") & bit) == 0);
    }

    /** Holds a key for about the given number of milliseconds of play. */
    static void hold(int key, long millis) {
        call("keyPressed", key);
        sleep(millis);
        call("keyReleased", key);
        sleep(120);
    }

    static void call(String method, int key) {
        invoke(method, key);
    }

    static Object invoke(String method, int key) {
        try {
            java.lang.reflect.Method m = canvas.getClass().getDeclaredMethod(method, int.class);
            m.setAccessible(true);
            return m.invoke(canvas, key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object get(String name) {
        return get(canvas.getClass(), name);
    }

    static void set(String name, Object value) {
        try {
            Field field = canvas.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** An int, byte or boolean field of the game as an int (true is 1). */
    static int num(String name) {
        return num(get(name));
    }

    static int num(Object value) {
        return value instanceof Boolean ? ((Boolean) value).booleanValue() ? 1 : 0 : ((Number) value).intValue();
    }

    static boolean flag(String name) {
        return num(name) != 0;
    }

    /** Waits for a field to take a value, then lets the frame that set it finish. */
    static void waitFor(String name, int value) {
        waitUntil(name + " == " + value, () -> num(name) == value);
        sleep(150);
    }

    interface Condition {
        boolean holds();
    }

    /** Polls a condition every 10 ms for at most 20 seconds. */
    static void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return;
            }
            sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
