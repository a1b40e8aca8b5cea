/*
 * Drives the help screen through Phone's key helpers: it opens menu item 3 and checks that every
 * wrapped line fits 96 pixels of the small font. It also checks that wrapping loses no characters
 * of the source text, then scrolls and backs out to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: a text screen wraps its text to 96 pixels at | and ^, scrolls, and goes back. */
public class TextScreensTest {

    @Test
    public void helpWrapsScrollsAndGoesBack() {
        Phone.startToMenu();
        Phone.choose(3);
        Phone.waitForScreen(2);
        GameCanvas c = Phone.canvas;
        assertEquals("read-only once wrapped", 2, c.menuKind);
        String text = GameCanvas.strings[54].split("/")[4];
        StringBuilder joined = new StringBuilder();
        for (int line = 1; line <= c.itemCount; line++) {
            assertTrue(c.menuLines[line], GameCanvas.smallFont.stringWidth(c.menuLines[line].trim()) <= 96);
            joined.append(c.menuLines[line]).append(c.menuLines[line].length() == 0 ? "^" : "|");
        }
        // | ends a line; ^ ends it and leaves an empty one
        assertEquals("arrows or 1-9.", c.menuLines[2]);
        assertEquals("Fire with 5.", c.menuLines[3]);
        assertEquals("right soft key.", c.menuLines[7]);
        assertEquals("", c.menuLines[8]);
        // Separators and spaces are stripped from both sides, because wrapping can trim spaces and
        // turn breaks into line ends.
        assertEquals(text.replace("|", "").replace("^", "").replace(" ", ""),
            joined.toString().replace("|", "").replace("^", "").replace(" ", ""));

        Phone.press(Phone.DOWN);
        assertTrue("down scrolls", c.targetOffset < 0);
        Phone.press(Phone.UP);
        assertEquals(0, c.targetOffset);
        // Back returns to screen 0 and state 38, the state the menu is shown in.
        Phone.press(Phone.BACK);
        assertEquals(0, c.screenId);
        assertEquals(38, GameCanvas.state);
    }
}
