/*
 * Checks that a save in the file-backed record store survives a new JVM. The test saves on map 1
 * under a temporary user.home with game.rms=file, then launches this class's main in a child java
 * process with the same two properties. main continues from the menu and prints the map and hero
 * position. The test compares that line with the position read just after saving.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

public class SaveRestartTest {
    /** The emulator started anew in a JVM of its own: 继续 on the main menu, then where the hero stands. */
    public static void main(String[] args) {
        SaveTest.continueGame();
        Game.waitFor("the saved map", 10000, () -> Game.num("GameCanvas", "gameState") == 4 && Game.screen() == 0);
        System.out.println("continued on map " + Game.num("GameCanvas", "mapId") + " at " + Game.hero()[0] + "," + Game.hero()[1]);
        // The exit ends the child, so the parent's read loop reaches end of stream.
        System.exit(0);
    }

    @Test
    public void aSaveInTheFileRecordStoreSurvivesARestartOfTheEmulator() throws Exception {
        String home = Files.createTempDirectory("home").toString();
        // Both properties are set before the game starts, and the child gets the same values as -D
        // flags.
        System.setProperty("user.home", home);
        System.setProperty("game.rms", "file");
        CombatTest.toMap1();
        SaveTest.toSavePrompt();
        Game.press(Game.SOFT_LEFT);
        Game.press('5');
        String expected = "continued on map 1 at " + Game.hero()[0] + "," + Game.hero()[1];
        Process restart = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Duser.home=" + home, "-Dgame.rms=file", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "SaveRestartTest").redirectErrorStream(true).start();
        String found = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(restart.getInputStream(), "UTF-8"))) {
            for (String line; (line = out.readLine()) != null; ) {
                // stderr is merged in; only the last line starting with "continued" is kept.
                if (line.startsWith("continued")) {
                    found = line;
                }
            }
        }
        restart.waitFor();
        assertEquals(expected, found);
    }
}
