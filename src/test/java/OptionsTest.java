/*
 * Captures console output, opens the options and checks that all four labels end with strings[19].
 * Toggling with 5 or SELECT switches a label to strings[20], and the printed DeviceControl call
 * shows the lights change at once. After back, exit and a restart in the same emulator, the
 * toggles read back match those saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: the options toggle, lights apply at once, back saves them and a new start reads them. */
public class OptionsTest {

    @Test
    public void toggleSaveAndReadBack() {
        Phone.startToMenu();
        // The returned buffer collects what is printed from here on; the lights check searches it.
        StringBuffer printed = Phone.capture();
        Phone.choose(2);
        Phone.waitForScreen(1);
        String[] labels = GameCanvas.strings[53].split("/");
        for (int option = 0; option < 4; option++) {
            assertEquals(labels[4 + option] + GameCanvas.strings[19], Phone.canvas.menuLines[option + 1]);
        }
        Phone.press('5');
        assertEquals(labels[4] + GameCanvas.strings[20], Phone.canvas.menuLines[1]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertTrue("lights off at once", printed.indexOf("DeviceControl.setLights(0, 0)") >= 0);
        Phone.choose(2);
        assertArrayEquals(new boolean[] {false, false, true, false}, GameCanvas.toggles);
        assertEquals(labels[7] + GameCanvas.strings[20], Phone.canvas.menuLines[4]);

        Phone.press(Phone.BACK);
        assertEquals(0, Phone.canvas.screenId);
        // exit, then start again in the same emulator, whose record store keeps "/hs"
        final javax.microedition.midlet.MIDlet first = org.microemu.MIDletBridge.getCurrentMIDlet();
        Phone.choose(5);
        Phone.waitFor("the exit", 3000, new Phone.Condition() {
            public boolean holds() {
                return !Phone.running(first);
            }
        });
        // The toggles in memory are overwritten before the restart, so only the stored record can
        // bring the saved pattern back.
        GameCanvas.toggles = new boolean[] {true, true, true, true};
        Phone.restart();
        assertArrayEquals(new boolean[] {false, false, true, false}, GameCanvas.toggles);
    }
}
