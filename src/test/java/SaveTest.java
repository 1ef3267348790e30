/*
 * Checks the save point and the continue entry on the live game. continueGame picks the menu's
 * entry at index 1, and toSavePrompt opens the save point's dialog on map 1 and steps to its save
 * question. Test b snapshots the hero, the values and two mobs into the static fields just before
 * saving, and test c compares the loaded game against them, so c needs b to have run. Test d calls
 * saveGame and loadGame directly with marked values in every saved field. Test e checks that
 * hiding the display during play leads to the status screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The record store lives as long as this test JVM, so the tests run in name order: no save, save, continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * Tile column, tile row, attrs[5] and attrs[6] of mobs -6 and -7 at save time, keyed by id;
     * written by test b, read by test c.
     */
    static final Hashtable<String, int[]> mobsAtSave = new Hashtable<>();
    static int[] heroAtSave;
    static int[] valuesAtSave;

    static void continueGame() {
        MenuTest.toMenu();
        // DOWN steps until entry 1 is highlighted, then the left soft key chooses it.
        while (Game.num("GameCanvas", "menuIndex") != 1) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.SOFT_LEFT);
    }

    static void toSavePrompt() {
        // The hero is placed at tile 8,3, pushes UP against the save point and presses '5' to open
        // its dialog.
        Game.walkTo(8, 3);
        LevelsTest.bump(Game.UP);
        Game.press('5');
        Game.waitFor("the save point's dialog", 3000, () -> Game.screen() == 3);
        // Dialog type 15 opens on page 0, and '5' moves on to page 1, the question.
        assertEquals(15, Game.num("GameCanvas", "dialogType"));
        assertEquals(0, Game.num("GameCanvas", "pageIndex"));
        Game.press('5');
        assertEquals("要存储吗？", 1, Game.num("GameCanvas", "pageIndex"));
    }

    @Test
    public void a_continueWithNoSaveStartsANewGame() {
        continueGame();
        Game.waitFor("the prologue", 8000, () -> Game.num("GameCanvas", "gameState") == 4 && Game.screen() == 4
                && Game.num("GameCanvas", "effectType") == 2);
        assertEquals(0, Game.num("GameCanvas", "mapId"));
    }

    @Test
    public void b_theSavePointRefillsAndSavesOnTheLeftSoftKeyOnly() {
        CombatTest.toMap1();
        // Values 4 and 5 are lowered first so the assertions show the save point setting them back
        // to values 6 and 7.
        CombatTest.setValue(4, 5);
        CombatTest.setValue(5, 1);
        toSavePrompt();
        assertEquals("血气完全恢复！", Game.at(LevelsTest.values(), 6), Game.at(LevelsTest.values(), 4));
        assertEquals(Game.at(LevelsTest.values(), 7), Game.at(LevelsTest.values(), 5));
        // Declining with the right soft key leaves saveBuffer null.
        Game.press(Game.SOFT_RIGHT);
        assertTrue("closed", Game.screen() != 3);
        assertEquals("not saved", null, Game.get("GameCanvas", "saveBuffer"));
        Game.playOn();
        // the guard's talk opens the door in the wall: a changed tile and a counter
        Game.walkTo(11, 4);
        LevelsTest.bump(Game.UP);
        Game.press('5');
        Game.playOn();
        toSavePrompt();
        // attrs[1] and attrs[2] are pixel positions, so dividing by 16 gives the tile; test c
        // checks the respawn against these tiles.
        for (String id : new String[] {"-6", "-7"}) {
            int[] attrs = (int[]) Game.member(CombatTest.mobs().get(id), "attrs");
            mobsAtSave.put(id, new int[] {attrs[1] / 16, attrs[2] / 16, attrs[5], attrs[6]});
        }
        // Cloned because play changes the live arrays after the save.
        heroAtSave = ((int[]) Game.member(Game.get("GameCanvas", "hero"), "attrs")).clone();
        valuesAtSave = ((int[]) LevelsTest.values()).clone();
        Game.press(Game.SOFT_LEFT);
        assertEquals("保存成功！", 2, Game.num("GameCanvas", "pageIndex"));
        assertTrue(Game.get("GameCanvas", "saveBuffer") != null);
        Game.press('5');
        Game.playOn();
    }

    @Test
    public void c_continueLoadsTheSaveWithEverythingWhereItWas() {
        // play on after the save: walk away, spend potions, then leave to the menu
        CombatTest.setPotions(0, 0);
        Game.walkTo(7, 8);
        continueGame();
        Game.waitFor("map 1", 8000, () -> Game.num("GameCanvas", "gameState") == 4 && Game.screen() == 0);
        assertEquals(1, Game.num("GameCanvas", "mapId"));
        int[] hero = (int[]) Game.member(Game.get("GameCanvas", "hero"), "attrs");
        assertEquals(heroAtSave[1], hero[1]);
        assertEquals(heroAtSave[2], hero[2]);
        assertEquals("facing", heroAtSave[6], hero[6]);
        assertArrayEquals("level, HP, MP, money and the rest", valuesAtSave, (int[]) LevelsTest.values());
        assertEquals(-1, ((byte[][]) Game.get("GameCanvas", "objectLayer"))[hero[2] / 16][hero[1] / 16]);
        // The counts were zeroed before continuing, so 3 and 1 can only come from the save.
        assertEquals(3, LevelsTest.potions(0));
        assertEquals(1, LevelsTest.potions(1));
        assertEquals("the door stays open", 0, ((byte[][]) Game.get("GameCanvas", "objectLayer"))[4][12]);
        assertEquals("the guard's talk stays done", 1, Game.at(Game.get("GameCanvas", "eventCounters"), 10));
        assertTrue("objects removed on map 0 stay removed", ((Hashtable<?, ?>) Game.get("GameCanvas", "removedObjects")).containsKey("00-5"));
        assertTrue(LevelsTest.present(-4));
        assertTrue(LevelsTest.present(-5));
        for (String id : mobsAtSave.keySet()) {
            int[] attrs = (int[]) Game.member(CombatTest.mobs().get(id), "attrs");
            int[] saved = mobsAtSave.get(id);
            // respawned at the centre of the saved tile; a mob that was chasing may have taken a step since
            assertTrue(id, Math.abs(saved[0] * 16 + 8 - attrs[1]) <= 16 && Math.abs(saved[1] * 16 + 8 - attrs[2]) <= 16);
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void d_everyFieldTheSaveWritesComesBackFromTheLoad() {
        // The status screen stops play, so nothing moves the marked values before the save.
        Game.press(Game.SOFT_LEFT);
        assertEquals("the status screen holds play still", 1, Game.screen());
        Object hero = Game.get("GameCanvas", "hero");
        int[] attrs = (int[]) Game.member(hero, "attrs");
        int[] values = (int[]) LevelsTest.values();
        for (int i = 0; i < values.length; i++) {
            // Distinct marks 1000 + i make any value that is swapped or dropped on the way show
            // up.
            values[i] = 1000 + i;
        }
        attrs[6] = 3;
        byte[] counters = (byte[]) Game.get("GameCanvas", "eventCounters");
        counters[0] = 5;
        counters[254] = -3;
        ((Hashtable<String, Object>) Game.get("GameCanvas", "removedObjects")).put("07-9", "");
        ((Hashtable<String, String>) Game.get("GameCanvas", "tileOverrides")).put("080a0b", "-128");
        CombatTest.setPotions(7, 9);
        int[] npc = (int[]) Game.member(((Hashtable<?, ?>) Game.get("GameCanvas", "npcs")).get("-5"), "attrs");
        npc[1] = 300;
        npc[2] = 140;
        npc[6] = 1;
        int[] mob = (int[]) Game.member(CombatTest.mobs().get("-7"), "attrs");
        mob[1] = 40;
        mob[2] = 120;
        mob[5] = 3;
        mob[6] = 2;
        int[] attrsAtSave = attrs.clone();
        Hashtable<?, ?> removedAtSave = (Hashtable<?, ?>) ((Hashtable<?, ?>) Game.get("GameCanvas", "removedObjects")).clone();
        Object tilesAtSave = ((Hashtable<?, ?>) Game.get("GameCanvas", "tileOverrides")).clone();
        // After saving, mapId, eventCounters and potions are overwritten, so the assertions can
        // only pass if loadGame restores them.
        Game.call(Game.type("GameCanvas"), "saveGame");
        Game.set("GameCanvas", "mapId", (byte) 3);
        Game.set("GameCanvas", "eventCounters", new byte[1]);
        CombatTest.setPotions(0, 0);
        assertTrue((Boolean) Game.call(Game.type("GameCanvas"), "loadGame"));
        assertEquals(1, Game.num("GameCanvas", "mapId"));
        // The load is checked through savedAttrs, savedValues, savedNpcs and savedMobs; an npc row
        // is id, x, y, a 0 and attrs[6], a mob row is id, x, y, attrs[5] and attrs[6].
        assertArrayEquals(attrsAtSave, (int[]) Game.get("GameCanvas", "savedAttrs"));
        assertArrayEquals(values, (int[]) Game.get("GameCanvas", "savedValues"));
        assertArrayEquals(counters, (byte[]) Game.get("GameCanvas", "eventCounters"));
        assertEquals(removedAtSave.keySet(), ((Hashtable<?, ?>) Game.get("GameCanvas", "removedObjects")).keySet());
        assertEquals(tilesAtSave, Game.get("GameCanvas", "tileOverrides"));
        assertEquals(7, LevelsTest.potions(0));
        assertEquals(9, LevelsTest.potions(1));
        int[][] npcs = (int[][]) Game.get("GameCanvas", "savedNpcs");
        int[][] mobs = (int[][]) Game.get("GameCanvas", "savedMobs");
        assertEquals(2, npcs.length);
        assertEquals(2, mobs.length);
        // anyMatch is used because the rows come from Hashtables, whose order is not fixed.
        assertTrue(java.util.Arrays.stream(npcs).anyMatch(n -> java.util.Arrays.equals(n, new int[] {-5, 300, 140, 0, 1})));
        assertTrue(java.util.Arrays.stream(mobs).anyMatch(m -> java.util.Arrays.equals(m, new int[] {-7, 40, 120, 3, 2})));
    }

    @Test
    public void e_hidingTheGameDuringPlayOpensTheStatusScreenWhenItShowsAgain() {
        // Two right soft key presses return to play before the canvas is hidden.
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.SOFT_RIGHT);
        Game.playOn();
        Object game = Game.canvas();
        // Showing another Displayable hides the canvas and sets resumeToStatus; showing the canvas
        // again must open screen 1 and clear the flag.
        Game.display().setCurrent(new javax.microedition.lcdui.Form("来电"));
        Game.waitFor("the game to be hidden", 3000, () -> (Boolean) Game.get("GameCanvas", "resumeToStatus"));
        Game.display().setCurrent((javax.microedition.lcdui.Displayable) game);
        Game.waitFor("the status screen", 3000, () -> Game.screen() == 1);
        assertFalse((Boolean) Game.get("GameCanvas", "resumeToStatus"));
    }
}
