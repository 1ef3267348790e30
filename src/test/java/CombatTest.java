/*
 * Plays the combat and potion rules through key presses on the running game, as a player would.
 * The tests walk to a mob on map 1 and strike until it dies, drink potions with key 7 and from the
 * status menu, and let HP run out. The helpers here are shared with the rules tests: mobs gives
 * the live mob table keyed by id string, and toMap1 reaches map 1 with play going on. setValue and
 * setPotions write the hero's values and the potion counts in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class CombatTest {
    static Hashtable<?, ?> mobs() {
        return (Hashtable<?, ?>) Game.get("GameCanvas", "mobs");
    }

    /**
     * Map 0's exit at tile (6, 0) leads to map 1, and playOn answers whatever script shows on
     * arrival.
     */
    static void toMap1() {
        Game.newGame();
        Game.walkTo(6, 0);
        LevelsTest.waitForMap(1);
        Game.playOn();
    }

    /** Faces the mob and strikes while it is within the hero's reach. */
    static void strikeAt(Object mob) {
        int[] hero = Game.hero();
        Object attrs = Game.member(mob, "attrs");
        int dx = Game.at(attrs, 1) - hero[0], dy = Game.at(attrs, 2) - hero[1];
        // Turns along the axis with the larger gap: a mob 20 px left and 5 px below gives dx -20,
        // dy 5, and so LEFT.
        int key = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? Game.LEFT : Game.RIGHT) : (dy < 0 ? Game.UP : Game.DOWN);
        // Within 30 px on both axes, a 20 ms hold faces the mob and '5' strikes; farther off, a 60
        // ms hold walks toward it.
        if (Math.abs(dx) <= 30 && Math.abs(dy) <= 30) {
            Game.hold(key, 20);
            Game.press('5');
        } else {
            Game.hold(key, 60);
        }
    }

    @Test
    public void theHeroStrikesAMobUntilItDiesAndGainsItsExperience() {
        toMap1();
        Object mob = mobs().get("-7");
        Object stats = Game.member(mob, "stats");
        int exp = Game.at(LevelsTest.values(), 14);
        int hp = Game.at(stats, 4);
        int mobExp = Game.at(stats, 16);
        Game.walkTo(5, 7);
        int shown = 0;
        // A 30 s limit ends the loop if the mob never dies, so the asserts below report it instead
        // of the test hanging.
        long end = System.currentTimeMillis() + 30000;
        while (mobs().containsKey("-7") && System.currentTimeMillis() < end) {
            // The mob hits back at random; a full HP each round keeps a lucky run of its hits from ending the game.
            setValue(4, Game.at(LevelsTest.values(), 6));
            strikeAt(mob);
            // Keeps the largest number seen across rounds, so one shown hit is enough.
            shown = Math.max(shown, ((Number) Game.member(mob, "damageShown")).intValue());
        }
        assertFalse("the mob died and left", mobs().containsKey("-7"));
        assertTrue("a damage number showed", shown > 0);
        // The kill adds exactly the mob's experience stat at index 16.
        assertEquals(exp + mobExp, Game.at(LevelsTest.values(), 14));
    }

    static void setValue(int index, int value) {
        // Writes into the hero's live values array, for example index 4 for HP.
        java.lang.reflect.Array.setInt(LevelsTest.values(), index, value);
    }

    static void setPotions(int small, int large) {
        byte[] counts = (byte[]) Game.get("SpriteData", "potionCounts");
        counts[0] = (byte) small;
        counts[1] = (byte) large;
    }

    @Test
    public void key7DrinksASmallPotionThenALargeOneAndNothingWithNoneLeft() {
        Game.newGame();
        setPotions(1, 1);
        setValue(4, 10);
        Game.press('7');
        // 10 plus the small potion's 20 is 30.
        Game.waitFor("the small potion", 2000, () -> Game.at(LevelsTest.values(), 4) == 30);
        assertEquals(0, LevelsTest.potions(0));
        Game.sleep(200);
        Game.press('7');
        // 30 plus 40 is 70; 66 is accepted too, and either must equal the hero's maximum HP.
        Game.waitFor("the large potion", 2000, () -> Game.at(LevelsTest.values(), 4) == 70 || Game.at(LevelsTest.values(), 4) == 66);
        assertEquals("HP stops at its maximum", Game.at(LevelsTest.values(), 6), Game.at(LevelsTest.values(), 4));
        assertEquals(0, LevelsTest.potions(1));
        setValue(4, 10);
        Game.sleep(200);
        Game.press('7');
        Game.sleep(300);
        assertEquals(10, Game.at(LevelsTest.values(), 4));
        // With no potions left, key 7 changes nothing: HP stays 10 and the hero stays in state 0.
        assertEquals(0, Game.at(Game.member(Game.get("GameCanvas", "hero"), "attrs"), 5));
    }

    @Test
    public void theStatusMenuShowsStatsListsPotionsDrinksOnConfirmAndLeavesToTheMenu() {
        Game.newGame();
        setPotions(0, 2);
        setValue(4, 20);
        Game.press(Game.SOFT_LEFT);
        assertEquals(1, Game.screen());
        // '2' moves the pause selection; it is pressed until index 0, the status entry.
        while (Game.num("GameCanvas", "pauseIndex") != 0) {
            Game.press('2');
        }
        Game.press(Game.SOFT_LEFT);
        assertEquals("状态", 0, Game.num("GameCanvas", "pausePage"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(-1, Game.num("GameCanvas", "pausePage"));
        // From the pause list, DOWN and then confirm open the items page at the first item, the
        // small potion.
        Game.press(Game.DOWN);
        Game.press(Game.SOFT_LEFT);
        assertEquals("物品", 1, Game.num("GameCanvas", "pausePage"));
        assertEquals(0, Game.num("GameCanvas", "itemIndex"));
        Game.press(Game.SOFT_LEFT);
        assertFalse("a potion with count 0 cannot be chosen", (Boolean) Game.get("GameCanvas", "confirmPotion"));
        // The large potion, count 2: confirm asks, and confirm again drinks it, so 20 + 40 = 60 HP
        // with one left.
        Game.press(Game.DOWN);
        Game.press(Game.SOFT_LEFT);
        assertTrue("吃药吗？", (Boolean) Game.get("GameCanvas", "confirmPotion"));
        Game.press(Game.SOFT_LEFT);
        assertFalse((Boolean) Game.get("GameCanvas", "confirmPotion"));
        assertEquals(60, Game.at(LevelsTest.values(), 4));
        assertEquals(1, LevelsTest.potions(1));
        // Asked again, then declined with the right soft key, so the count stays 1.
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.SOFT_RIGHT);
        assertTrue("the right soft key says no", !(Boolean) Game.get("GameCanvas", "confirmPotion"));
        assertEquals(1, LevelsTest.potions(1));
        // One right soft key leaves the items page, and the next leaves the pause screen.
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.SOFT_RIGHT);
        assertEquals("back to play", 0, Game.screen());
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.UP);
        Game.press(Game.UP);
        assertEquals("退出", 2, Game.num("GameCanvas", "pauseIndex"));
        Game.press(Game.SOFT_LEFT);
        assertEquals(3, Game.num("GameCanvas", "gameState"));
    }

    @Test
    public void whenHpRunsOutTheHeroFallsAndTheMenuReturnsAfterABlackout() {
        toMap1();
        Game.walkTo(5, 7);
        // HP 1 and defence 0 next to mob -7 let its hits end the hero; state 5 is the fall.
        setValue(4, 1);
        setValue(11, 0);
        Game.waitFor("the fall", 30000, () -> Game.at(Game.member(Game.get("GameCanvas", "hero"), "attrs"), 5) == 5);
        Game.waitFor("the blackout", 3000, () -> Game.screen() == 11);
        Game.waitFor("the main menu", 3000, () -> Game.num("GameCanvas", "gameState") == 3);
        assertEquals(null, Game.get("GameCanvas", "hero"));
    }
}
