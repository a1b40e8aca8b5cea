import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the logo fades in and out, the title waits for a key, then the main menu. */
public class StartTest {

    @Test
    public void logoTitleThenMenuOverGreyScenery() {
        Phone.start();
        assertNotNull("/logo.png", Phone.field(Phone.canvas, "logoImage"));
        Phone.waitForState(46, 5000);
        assertTrue(GameCanvas.frame >= 30);
        Phone.waitForState(47, 5000);
        assertNotNull("/title.png", Phone.field(Phone.canvas, "logoImage"));
        Phone.sleep(300);
        assertEquals("the title waits for a key", 47, GameCanvas.state);

        Phone.press('7');
        Phone.waitForState(38, 2000);
        assertEquals(0, Phone.canvas.screenId);
        assertEquals(GameCanvas.strings[52].split("/")[3], Phone.canvas.menuLines[0]);
        // the level-1 scenery was read in grey: every background pixel has r = g = b
        short pixel = GameCanvas.renderer.frameBuffer[0];
        assertEquals(pixel >> 8 & 15, pixel >> 4 & 15);
        assertEquals(pixel >> 4 & 15, pixel & 15);
        final int scroll = GameCanvas.renderer.frameCounter;
        Phone.waitFor("the scenery to scroll", 2000, new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.renderer.frameCounter > scroll + 5;
            }
        });
    }
}
