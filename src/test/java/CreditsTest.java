import org.junit.Test;

/** 制作组 shows text S and the right soft key goes back to the menu. */
public class CreditsTest {

    @Test
    public void creditsAndBack() {
        Game.toMenu();
        for (int i = 0; i < 4; i++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE);
        Game.waitFor("gameState", 10);
        Game.waitUntil("the credits text", () -> Game.num("itemCount") > 0);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("gameState", 6);
    }
}
