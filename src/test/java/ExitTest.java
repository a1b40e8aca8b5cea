/*
 * Starts to the main menu and chooses the exit item. It then waits for the loop thread to die,
 * reads BlazingMagic's private static midlet field by reflection expecting null, and checks the
 * emulator no longer runs the MIDlet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: the main menu's exit item ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitItemDestroysTheMidlet() throws Exception {
        Phone.startToMenu();
        // Captured before exiting and made final so the anonymous condition can read it.
        final Thread loop = Phone.loopThread();
        javax.microedition.midlet.MIDlet game = org.microemu.MIDletBridge.getCurrentMIDlet();
        assertTrue(Phone.running(game));
        Phone.choose(5);
        Phone.waitFor("the game loop to end", 3000, new Phone.Condition() {
            public boolean holds() {
                return !loop.isAlive();
            }
        });
        java.lang.reflect.Field midlet = BlazingMagic.class.getDeclaredField("midlet");
        midlet.setAccessible(true);
        assertNull(midlet.get(null));
        assertFalse(Phone.running(game));
    }
}
