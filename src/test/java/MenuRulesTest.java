/*
 * The loop is held once for the whole class, so the tests call setScreen and handleMenuInput
 * straight from the test thread. formatAndWrapping rewrites strings[55], which screen 3 reads
 * here, and checks header parsing and wrapping. returnCodes drives key() through several screens
 * and checks each returned code and the screen switched to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** setScreen's menu format and handleMenuInput's return codes, with the game loop held. */
public class MenuRulesTest {

    /**
     * Sets the highlight and clears both delays, then leaves the key pending, so handleMenuInput
     * acts on it within this one call.
     */
    private static int key(int code, int item) {
        Phone.canvas.selectedItem = item;
        Phone.canvas.cooldownTicks = 0;
        Phone.canvas.inputDelay = 0;
        GameCanvas.lastKeyCode = code;
        GameCanvas.keyPending = true;
        return Phone.canvas.handleMenuInput();
    }

    @BeforeClass
    public static void start() {
        Phone.startToMenu();
        Phone.hold();
    }

    @Test
    public void formatAndWrapping() {
        GameCanvas c = Phone.canvas;
        // A count of 12 in two digits, less the title, gives 11 items; both 1 fields become kind
        // and font.
        GameCanvas.strings[55] = "1/12/1/Title/a/b/c/d/e/f/g/h/i/j/k/";
        c.setScreen(3);
        assertEquals("a two-digit count, less the title", 11, c.itemCount);
        assertEquals(1, c.fontIndex);
        assertEquals(1, c.menuKind);
        assertEquals("k", c.menuLines[11]);

        GameCanvas.strings[55] = "1-5/0/T/";
        // Switching to screen 2 and back makes screen 3 load again from the changed string.
        c.setScreen(2);
        c.setScreen(3);
        assertNull("a malformed header leaves the screen empty", c.menuLines[0]);

        // | ends a line and ^ adds an empty one; "four five six " is 14 characters and adding
        // "seven " would reach 20, past 16, so it wraps; "seven eight " is 12 and "nine " would
        // make 17.
        GameCanvas.strings[55] = "4/2/1/T/one two|three^four five six seven eight nine ten /";
        c.setScreen(2);
        c.setScreen(3);
        assertEquals(2, c.menuKind);
        assertEquals("one two", c.menuLines[1]);
        assertEquals("three", c.menuLines[2]);
        assertEquals("", c.menuLines[3]);
        // a line holds 16 characters of 6 pixels
        assertEquals("four five six ", c.menuLines[4]);
        assertEquals("seven eight ", c.menuLines[5]);
        assertEquals("nine ten ", c.menuLines[6]);
        assertEquals(6, c.itemCount);
    }

    @Test
    public void returnCodes() {
        GameCanvas c = Phone.canvas;
        Phone.setField(c, "hasSave", false);
        // Screen 1 then 0 makes the main menu rebuild with the new hasSave.
        c.setScreen(1);
        c.setScreen(0);
        assertEquals("new game", 10, key('5', 0));
        // continue is hidden, so the second item is the high scores
        assertEquals(0, key('5', 1));
        assertEquals(8, c.screenId);
        Phone.setField(c, "hasSave", true);
        c.setScreen(0);
        assertEquals("continue", 11, key(Phone.SELECT, 1));
        // With continue showing, exit sits at index 6; index 3 opens the options and returns 0.
        assertEquals("exit", 999, key('5', 6));
        assertEquals(0, key('5', 3));
        assertEquals("options", 1, c.screenId);
        assertEquals("back from the options", 1, key(Phone.BACK, 0));
        assertEquals(0, c.screenId);

        c.setScreen(4);
        assertEquals("back from the pause menu", 100, key(Phone.BACK, 0));
        c.setScreen(5);
        assertEquals("the difficulty, counted from 1", 2, key('5', 1));
        // The call before used up the pending key, so there is nothing to act on.
        assertEquals("no key, no code", 0, c.handleMenuInput());
    }
}
