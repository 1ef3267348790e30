/*
 * Drives the game from launch to its main menu and checks the title sequence and the menu keys.
 * toMenu is shared with SaveTest and SaveRestartTest: it starts the game, leaves play through the
 * pause menu if gameState is 4, waits for the key prompt, and presses a key only if the title is
 * still showing. It ends by asserting state 3, the menu. The tests then read GameCanvas fields by
 * name after each key press.
 */
import static org.junit.Assert.assertEquals;


import org.junit.Test;

public class MenuTest {
    static void toMenu() {
        Game.start();
        // State 4 is play: screen 1 is closed with the right soft key, then the pause menu's entry
        // at index 2 is chosen to get back to the title.
        if (Game.num("GameCanvas", "gameState") == 4) {
            while (Game.screen() == 1) {
                Game.press(Game.SOFT_RIGHT);
            }
            Game.playOn();
            Game.press(Game.SOFT_LEFT);
            while (Game.num("GameCanvas", "pauseIndex") != 2) {
                Game.press(Game.UP);
            }
            Game.press(Game.SOFT_LEFT);
        }
        Game.waitFor("the key prompt", 8000, () -> Game.num("GameCanvas", "titleStep") == 1);
        // The title may already have passed to the menu, so '0' is pressed only while still in
        // state 1.
        if (Game.num("GameCanvas", "gameState") == 1) {
            Game.press('0');
        }
        assertEquals(3, Game.num("GameCanvas", "gameState"));
    }

    @Test
    public void startShowsLogoThenSlidesTheTitleInThenAnyKeyOpensTheMenu() {
        Game.start();
        Game.waitFor("the title", 5000, () -> Game.num("GameCanvas", "gameState") == 1);
        // Until titleStep reaches 1, a key press leaves the title in state 1; at the prompt titleX
        // has settled at 64.
        assertEquals(0, Game.num("GameCanvas", "titleStep"));
        Game.press('5');
        assertEquals("no key before the prompt", 1, Game.num("GameCanvas", "gameState"));
        Game.waitFor("the key prompt", 5000, () -> Game.num("GameCanvas", "titleStep") == 1);
        assertEquals(64, Game.num("GameCanvas", "titleX"));
        Game.press(Game.RIGHT);
        assertEquals(3, Game.num("GameCanvas", "gameState"));
    }

    @Test
    public void arrowsAndDigitsMoveTheHighlightWithWrapAndSoftKeysOpenAndCloseHelpAndAbout() {
        toMenu();
        assertEquals(0, Game.num("GameCanvas", "menuIndex"));
        // UP from 0 wraps to 4, the last of five entries; '8' acts as DOWN, so 4 wraps to 0, and
        // DOWN then '8' gives 2.
        Game.press(Game.UP);
        assertEquals(4, Game.num("GameCanvas", "menuIndex"));
        Game.press('8');
        assertEquals(0, Game.num("GameCanvas", "menuIndex"));
        Game.press(Game.DOWN);
        Game.press('8');
        assertEquals(2, Game.num("GameCanvas", "menuIndex"));
        Game.press(Game.SOFT_LEFT);
        assertEquals("controls page", 0, Game.num("GameCanvas", "menuPage"));
        Game.press(Game.DOWN);
        assertEquals("keys other than the right soft key stay on the page", 2, Game.num("GameCanvas", "menuIndex"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(-1, Game.num("GameCanvas", "menuPage"));
        // '2' acts as UP, taking 2 to 1, so two DOWNs land on 3.
        Game.press('2');
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(3, Game.num("GameCanvas", "menuIndex"));
        Game.press(Game.SOFT_LEFT);
        assertEquals("about page", 1, Game.num("GameCanvas", "menuPage"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(-1, Game.num("GameCanvas", "menuPage"));
        assertEquals(3, Game.num("GameCanvas", "gameState"));
    }
}
