import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 9: the pause menu from the right soft key or a hidden canvas; back resumes, exit ends. */
public class PauseTest {

    @Test
    public void pauseResumeHideAndExit() {
        Phone.startToMenu();
        Phone.newGame("");
        Phone.waitFor("play", 3000, new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.state == 0 || GameCanvas.state == 1;
            }
        });
        int playing = GameCanvas.state;
        Phone.press(Phone.BACK);
        Phone.waitForState(42, 2000);
        assertEquals(4, Phone.canvas.screenId);
        final int scroll = GameCanvas.renderer.frameCounter;
        Phone.sleep(300);
        assertEquals("play stops", scroll, GameCanvas.renderer.frameCounter);
        Phone.press(Phone.BACK);
        assertEquals(playing, GameCanvas.state);

        // another screen hides the canvas: the game pauses
        Display display = Phone.display().getDisplay();
        display.setCurrent(new Form("call"));
        Phone.waitForState(37, 2000);
        display.setCurrent(Phone.canvas);
        Phone.waitForState(42, 2000);

        // exit ends the game: the high-score check, then the main menu
        Phone.choose(5);
        Phone.waitForState(38, 3000);
        assertEquals(0, Phone.canvas.screenId);
        assertEquals(true, GameCanvas.trialMode);
    }
}
