/*
 * Fills the fields kept in the "/hs" record, calls the private saveRecord through reflection, and
 * reads record 1 back straight from the RecordStore to check where each value sits. The layout
 * that the assertions set out: ten bytes a name from offset 5 (so name 1 starts at 15); score 0 in
 * three big-endian bytes at 55; options and level at 70; lives and the bonus flag at 71; weapon
 * levels at 72; and the saved score at 73 to 75. The fields are then overwritten and loadRecord
 * must restore them. A final save at level 1 loads back with hasSave false.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The 76-byte record of "/hs": options, names, scores and the save, written and read back. */
public class RecordTest {

    private static void call(String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(Phone.canvas);
    }

    @Test
    public void writtenAndReadBack() throws Exception {
        Phone.startToMenu();
        // Parked so that the game loop does not change these fields between the writes below and
        // saveRecord.
        Phone.hold();
        GameCanvas c = Phone.canvas;
        char[][] names = (char[][]) Phone.field(c, "nameTable");
        byte[] lengths = (byte[]) Phone.field(c, "nameLengths");
        GameCanvas.toggles = new boolean[] {true, false, true, false};
        "ZOE".getChars(0, 3, names[1], 0);
        lengths[1] = 3;
        GameCanvas.highScores = new int[] {900000, 5000, 700, 60, 1};
        GameCanvas.savedLevel = 3;
        GameCanvas.savedLives = 4;
        Phone.setField(c, "hasBonus", true);
        GameScene.slotStates = new byte[] {3, 2, 1};
        GameCanvas.savedScore = 123456;
        call("saveRecord");

        RecordStore store = RecordStore.openRecordStore("/hs", false);
        byte[] r = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(76, r.length);
        assertEquals(3, r[1]);
        assertEquals('Z', r[5 + 10]);
        assertEquals("score 0 big-endian at 55", 900000, (r[55] & 0xff) << 16 | (r[56] & 0xff) << 8 | r[57] & 0xff);
        // Worked: toggles[0] sets 0x80, toggles[2] sets 0x20, and level 3 adds 0x03, giving 0xa3.
        assertEquals("sound in bit 7, vibration in bit 5, the level below", 0xa3, r[70] & 0xff);
        // Lives 4 plus the bonus bit 0x10 gives 0x14.
        assertEquals("lives, the bonus flag in bit 4", 0x14, r[71]);
        // Weapon levels 3, 2, 1 packed as 3 + 8 + 16 = 27.
        assertEquals("two bits a weapon", 3 | 2 << 2 | 1 << 4, r[72]);
        assertEquals(123456, (r[73] & 0xff) << 16 | (r[74] & 0xff) << 8 | r[75] & 0xff);

        GameCanvas.toggles = new boolean[] {false, true, false, true};
        GameCanvas.highScores = new int[5];
        names[1] = new char[10];
        GameCanvas.savedLevel = GameCanvas.savedLives = GameCanvas.savedScore = 0;
        Phone.setField(c, "hasBonus", false);
        Phone.setField(c, "hasSave", true);
        call("loadRecord");
        assertArrayEquals(new boolean[] {true, false, true, false}, GameCanvas.toggles);
        assertArrayEquals(new int[] {900000, 5000, 700, 60, 1}, GameCanvas.highScores);
        assertEquals("ZOE", String.valueOf(names[1], 0, lengths[1]));
        assertEquals(3, GameCanvas.savedLevel);
        assertEquals(4, GameCanvas.savedLives);
        assertEquals(true, Phone.field(c, "hasBonus"));
        // The weapon levels read back land in savedFlags, not in GameScene.slotStates.
        assertArrayEquals(new byte[] {3, 2, 1}, (byte[]) Phone.field(c, "savedFlags"));
        assertEquals(123456, GameCanvas.savedScore);
        assertEquals(true, Phone.field(c, "hasSave"));

        // a level-1 save is no save
        GameCanvas.savedLevel = 1;
        call("saveRecord");
        call("loadRecord");
        assertEquals(false, Phone.field(c, "hasSave"));
    }
}
