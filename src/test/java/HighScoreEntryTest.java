/*
 * check() holds the loop, sets a score and state 44, then waits for state 43 or 38 to learn
 * whether the score ranks. Ranks accumulate over the three calls, so each one sees the table the
 * one before left. The name typed after the third is checked through the private name table and
 * its lengths.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Where a score ranks, and the multi-tap name entry. */
public class HighScoreEntryTest {

    private static void check(int score) {
        Phone.hold();
        GameCanvas.score = score;
        GameCanvas.state = 44;
        Phone.resume();
        Phone.waitFor("the high-score check", 2000, new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.state == 43 || GameCanvas.state == 38;
            }
        });
    }

    @Test
    public void rankAndMultiTap() {
        Phone.startToMenu();
        check(100);
        assertEquals("an equal last score does not rank", 38, GameCanvas.state);
        check(600);
        assertEquals(0, Phone.field(Phone.canvas, "slot"));
        Phone.press(Phone.SELECT);
        Phone.waitForState(38, 2000);
        // After 600 entered, the table reads 600, 500, 400, 300, 200, so 400 ties at index 2 and
        // goes below it into slot 3.
        check(400);
        assertEquals("below the equal score", 3, Phone.field(Phone.canvas, "slot"));

        // 2 four times comes round to A; 7 has four letters
        Phone.press("2222");
        assertEquals('A', GameCanvas.nameChars[0]);
        Phone.press("7777");
        // Pressing 7 after 2 fixed the A and moved the cursor; four presses of 7 end on its fourth
        // letter, s.
        assertEquals(1, GameCanvas.nameCursor);
        assertEquals('s', GameCanvas.nameChars[1]);
        // a pause fixes the letter, so the same key starts the next one
        Phone.waitFor("the cursor to move on", 3000, new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.nameCursor == 2;
            }
        });
        Phone.press("7");
        assertEquals('p', GameCanvas.nameChars[2]);
        // the right soft key deletes the letter, then steps back
        Phone.press(Phone.BACK);
        Phone.press(Phone.BACK);
        assertEquals(1, GameCanvas.nameCursor);
        // The deleted letter reads 0xffff; typing 9 then gives w, so the name becomes Aw with
        // length 2.
        assertEquals(0xffff, GameCanvas.nameChars[1]);
        Phone.press("9");
        Phone.press(Phone.SELECT);
        Phone.waitForState(38, 2000);

        // 600 and the second 400 pushed out 200 and 100, and the default name for 300,
        // strings[12], moved down to slot 4.
        assertArrayEquals(new int[] {600, 500, 400, 400, 300}, GameCanvas.highScores);
        char[][] names = (char[][]) Phone.field(Phone.canvas, "nameTable");
        byte[] lengths = (byte[]) Phone.field(Phone.canvas, "nameLengths");
        assertEquals("AAA", String.valueOf(names[0], 0, lengths[0]));
        assertEquals("Aw", String.valueOf(names[3], 0, lengths[3]));
        assertEquals(GameCanvas.strings[12], String.valueOf(names[4], 0, lengths[4]));
    }
}
