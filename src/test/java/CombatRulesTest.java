/*
 * Checks hit, damage, reward, level-up and curse rules by calling the hero's and mob's methods
 * directly on map 1. The status screen stays open for the whole class, so the game's own loop does
 * not move anything between calls. Tower and Mob both draw from one shared queue of rolls, so each
 * test fixes the outcome by queuing numbers in the order the game draws them. Before each test the
 * curse flags, stride and messages are reset, and a new hero and mob -7 are made.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The combat rules of Tower and Mob, run on map 1's live hero and mob while the status screen holds play still. */
public class CombatRulesTest {
    /** The game's own Random fields, fixed to the rolls a test names (raw values; the code takes abs and modulo). */
    static final class Rolls extends Random {
        /**
         * Shared by Tower and Mob, so a test queues the rolls of both classes in one combined
         * order, first in, first out.
         */
        final ArrayDeque<Integer> rolls = new ArrayDeque<>();

        @Override
        public int nextInt() {
            // An empty queue answers 999 instead of failing, so draws a test does not queue still
            // get a value.
            return rolls.isEmpty() ? 999 : rolls.poll();
        }
    }

    static final Rolls ROLLS = new Rolls();
    static Object hero;
    static Object mob;

    @BeforeClass
    public static void pauseNextToAMobOnMap1() {
        // Runs once for the class: it reaches map 1, and the left soft key then opens the status
        // screen, which is never closed here.
        CombatTest.toMap1();
        Game.press(Game.SOFT_LEFT);
        assertEquals(1, Game.screen());
        Game.set("Tower", "random", ROLLS);
        Game.set("Mob", "random", ROLLS);
    }

    @Before
    public void freshHeroAndMob() {
        ROLLS.rolls.clear();
        // A stone or slow curse left by an earlier test would change defence or stride, so every
        // flag is cleared and the stride reset to 7, the value the slow-curse test expects back.
        for (String flag : new String[] {"blindCurseActive", "stoneCurseActive", "slowCurseActive", "curseFailedActive", "levelUp"}) {
            Game.set("Tower", flag, false);
        }
        Game.set("Tower", "baseStride", (byte) 7);
        ((Vector<?>) Game.get("Tower", "messages")).clear();
        // The hero is read back from the canvas after createHero, so each test works on the one
        // just made.
        Game.call(Game.canvas(), "createHero", 10, 5, 5, 0);
        hero = Game.get("GameCanvas", "hero");
        // mob -7, level 11, level kind 0, put just left of the hero, who faces left
        Game.call(Game.canvas(), "spawnMapObject", 1, -7, 3, 5);
        mob = CombatTest.mobs().get("-7");
        Game.call(hero, "updateRange");
    }

    /**
     * Hero values by index as these tests use them: 3 money, 4 HP, 10 attack, 11 defence, 14
     * experience, 15 experience still needed, 20 a counter that wraps past 200.
     */
    static int hv(int index) {
        return Game.at(Game.member(hero, "values"), index);
    }

    /**
     * Mob stats by index as used here: 1 its kind, 4 HP, 6 the full HP that the half is taken of,
     * 10 attack, 11 defence.
     */
    static int mv(int index) {
        return Game.at(Game.member(mob, "stats"), index);
    }

    static void setMob(int index, int value) {
        ((int[]) Game.member(mob, "stats"))[index] = value;
    }

    static void roll(Integer... values) {
        ROLLS.rolls.addAll(Arrays.asList(values));
    }

    @Test
    public void aHitLandsOnARollUpToTheHitChanceAndDealsAttackTimesVarianceTimesCritLessDefence() {
        // A large HP, so the blows below only lower it; a kill would change the mob's state and
        // give rewards.
        setMob(4, 500);
        int attack = hv(10), defence = mv(11);
        // Hit roll 80 is within the hit chance, variance roll 5 yields 95 percent, and 99 gives no
        // critical, so damage = attack * 95 / 100 - defence.
        roll(80, 5, 99);
        Game.call(hero, "attackEnemies");
        int damage = attack * 95 / 100 - defence;
        assertEquals(500 - damage, mv(4));
        assertEquals("the mob reels", 3, Game.at(Game.member(mob, "attrs"), 5));
        assertEquals("and turns to face the hero", 1, Game.at(Game.member(mob, "attrs"), 6));
        assertEquals(damage, ((Number) Game.member(mob, "damageShown")).intValue());
        // level 10: a hit chance of 10 / 6 + 80 = 81
        roll(82);
        Game.call(hero, "attackEnemies");
        assertEquals("a roll above the hit chance misses", 500 - damage, mv(4));
        // Roll 0 hits, 19 yields 109 percent and the last 0 doubles the blow: attack 20 and
        // defence 5 would give 20 * 109 / 100 * 2 - 5 = 21 * 2 - 5 = 37.
        roll(0, 19, 0);
        Game.call(hero, "attackEnemies");
        int crit = attack * 109 / 100 * 2 - defence;
        assertEquals(500 - damage - crit, mv(4));
        // Defence 1000 outweighs any blow this hero deals, so only the minimum remains.
        setMob(11, 1000);
        roll(0, 0, 99);
        Game.call(hero, "attackEnemies");
        assertEquals("a blow always does at least 1", 500 - damage - crit - 1, mv(4));
    }

    @Test
    public void aKillingBlowKillsAndRewardsExperienceMoneyAndAPotionByTheirRolls() {
        setMob(4, 1);
        int exp = hv(14), toNext = hv(15), money = hv(3), large = LevelsTest.potions(1);
        // Three rolls give a hit without a critical, then 40, 3 and 1 decide the drops; the
        // level-11 mob's experience is 11 * 11 / 4 + 4 = 30 + 4 = 34.
        roll(0, 0, 99, 40, 3, 1);
        Game.call(hero, "attackEnemies");
        assertEquals("dying", 4, Game.at(Game.member(mob, "attrs"), 5));
        assertEquals(exp + 11 * 11 / 4 + 4, hv(14));
        assertEquals(toNext - (11 * 11 / 4 + 4), hv(15));
        assertEquals(11, hv(20));
        assertEquals(Arrays.asList("1", "2"), Game.get("Tower", "messages"));
        assertEquals(money + 110, hv(3));
        assertEquals(large + 1, LevelsTest.potions(1));
        assertEquals("大血药水", Game.get("Tower", "lastItemName"));

        // Resets hero and mob within the test, so the second kill starts from the same values.
        freshHeroAndMob();
        setMob(4, 1);
        // 41 and 4 are each one above the rolls that paid out, so the test expects no message at
        // all.
        roll(0, 0, 99, 41, 4);
        Game.call(hero, "attackEnemies");
        assertTrue("rolls above the chances drop nothing", ((Vector<?>) Game.get("Tower", "messages")).isEmpty());
    }

    @Test
    public void enoughExperienceRaisesTheLevelWithItsValuesAndTheCounterWrapsPast200() {
        // One point short of the next level, so the kill's 34 is enough; the counter at 195 plus
        // the mob's 11 makes 206, which is expected back as 6.
        setMob(4, 1);
        ((int[]) Game.member(hero, "values"))[15] = 1;
        ((int[]) Game.member(hero, "values"))[20] = 195;
        roll(0, 0, 99);
        Game.call(hero, "attackEnemies");
        assertTrue((Boolean) Game.get("Tower", "levelUp"));
        // level 11: base 11 + 121 / 5 + 7 = 42
        assertEquals(11, hv(1));
        assertEquals(16, hv(2));
        assertEquals(72, hv(4));
        assertEquals(72, hv(6));
        assertEquals(24, hv(5));
        assertEquals(21, hv(10));
        assertEquals(363, hv(15));
        assertEquals(6, hv(20));
        assertEquals(1, hv(19));
    }

    @Test
    public void aMobHitCostsAttackTimesVarianceLessDefenceAtLeast4AndKnocksTheHeroBack() {
        int hp = hv(4);
        // In the test's formula, roll 10 yields 100 percent; where defence cancels the blow, the
        // floor of 4 applies instead.
        roll(0, 10, 99);
        Game.call(mob, "attackPlayer");
        int damage = Math.max(4, mv(10) * 100 / 100 - hv(11));
        assertEquals(hp - damage, hv(4));
        Object attrs = Game.member(hero, "attrs");
        assertEquals("hit", 3, Game.at(attrs, 5));
        // State 0 clears the hit state 3 before the next blow.
        Game.call(hero, "setState", 0);
        ((int[]) Game.member(hero, "values"))[4] = 3;
        // With 3 HP, even the minimum of 4 damage is lethal, so state 5, the fall, is expected.
        roll(0, 10, 99);
        Game.call(mob, "attackPlayer");
        assertEquals("falls", 5, Game.at(attrs, 5));
    }

    /**
     * Steps the hero's own update as the game loop would; -128 matches none of Game's key
     * constants.
     */
    static void update(int times, int key) {
        for (int i = 0; i < times; i++) {
            Game.call(hero, "update", key);
        }
    }

    @Test
    public void aKindOneMobBelowHalfHpCursesTheHeroAndEachCurseWearsOff() {
        // Kind 1 with HP one below half makes the mob curse instead of strike; in these tests the
        // second roll picks the curse: 0 blind, 1 stone, 2 slow.
        setMob(1, 1);
        setMob(4, mv(6) / 2 - 1);
        roll(20, 0);
        Game.call(mob, "attackPlayer");
        assertTrue("盲之诅咒", (Boolean) Game.get("Tower", "blindCurseActive"));
        assertEquals(40, hv(8));
        Game.call(hero, "setState", 0);
        // The curse tried while blindness is still on is reported as a failed curse.
        roll(0);
        Game.call(mob, "attackPlayer");
        assertTrue("a second curse has no effect: 诅咒无效", (Boolean) Game.get("Tower", "curseFailedActive"));
        // The failed-curse notice ends within 21 updates, and blindness within 61 in all, taking
        // value 8 from 40 back to 80.
        update(21, -128);
        assertFalse((Boolean) Game.get("Tower", "curseFailedActive"));
        update(40, -128);
        assertFalse((Boolean) Game.get("Tower", "blindCurseActive"));
        assertEquals(80, hv(8));

        Game.call(hero, "setState", 0);
        // Stone doubles defence and stops walking; both end within 16 updates.
        int defence = hv(11);
        roll(0, 1);
        Game.call(mob, "attackPlayer");
        assertTrue("石化诅咒", (Boolean) Game.get("Tower", "stoneCurseActive"));
        assertEquals(defence * 2, hv(11));
        int x = Game.hero()[0];
        update(5, Game.LEFT);
        assertEquals("a stone hero does not move", x, Game.hero()[0]);
        update(16, -128);
        assertFalse((Boolean) Game.get("Tower", "stoneCurseActive"));
        assertEquals(defence, hv(11));

        Game.call(hero, "setState", 0);
        roll(0, 2);
        Game.call(mob, "attackPlayer");
        assertTrue("减速诅咒", (Boolean) Game.get("Tower", "slowCurseActive"));
        // Slow lowers the stride from 7 to 5 until it wears off within 61 updates.
        assertEquals(5, Game.num("Tower", "baseStride"));
        update(61, -128);
        assertEquals(7, Game.num("Tower", "baseStride"));

        Game.call(hero, "setState", 0);
        // At exactly half HP the same kind-1 mob strikes, and rolls 0, 0, 99 make a plain hit.
        setMob(4, mv(6) / 2);
        int hp = hv(4);
        roll(0, 0, 99);
        Game.call(mob, "attackPlayer");
        assertFalse("at half HP or more it only hits", (Boolean) Game.get("Tower", "blindCurseActive"));
        assertTrue(hv(4) < hp);
    }
}
