/*
 * Opens the high-score screen from the first menu item and checks the heading and five rows
 * against the default names strings[10..14] and scores 500 down to 100, then backs out to screen
 * 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: five names and scores joined by dots, at first the default names with 500..100. */
public class HighScoresTest {

    @Test
    public void defaultTable() {
        Phone.startToMenu();
        Phone.choose(1);
        Phone.waitForScreen(8);
        assertEquals(GameCanvas.strings[16], Phone.canvas.menuLines[0]);
        for (int row = 0; row < 5; row++) {
            String line = Phone.canvas.menuLines[row + 1];
            String name = GameCanvas.strings[10 + row], score = String.valueOf(500 - 100 * row);
            assertTrue(line, line.startsWith(name + ".") && line.endsWith("." + score));
            // Between name and score there must be one or more dots and nothing else.
            assertTrue(line, line.substring(name.length(), line.length() - score.length()).matches("\\.+"));
        }
        Phone.press(Phone.BACK);
        assertEquals(0, Phone.canvas.screenId);
    }
}
