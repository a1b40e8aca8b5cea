/*
 * Goes from the main menu into new game: the difficulty list shows two entries, then three once
 * hasBonus is set. The second entry sets difficulty 1 and opens the intro on screen 6, whose
 * scrollOffset falls over time. Pressing 5 skips it and starts level 1; the renderer's frame
 * counter then rises.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 6: new game, the difficulty list, the intro scroll that 5 skips, then the level starts. */
public class NewGameTest {

    @Test
    public void difficultyIntroAndLevelStart() {
        Phone.startToMenu();
        // After the split, entry i's label sits at index i + 3, past the header fields and title,
        // so list[6] labels entry 3.
        String[] list = GameCanvas.strings[57].split("/");
        Phone.press('5');
        Phone.waitForState(49, 2000);
        assertEquals(5, Phone.canvas.screenId);
        assertEquals("no bonus yet: the last entry is hidden", 2, Phone.canvas.itemCount);
        assertNull(Phone.canvas.menuLines[3]);
        Phone.press(Phone.BACK);
        Phone.waitForState(38, 2000);

        // a game finished with a bonus shows every entry
        Phone.setField(Phone.canvas, "hasBonus", true);
        Phone.press('5');
        Phone.waitForState(49, 2000);
        assertEquals(3, Phone.canvas.itemCount);
        assertEquals(list[6], Phone.canvas.menuLines[3]);
        // choose(1) picks index 1, which sets difficulty 1.
        Phone.choose(1);
        Phone.waitForState(48, 2000);
        assertEquals(6, Phone.canvas.screenId);
        assertEquals(1, GameCanvas.difficulty);
        // Read once into a final local so the anonymous condition can compare the later offset
        // with it.
        final int offset = Phone.canvas.scrollOffset;
        Phone.waitFor("the intro to scroll", 2000, new Phone.Condition() {
            public boolean holds() {
                return Phone.canvas.scrollOffset < offset;
            }
        });

        Phone.press('5');
        Phone.waitForState(1, 3000);
        assertEquals(1, GameCanvas.level);
        assertEquals(0, GameCanvas.score);
        assertEquals(2, GameScene.lives);
        // Only the first weapon slot is set at the start.
        assertArrayEquals(new byte[] {1, 0, 0}, GameScene.slotStates);
        final int scroll = GameCanvas.renderer.frameCounter;
        Phone.waitFor("the level to scroll", 2000, new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.renderer.frameCounter > scroll + 5;
            }
        });
    }
}
