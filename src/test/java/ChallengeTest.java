import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: with every item collected the player is steered to x 35 and the digit challenge runs. */
public class ChallengeTest {

    @Test
    public void typedDigitsWinTheBonusRound() {
        Phone.startToMenu();
        // unhurt by enemies (4-6-3), so the guardian cannot end the game before it dies
        Phone.newGame("463");
        Phone.endOfScroll(true);
        Phone.waitForState(17, 5000);
        assertEquals(35, GameScene.playerX);
        Phone.waitForState(25, 15000);
        assertEquals("level number + 4 digits", 5, GameCanvas.digitCount);
        for (int i = 0; i < GameCanvas.digitCount; i++) {
            Phone.press(GameCanvas.digitBuffer[i]);
        }
        Phone.waitForState(26, 2000);
        assertTrue(GameCanvas.bonusRound);
        Phone.waitForGuardian(31, 17000);
        assertEquals("the guardian's hit points halved", 350 / 2, GameScene.bossEnergy);

        // and 1000 on the results
        Phone.waitForState(10, 10000);
        GameScene.bossEnergy = 1;
        Phone.waitForState(53, 20000);
        Phone.waitForScreen(9);
        assertTrue(Phone.canvas.menuLines[6], Phone.canvas.menuLines[6].endsWith(" 1000"));
    }
}
