/*
 * Checks map play end to end through key presses. The tests cover map 0's opening, walking with
 * arrows and digits against walls and NPCs, and the camera's edges. They also cover map events (a
 * pickup, a search, talk, a door opening, thorns), script effects that show no text, and a full
 * walk from map 0 through map 8 to the ending and back to the main menu. The static helpers read
 * the live hero values, the NPC and mob tables and the potion counts, and the combat tests share
 * them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class LevelsTest {
    /**
     * The array itself, not a copy, so writes through it change the hero.
     */
    static Object values() {
        return Game.member(Game.get("GameCanvas", "hero"), "values");
    }

    /**
     * NPCs and mobs are kept in separate tables keyed by id as a string, so an id counts as
     * present if either table holds it.
     */
    static boolean present(int id) {
        return ((Hashtable<?, ?>) Game.get("GameCanvas", "npcs")).containsKey(String.valueOf(id))
                || ((Hashtable<?, ?>) Game.get("GameCanvas", "mobs")).containsKey(String.valueOf(id));
    }

    static int potions(int type) {
        return Game.at(Game.get("SpriteData", "potionCounts"), type);
    }

    /** Holds a direction until the hero stands against whatever is there. */
    static void bump(int key) {
        Game.hold(key, 250);
    }

    static void waitForMap(int map) {
        // Both the map id and play screen 0 must hold, so a loading bar or a script on arrival
        // still counts as waiting.
        Game.waitFor("map " + map, 10000, () -> Game.num("GameCanvas", "mapId") == map && Game.screen() == 0);
    }

    @Test
    public void newGameLoadsMap0AndItsOpeningPlacesTheHero() {
        Game.newGame();
        assertEquals(4, Game.num("GameCanvas", "gameState"));
        assertEquals(0, Game.num("GameCanvas", "mapId"));
        int[] hero = Game.hero();
        // Tile (5, 9) at 16 px per tile, centred: 5 * 16 + 8 = 88 and 9 * 16 + 8 = 152.
        assertEquals(5 * 16 + 8, hero[0]);
        assertEquals(9 * 16 + 8, hero[1]);
        // The hero's own cell in the object layer holds -1.
        assertEquals(-1, ((byte[][]) Game.get("GameCanvas", "objectLayer"))[9][5]);
        assertFalse("the goddess left", present(-6));
        assertFalse("the seal on the road is gone", present(-5));
        assertTrue(present(-4));
        // Counter 0 records the opening as run once.
        assertEquals(1, Game.at(Game.get("GameCanvas", "eventCounters"), 0));
    }

    @Test
    public void arrowsAndDigitsWalkTheHeroWhileWallsAndNpcsBlockAndTheCameraFollows() {
        Game.newGame();
        // Digit 4 walks left like LEFT; from column 5, a short hold puts the hero left of x 80.
        Game.hold('4', 300);
        assertTrue("digit 4 walks left", Game.hero()[0] < 5 * 16);
        Game.walkTo(1, 6);
        bump(Game.LEFT);
        assertEquals("the wall stops the hero", 1, Game.hero()[0] / 16);
        Game.walkTo(2, 6);
        // Digit 2 walks up, and the elder one tile above stops the hero at row 5.
        Game.hold('2', 300);
        assertEquals("the elder stops the hero", 5, Game.hero()[1] / 16);
        Game.hold(Game.DOWN, 200);
        Game.walkTo(1, 9);
        Game.sleep(100);
        // A 192 px map in a 128 px view, so scrolling runs from 0 to 192 - 128 = 64 on each axis.
        assertEquals("the camera stops at the left edge", 0, Game.num("GameCanvas", "scrollX"));
        assertEquals("and at the bottom edge", 192 - 128, Game.num("GameCanvas", "scrollY"));
        Game.walkTo(9, 2);
        Game.sleep(100);
        assertEquals("and at the top edge", 0, Game.num("GameCanvas", "scrollY"));
        assertEquals(192 - 128, Game.num("GameCanvas", "scrollX"));
        Game.walkTo(6, 4);
        Game.sleep(100);
        // Away from the edges the view centres the hero, 64 px being half the view.
        assertEquals("in the middle it follows the hero", Game.hero()[0] - 64, Game.num("GameCanvas", "scrollX"));
    }

    @Test
    public void mapEventsFireWhenTheirConditionsHoldAndTheirCommandsAct() {
        Game.newGame();
        // a pickup: reaching it takes it, the gift is a potion, then its 'object gone' line speaks
        int small = potions(0);
        // The pickup beside (9, 9) is taken by walking into it, and its id -7 then leaves the
        // tables.
        Game.walkTo(9, 9);
        bump(Game.RIGHT);
        Game.waitFor("the gift message", 3000, () -> Game.screen() == 5);
        assertEquals("小血药水+1", Game.get("GameCanvas", "changeMessage"));
        assertEquals(small + 1, potions(0));
        assertFalse(present(-7));
        Game.press('5');
        Game.waitFor("the line for the gone pickup", 3000, () -> Game.screen() == 3);
        assertEquals("药水收好了。", Game.get("GameCanvas", "dialogText"));
        Game.press('5');
        // a key in an area, once: money
        int money = Game.at(values(), 3);
        // A search spot: '5' there pays 100 money once.
        Game.walkTo(2, 10);
        Game.press('5');
        Game.waitFor("the money message", 3000, () -> Game.screen() == 5);
        assertEquals("金钱+100", Game.get("GameCanvas", "changeMessage"));
        assertEquals(money + 100, Game.at(values(), 3));
        Game.press('5');
        // The first '5' closes the money message, and the second searches again, finding nothing.
        Game.press('5');
        Game.waitFor("the second search", 3000, () -> Game.screen() == 3);
        assertEquals("草丛里什么也没有。", Game.get("GameCanvas", "dialogText"));
        Game.press('5');
        // talking: the villager turns to face the hero coming from the left
        Game.walkTo(8, 5);
        bump(Game.RIGHT);
        Game.press('5');
        Game.waitFor("the villager's line", 3000, () -> Game.screen() == 3);
        Object villager = ((Hashtable<?, ?>) Game.get("GameCanvas", "npcs")).get("-8");
        assertEquals(0, Game.at(Game.member(villager, "attrs"), 6));
        Game.press('5');
        // the way north changes the map behind the loading bar
        Game.walkTo(6, 0);
        // Map 1 is accepted too, in case the bar has already gone by the first poll.
        Game.waitFor("the loading bar", 3000, () -> Game.screen() == 7 || Game.num("GameCanvas", "mapId") == 1);
        waitForMap(1);
        // Map 1 starts the hero at tile (7, 8).
        assertEquals(7, Game.hero()[0] / 16);
        assertEquals(8, Game.hero()[1] / 16);
        Game.playOn();
        // the guard's talk opens the door in the wall
        byte[][] map = (byte[][]) Game.get("GameCanvas", "objectLayer");
        // Cell (12, 4) blocks before the guard's talk and is free after it.
        assertEquals(1, map[4][12]);
        Game.walkTo(11, 4);
        bump(Game.UP);
        Game.press('5');
        Game.waitFor("the guard's talk", 3000, () -> Game.screen() == 3);
        // More than one page, so playOn must page through all of them before the door check.
        assertTrue(Game.num("GameCanvas", "pageCount") > 1);
        Game.playOn();
        assertEquals(0, ((byte[][]) Game.get("GameCanvas", "objectLayer"))[4][12]);
        // a thorn patch costs HP once
        int hp = Game.at(values(), 4);
        Game.walkTo(10, 8);
        Game.playOn();
        assertEquals("生命-10", Game.get("GameCanvas", "changeMessage"));
        assertEquals(hp - 10, Game.at(values(), 4));
        // The thorn's counter, read at index 8 + 3, records a single firing.
        assertEquals(1, Game.at(Game.get("GameCanvas", "eventCounters"), 8 + 3));
    }

    @Test
    public void scriptEffectsWithNoTextPaintAndFlashingEffectsEndSoPlayGoesOn() {
        Game.newGame();
        Object lines = Game.get("GameCanvas", "scriptLines");
        javax.microedition.lcdui.Image frame = javax.microedition.lcdui.Image.createImage(128, 128);
        // These effects show no text, so only the painting and the return to screen 0 show that
        // each one runs and ends.
        for (int effect : new int[] {4, 5, 6, 14, 7, 8, 9}) {
            // each of map 0's lines starts the effect when '*' is pressed
            String[] onStar = new String[((String[]) lines).length];
            // Two hex digits carry the effect number; for example, 14 becomes "0e".
            java.util.Arrays.fill(onStar, String.format("K10@S%02x#", effect));
            Game.set("GameCanvas", "scriptLines", onStar);
            int[] painted = {0};
            Game.press('*');
            Game.waitFor("effect " + effect + " to end", 5000, () -> {
                if (Game.screen() == 4) {
                    // the frame the host paints while the effect runs
                    Game.call(Game.canvas(), "paint", frame.getGraphics());
                    painted[0]++;
                }
                return Game.screen() == 0;
            });
            // effectType still names the last effect after play resumes, which shows the one just
            // started ran.
            assertEquals(effect, Game.num("GameCanvas", "effectType"));
            assertTrue(painted[0] > 0);
        }
        // Puts the real lines back, since later tests in the same JVM share this game.
        Game.set("GameCanvas", "scriptLines", lines);
    }

    @Test
    public void aPlayerWalksThroughAllNineMapsToTheEndingAndBackToTheMenu() {
        Game.newGame();
        Game.walkTo(6, 0);
        waitForMap(1);
        Game.walkTo(11, 4);
        bump(Game.UP);
        Game.press('5');
        Game.playOn();
        Game.walkTo(15, 7);
        // Indexed by map; maps 0, 1 and 5 are left by their own steps, so their entries stay
        // empty.
        int[][] exits = {{}, {}, {4, 0}, {5, 0}, {6, 11}, {}, {5, 0}, {15, 9}};
        for (int map = 2; map <= 7; map++) {
            waitForMap(map);
            if (map == 5) {
                // The rock -5 blocks map 5's way out until '5' is pressed beside it.
                Game.walkTo(5, 3);
                Game.press('5');
                Game.waitFor("the rock to vanish", 5000, () -> !present(-5) && Game.screen() == 0);
                Game.walkTo(5, 0);
            } else {
                Game.walkTo(exits[map][0], exits[map][1]);
            }
        }
        waitForMap(8);
        // Reaching (5, 2) on map 8 starts the last dialog, and its pages lead to effect 15, the
        // ending.
        Game.walkTo(5, 2);
        Game.waitFor("the last dialog", 5000, () -> Game.screen() == 3);
        Game.waitFor("the ending", 5000, () -> {
            if (Game.screen() == 3) {
                Game.press('5');
            }
            return Game.screen() == 4 && Game.num("GameCanvas", "effectType") == 15;
        });
        assertEquals(5, Game.num("GameCanvas", "storyIndex"));
        // After the ending the game returns to the main menu, state 3, and drops the hero.
        Game.waitFor("the main menu", 10000, () -> Game.num("GameCanvas", "gameState") == 3);
        assertEquals(null, Game.get("GameCanvas", "hero"));
    }
}
