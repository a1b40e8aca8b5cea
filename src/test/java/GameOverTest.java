import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 13: no lives left, game over, a ranking score goes to name entry, the table is stored. */
public class GameOverTest {

    @Test
    public void lastLifeGameOverAndNameEntry() throws Exception {
        Phone.startToMenu();
        Phone.newGame("");
        Phone.hold();
        GameCanvas.state = 0;
        GameScene.lives = 0;
        GameScene.shields = 1;
        GameCanvas.score = 350;
        GameCanvas.toggles[3] = false;
        Phone.scene().spawnSprite(14, GameScene.playerX + 4, GameScene.playerY + 2);
        Phone.resume();
        Phone.waitForState(16, 5000);
        Phone.waitForState(44, 8000);
        Phone.waitForState(43, 1000);

        // 3 twice is E, 2 once is a; 7 starts the next letter: p, then the right soft key deletes it
        Phone.press("33");
        Phone.press("2");
        Phone.press("7");
        assertEquals('p', GameCanvas.nameChars[2]);
        Phone.press(Phone.BACK);
        Phone.press(Phone.SELECT);
        Phone.waitForState(38, 3000);

        assertEquals(350, GameCanvas.highScores[2]);
        assertEquals(300, GameCanvas.highScores[3]);
        Phone.choose(1);
        Phone.waitForScreen(8);
        assertEquals(true, Phone.canvas.menuLines[3].startsWith("Ea."));
        RecordStore store = RecordStore.openRecordStore("/hs", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(2, record[2]);
        assertEquals('E', record[5 + 2 * 10]);
        assertEquals(350, (record[55 + 2 * 3 + 1] & 0xff) << 8 | record[55 + 2 * 3 + 2] & 0xff);
    }
}
