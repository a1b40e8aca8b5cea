import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The challenge's digit check: a wrong digit loses the bonus round, and play goes on. */
public class ChallengeRulesTest {

    @Test
    public void aWrongDigitLoses() {
        Phone.startToMenu();
        Phone.newGame("");
        Phone.endOfScroll(true);
        Phone.waitForState(25, 20000);
        Phone.press(GameCanvas.digitBuffer[0]);
        assertEquals(1, GameCanvas.digitIndex);
        Phone.press(GameCanvas.digitBuffer[1] == '9' ? '0' : GameCanvas.digitBuffer[1] + 1);
        Phone.waitForState(31, 1000);
        assertFalse(GameCanvas.bonusRound);
        Phone.waitForGuardian(31, 17000);
        assertEquals("full hit points", 350, GameScene.bossEnergy);
    }
}
