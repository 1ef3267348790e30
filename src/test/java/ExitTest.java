/*
 * Checks that choosing exit on the main menu stops the game loop and makes the emulator drop this
 * MIDlet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void leftSoftKeyOnExitEndsTheMidlet() {
        MenuTest.toMenu();
        // The MIDlet already running, kept so it can be compared after the exit.
        MIDlet midlet = Game.start();
        Game.press(Game.UP);
        Game.press(Game.SOFT_LEFT);
        assertFalse((Boolean) Game.get("GameCanvas", "running"));
        Game.waitFor("the emulator to leave the game", 3000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
