import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 11: the scroll's end brings the guardian; its death, the results, then the next level. */
public class BossAndResultsTest {

    @Test
    public void guardianResultsAndNextLevel() throws Exception {
        Phone.startToMenu();
        Phone.newGame("");
        Phone.endOfScroll(false);
        Phone.waitForGuardian(31, 5000);
        assertEquals(350, GameScene.bossMaxEnergy);
        Phone.waitForState(10, 10000);

        // one shot left in it
        GameScene.bossEnergy = 1;
        final int before = GameCanvas.score;
        Phone.waitForState(15, 5000);
        assertEquals(before + 2000, GameCanvas.score);
        Phone.waitFor("the explosions", 2000, new Phone.Condition() {
            public boolean holds() {
                return Phone.sprites(false).contains(52 + GameCanvas.level % 3);
            }
        });
        Phone.waitForState(53, 15000);
        Phone.waitForScreen(9);
        GameCanvas c = Phone.canvas;
        assertEquals(GameCanvas.strings[40], c.menuLines[0]);
        assertTrue(c.menuLines[1], c.menuLines[1].startsWith(GameCanvas.strings[41]));
        // the total line holds the score with the tallies added
        String total = c.menuLines[10].substring(GameCanvas.strings[50].length()).trim();
        assertEquals(String.valueOf(GameCanvas.score), total);
        int lives = GameScene.lives;
        assertTrue(c.menuLines[7], c.menuLines[7].endsWith((lives + 1) + "x500"));

        Phone.press(Phone.BACK);
        Phone.waitForState(1, 3000);
        assertEquals(2, GameCanvas.level);
        // level 2 was saved as it started
        RecordStore store = RecordStore.openRecordStore("/hs", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(2, record[70] & 15);
    }
}
