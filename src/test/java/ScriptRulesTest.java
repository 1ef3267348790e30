/*
 * Tests the script engine's conditions, key matching, event counters and dialog layout by calling
 * GameCanvas methods reflectively on a new game on map 0. holds replaces the script with one line
 * and evaluates it with checkCondition, and the other tests set fields directly and then call the
 * method under test. All tests share one live canvas, so a field changed by one test stays changed
 * unless it is set back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The script engine's rules, run on the live game while its status screen holds the scripts still. */
public class ScriptRulesTest {
    @BeforeClass
    public static void pauseOnMap0() {
        Game.newGame();
        Game.press(Game.SOFT_LEFT);
        assertEquals(1, Game.screen());
    }

    static Object call(String name, Object... args) {
        return Game.call(Game.canvas(), name, args);
    }

    static boolean holds(String condition) {
        Game.set("GameCanvas", "scriptLines", new String[] {condition + "@#"});
        return (Boolean) call("checkCondition", 0);
    }

    @Test
    public void conditionsChainWithAndStoppingAtAFalseClauseAndOrStoppingAtATrueOne() {
        // the opening (line 0) ran once; line 1 has not run
        assertTrue(holds("E001"));
        assertFalse(holds("E000"));
        assertTrue(holds("E001&E010"));
        assertFalse(holds("E000&E010"));
        assertFalse(holds("E001&E011"));
        assertTrue(holds("E000|E010"));
        assertTrue(holds("E001|E011"));
        assertFalse(holds("E000|E011"));
        // the hero stands at pixel 88,152 (tile 5,9); area bounds take whole tiles, both ends included
        assertTrue(holds("C005090509"));
        assertTrue(holds("C000000509"));
        assertFalse(holds("C006090609"));
        assertFalse(holds("C0050a050a"));
        // next to an object: within 16 px on both axes; the elder stands at tile 2,4
        assertFalse(holds("C100040000"));
        // objects present and gone
        assertTrue(holds("H1004"));
        assertFalse(holds("H0004"));
        assertFalse(holds("L04"));
        assertFalse(holds("H1006"));
        assertTrue(holds("L06"));
    }

    @Test
    public void keyConditionsMatchDigitsArrowsSoftKeysStarAndHash() {
        // Each pair is a K code and a key value that must satisfy it: code 2 takes -1 or '2', code
        // 5 takes -5 or '5', codes 0x0e and 0x0f take -6 and -7.
        int[][] matches = {{2, -1}, {2, '2'}, {8, -2}, {4, -3}, {6, -4}, {5, -5}, {5, '5'}, {7, '7'}, {0x0e, -6},
                {0x0f, -7}, {0x10, '*'}, {0x11, '#'}};
        for (int[] match : matches) {
            Game.set("GameCanvas", "currentKey", match[1]);
            assertTrue(match[0] + " / " + match[1], holds(String.format("K%02x", match[0])));
        }
        // -128 matches no code, and -1, a key for code 2, must not satisfy code 8.
        Game.set("GameCanvas", "currentKey", -128);
        assertFalse(holds("K05"));
        Game.set("GameCanvas", "currentKey", -1);
        assertFalse(holds("K08"));
        Game.set("GameCanvas", "currentKey", 0);
        assertFalse("0 is the cleared key, not digit 0", holds("K00"));
    }

    @Test
    public void aFinishedLineCountsOnItsGlobalCounterAfterTheLinesOfEarlierMaps() {
        Game.set("GameCanvas", "scriptMapId", (byte) 4);
        // maps 0-3 hold 8 + 9 + 5 + 5 lines
        assertEquals(29, call("eventIndex", 2));
        byte[] counters = (byte[]) Game.get("GameCanvas", "eventCounters");
        int before = counters[29];
        Game.set("GameCanvas", "currentScriptIndex", (short) 2);
        Game.set("GameCanvas", "currentScript", "#");
        call("executeScript");
        assertEquals(before + 1, counters[29]);
        Game.set("GameCanvas", "scriptMapId", (byte) 0);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void dialogTextBreaksIntoTwoLinePagesAtStarsAndHashesAndHashSwitchesTheSpeakerFromTheNextPage() {
        // '*' ends a page and '#' ends one and switches the speaker from "0" to "1"; the text
        // after '#' must wrap to lines under 88 px that join back to it.
        String text = "一二三*四五#六七八九十一二三四五六七八九十一二三四五六七";
        Game.set("GameCanvas", "dialogText", text);
        call("layoutText", text, 88);
        Vector<String[]> pages = (Vector<String[]>) Game.get("GameCanvas", "pages");
        Vector<String> speakers = (Vector<String>) Game.get("GameCanvas", "pageSpeakers");
        assertEquals(pages.size(), Game.num("GameCanvas", "pageCount"));
        // Each page holds two lines, the second null when the text fits on one.
        assertArrayEquals(new String[] {"一二三", null}, pages.get(0));
        assertArrayEquals(new String[] {"四五", null}, pages.get(1));
        assertEquals("0", speakers.get(0));
        assertEquals("0", speakers.get(1));
        StringBuilder rest = new StringBuilder();
        javax.microedition.lcdui.Font font = (javax.microedition.lcdui.Font) Game.get("GameCanvas", "gameFont");
        for (int page = 2; page < pages.size(); page++) {
            assertEquals("1", speakers.get(page));
            for (String line : pages.get(page)) {
                if (line != null) {
                    assertTrue(line, font.stringWidth(line) < 88);
                    rest.append(line);
                }
            }
        }
        assertTrue("a long speech wraps", pages.size() > 3 || pages.get(2)[1] != null);
        assertEquals(text.substring(text.indexOf('#') + 1), rest.toString());
    }
}
