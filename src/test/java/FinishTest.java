import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 14: the last guardian of level 4, the final challenge, the ending scroll, the end screen,
 * the results and the high-score check; a finish above the first difficulty sets the bonus flag.
 */
public class FinishTest {

    @Test
    public void lastGuardianToTheEnd() {
        Phone.startToMenu();
        // Normal, level 4
        Phone.press('5');
        Phone.waitForState(49, 2000);
        Phone.choose(1);
        Phone.waitForState(48, 2000);
        Phone.press("92774");
        Phone.press('5');
        Phone.waitForState(1, 5000);
        assertEquals(4, GameCanvas.level);
        // the first three guardians are behind, the third one's bank still loaded
        Phone.hold();
        GameScene.renderer.load(-3);
        Phone.setField(Phone.scene(), "phaseIndex", 3);
        Phone.resume();
        Phone.endOfScroll(false);
        Phone.waitForGuardian(34, 5000);
        Phone.waitForState(10, 10000);
        GameScene.bossEnergy = 1;
        Phone.waitForState(8, 10000);
        assertTrue(GameCanvas.gameCleared);

        Phone.waitForState(25, 20000);
        assertEquals(8, GameCanvas.digitCount);
        for (int i = 0; i < GameCanvas.digitCount; i++) {
            Phone.press(GameCanvas.digitBuffer[i]);
        }
        Phone.waitForState(50, 5000);
        assertEquals(7, Phone.canvas.screenId);
        Phone.press('5');
        Phone.waitForState(51, 3000);
        Phone.waitForState(53, 8000);
        assertTrue("the bonus flag", (Boolean) Phone.field(Phone.canvas, "hasBonus"));
        Phone.waitForScreen(9);
        Phone.press(Phone.BACK);
        // the high-score check: the score ranks, so the name entry opens
        Phone.waitForState(43, 3000);
        Phone.press(Phone.SELECT);
        Phone.waitForState(38, 3000);
        assertEquals("AAA", String.valueOf(GameCanvas.nameChars, 0, 3));
        // the last difficulty entry is unlocked
        Phone.press('5');
        Phone.waitForState(49, 2000);
        assertEquals(3, Phone.canvas.itemCount);
    }
}
