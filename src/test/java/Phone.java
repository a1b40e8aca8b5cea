import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet BlazingMagic in MicroEmulator's host without a display, the way the emulator
 * does, and presses the phone's keys on the running GameCanvas. The MIDlet's classes load through
 * the system class loader, so a test reads the game's own fields. Its resources then come as
 * buffered file streams: their reads are whole, and so are their skips, since every resource the
 * game skips through (m, gfx, tbg) fits in the stream's 8 KB buffer.
 */
public class Phone {

    public static final int UP = -1, DOWN = -2, SELECT = -6, BACK = -7;

    public static GameCanvas canvas;

    public interface Condition {
        boolean holds();
    }

    public static GameCanvas start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "96", "65",
            "BlazingMagic"});
        waitFor("the canvas", 10000, new Condition() {
            public boolean holds() {
                return display().getCurrent() != null;
            }
        });
        canvas = (GameCanvas) display().getCurrent();
        return canvas;
    }

    /** Starts the MIDlet and passes the logo and the title screen: the main menu (state 38). */
    public static GameCanvas startToMenu() {
        start();
        waitFor("title screen", 15000, new Condition() {
            public boolean holds() {
                return GameCanvas.state == 47;
            }
        });
        press('1');
        waitForState(38, 3000);
        return canvas;
    }

    /** From the main menu: new game on the first difficulty, the intro skipped with 5: play. */
    public static void newGame(String codes) {
        press('5');
        waitForState(49, 3000);
        press('5');
        waitForState(48, 3000);
        press(codes);
        press('5');
        waitFor("play", 5000, new Condition() {
            public boolean holds() {
                return GameCanvas.state <= 1;
            }
        });
    }

    /**
     * Parks the game loop (it sleeps while the canvas is paused), so a test can put sprites in
     * place without racing the loop.
     */
    public static void hold() {
        setField(canvas, "paused", true);
        sleep(300);
    }

    public static void resume() {
        setField(canvas, "paused", false);
    }

    /** The types of the sprites alive in the enemy pool (slots 0-14) or the other pool. */
    public static java.util.List<Integer> sprites(boolean enemyPool) {
        GameScene scene = scene();
        byte[] types = (byte[]) field(scene, "spriteTypes");
        int from = enemyPool ? 0 : 15;
        int to = enemyPool ? (Integer) field(scene, "activeCount") : 15 + (Integer) field(scene, "nextSlot");
        java.util.List<Integer> alive = new java.util.ArrayList<Integer>();
        for (int i = from; i < to; i++) {
            alive.add((int) types[i]);
        }
        return alive;
    }

    /** Puts the level's scroll a few ticks before its end, every item collected or not. */
    public static void endOfScroll(boolean allItems) {
        hold();
        if (allItems) {
            setField(scene(), "spareCount", 0);
        }
        GameCanvas.renderer.frameCounter = 1425;
        resume();
    }

    public static GameScene scene() {
        return (GameScene) field(canvas, "game");
    }

    /** Reads a field of the game's objects that the game keeps to itself. */
    public static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void setField(Object owner, String name, Object value) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** From now on, what the device stand-ins print is kept here as well. */
    public static StringBuffer capture() {
        final StringBuffer printed = new StringBuffer();
        final java.io.PrintStream out = System.out;
        System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                printed.append((char) b);
                out.write(b);
            }
        }, true));
        return printed;
    }

    /** Starts the MIDlet again in the same emulator, the way a new start of the phone's game does. */
    public static GameCanvas restart() {
        final GameCanvas old = canvas;
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the new canvas", 10000, new Condition() {
            public boolean holds() {
                return display() != null && display().getCurrent() != old && display().getCurrent() != null;
            }
        });
        canvas = (GameCanvas) display().getCurrent();
        return canvas;
    }

    /** The game loop: the thread running GameCanvas.run. */
    public static Thread loopThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                    return t;
                }
            }
        }
        throw new AssertionError("no game loop");
    }

    /** Whether the emulator still holds the MIDlet's context: notifyDestroyed drops it. */
    public static boolean running(javax.microedition.midlet.MIDlet midlet) {
        return MIDletBridge.getMIDletContext(midlet) != null;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Holds a key for a little over a tick of the game loop (200 ms on the scroll screens), then
     * lets the menus' input delay of 3 to 5 ticks pass.
     */
    public static void press(int key) {
        int state = GameCanvas.state;
        if (state == 38 || state == 42 || state == 49 || state == 53) {
            // a screen just opened takes no key until its input delay has run out
            long end = System.currentTimeMillis() + 600;
            while ((canvas.inputDelay > 0 || canvas.cooldownTicks > 0) && System.currentTimeMillis() < end) {
                sleep(10);
            }
        }
        display().keyPressed(key);
        sleep(GameCanvas.state == 48 || GameCanvas.state == 50 ? 260 : 110);
        display().keyReleased(key);
        sleep(290);
    }

    /** Moves the highlight down to a menu item and selects it with 5. */
    public static void choose(int item) {
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press('5');
    }

    public static void press(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    /** Waits for a menu screen to be built: its id set and its last line filled. */
    public static void waitForScreen(final int screen) {
        waitFor("screen " + screen, 3000, new Condition() {
            public boolean holds() {
                return canvas.screenId == screen && canvas.menuLines[canvas.itemCount] != null;
            }
        });
    }

    /** Waits for a guardian of the given type to have come, once the scroll has ended. */
    public static void waitForGuardian(final int type, long millis) {
        waitFor("guardian " + type, millis, new Condition() {
            public boolean holds() {
                return GameCanvas.state >= 9 && sprites(true).contains(type);
            }
        });
    }

    public static void waitForState(final int state, long millis) {
        waitFor("state " + state, millis, new Condition() {
            public boolean holds() {
                return GameCanvas.state == state;
            }
        });
    }

    public static void waitFor(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state "
                    + GameCanvas.state + ")");
            }
            sleep(10);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
