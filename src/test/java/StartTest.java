import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoThenTitleThenMenu() {
        Game.start();
        Game.waitFor("the title", 5000, () -> Game.num("GameCanvas", "gameState") == 1);
        Game.waitFor("the key prompt", 5000, () -> Game.num("GameCanvas", "titleStep") == 1);
        assertEquals(64, Game.num("GameCanvas", "titleX"));
        Game.press('5');
        assertEquals(3, Game.num("GameCanvas", "gameState"));
    }
}
