/*
 * Starts level 4 with enemy damage off and skips to the scroll's end. For each of four phases it
 * waits for guardian type 31 plus the phase, checks its hit points and bank, sets its energy to 1
 * and waits for state 7 or 8.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Level 4 brings the four guardians in turn, each from its own bank, the last one the strongest. */
public class GuardianSequenceTest {

    @Test
    public void fourGuardiansInTurn() {
        Phone.startToMenu();
        Phone.newGame("463" + "92774");
        Phone.endOfScroll(false);
        for (int phase = 0; phase < 4; phase++) {
            Phone.waitForGuardian(31 + phase, 20000);
            // 200 for phases 0 to 2, 700 for phase 3; the bank runs -1 to -4.
            assertEquals(phase < 3 ? 200 : 700, GameScene.bossMaxEnergy);
            assertEquals("its bank", -1 - phase, GameCanvas.extraBank);
            Phone.waitForState(10, 20000);
            GameScene.bossEnergy = 1;
            Phone.waitFor("its end", 10000, new Phone.Condition() {
                public boolean holds() {
                    return GameCanvas.state == 7 || GameCanvas.state == 8;
                }
            });
        }
        assertEquals("the last one leads to the final challenge", true, GameCanvas.gameCleared);
    }
}
