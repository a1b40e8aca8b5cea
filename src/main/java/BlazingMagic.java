/*
 * Starts the game as a MIDlet: the first startApp creates a GameCanvas and shows it, and the
 * static reference lets the static quit() end the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BlazingMagic extends MIDlet
{
    private GameCanvas game;

    private static BlazingMagic midlet = null;

    public void startApp()
    {
        // After a pause the reference is still set, so a resumed startApp keeps the existing
        // canvas instead of building a new one.
        if (midlet == null)
        {
            midlet = this;
            game = new GameCanvas();
            Display.getDisplay(this).setCurrent(game);
        }
    }

    public void pauseApp()
    {
        notifyPaused();
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public static void quit()
    {
        // quit needs startApp to have run first, because it dereferences midlet.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        midlet = null;
    }
}
