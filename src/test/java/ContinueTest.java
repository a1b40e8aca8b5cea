import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 12: with a save, the main menu's continue item restores the saved level and play starts. */
public class ContinueTest {

    @Test
    public void continueRestoresTheSave() {
        Phone.startToMenu();
        // level 2 with every weapon at level 3: saved as it starts
        Phone.newGame("76937" + "92772");
        assertEquals(2, GameCanvas.level);
        // what happens after the save is not kept
        Phone.hold();
        GameScene.lives = 0;
        GameScene.slotStates[1] = 1;
        GameCanvas.score = 60;
        Phone.resume();
        Phone.press(Phone.BACK);
        Phone.waitForState(42, 2000);
        Phone.choose(6);
        Phone.waitForState(38, 3000);

        assertEquals("the continue item shows", 7, Phone.canvas.itemCount);
        // an earlier game had all three extra lives
        GameCanvas.extraCounter = 3;
        assertEquals(GameCanvas.strings[52].split("/")[5], Phone.canvas.menuLines[2]);
        Phone.choose(1);
        Phone.waitForState(1, 3000);
        assertEquals(2, GameCanvas.level);
        assertEquals(2, GameScene.lives);
        assertEquals(0, GameCanvas.score);
        assertEquals("no threshold passed yet", 0, GameCanvas.extraCounter);
        assertArrayEquals(new byte[] {3, 3, 3}, GameScene.slotStates);
    }
}
