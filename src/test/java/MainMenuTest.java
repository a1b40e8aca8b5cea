import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: the main menu's items, the continue item hidden while there is no save, up and down. */
public class MainMenuTest {

    @Test
    public void itemsAndHighlight() {
        Phone.startToMenu();
        String[] screen = GameCanvas.strings[52].split("/");
        // kind 0, the title and seven items, less the continue item
        assertEquals(6, Phone.canvas.itemCount);
        assertEquals(screen[4], Phone.canvas.menuLines[1]);
        for (int item = 2; item <= 6; item++) {
            assertEquals(screen[item + 4], Phone.canvas.menuLines[item]);
        }
        assertEquals(0, Phone.canvas.selectedItem);
        Phone.press(Phone.DOWN);
        Phone.press('8');
        assertEquals(2, Phone.canvas.selectedItem);
        Phone.press(Phone.UP);
        assertEquals(1, Phone.canvas.selectedItem);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("the highlight stops at the first item", 0, Phone.canvas.selectedItem);
    }
}
