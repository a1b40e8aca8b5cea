/*
 * Drives SpriteBank directly. Recorder takes GameCanvas's DirectGraphics slot and keeps each
 * drawPixels call as its numbers and the pixel array passed. setUp zeroes the clip height and
 * viewY, so drawn positions and heights come through unshifted and uncut. pixelsOf looks up a
 * frame id's entry in types and returns the pixel array at that index, which is null while the
 * bank holding it is unloaded. The tests cover frame offsets, flips and the clip, the loading and
 * unloading of a level bank and a guardian bank, tinting and repeated pieces.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import com.nokia.mid.ui.DirectGraphics;

import org.junit.Before;
import org.junit.Test;

/** SpriteBank: a bank's load and unload, and how its frames are drawn. */
public class SpriteBankTest {

    /** Keeps each drawPixels call: offset, scan length, x, y, width, height, manipulation. */
    static class Recorder implements DirectGraphics {
        /**
         * One entry per drawPixels call, in call order; the triangle and polygon calls draw
         * nothing and record nothing.
         */
        List<int[]> draws = new ArrayList<int[]>();
        List<short[]> pixels = new ArrayList<short[]>();

        public void drawPixels(short[] p, boolean t, int offset, int scan, int x, int y, int w, int h,
                int manipulation, int format) {
            draws.add(new int[] {offset, scan, x, y, w, h, manipulation});
            pixels.add(p);
        }

        public void fillPolygon(int[] xs, int xo, int[] ys, int yo, int n, int argb) {
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        }

        public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        }
    }

    private SpriteBank bank;
    private Recorder screen;

    @Before
    public void setUp() {
        bank = new SpriteBank();
        screen = new Recorder();
        GameCanvas.directGraphics = screen;
        SpriteBank.clipHeight = 0;
        TileScene.viewY = 0;
    }

    private short[] pixelsOf(int frame) {
        byte[] types = (byte[]) Phone.field(bank, "types");
        return ((short[][]) Phone.field(bank, "pixels"))[types[frame]];
    }

    @Test
    public void aFrameIsDrawnFromItsOffset() {
        // x 70 passes through unchanged, and flags 0 give manipulation 0.
        bank.drawFrame(6, 3, 70, 0, 0);
        // digits are 4 x 6: frame 3 starts 72 pixels in
        assertEquals("[72, 4, 70, 0, 4, 6, 0]", java.util.Arrays.toString(screen.draws.get(0)));
        bank.drawFrame(39, 0, 5, 5, 1);
        // 0x2000 is DirectGraphics.FLIP_HORIZONTAL.
        assertEquals("flags 1 flip x", 0x2000, screen.draws.get(1)[6]);
        SpriteBank.clipHeight = 15;
        bank.drawFrame(39, 0, 5, 5, 0);
        // With the clip at 15 and the frame at y 5, only 15 - 5 = 10 rows are drawn.
        assertEquals("rows below the clip are cut", 10, screen.draws.get(2)[5]);
    }

    @Test
    public void levelBankLoadsDrawsItsCompositeAndUnloads() {
        assertNull(pixelsOf(52));
        bank.load(1);
        assertEquals(14, SpriteBank.widths[52]);
        assertNotNull(pixelsOf(52));
        // type 17's frame 2 is drawn through its part, frame id 25
        bank.drawFrame(56, 2, 30, 40, 0);
        // Offset 336 is frame 2 of 14 by 12 frames: 2 * 14 * 12.
        assertEquals("[336, 14, 30, 40, 14, 12, 0]", java.util.Arrays.toString(screen.draws.get(0)));
        assertEquals(pixelsOf(25), screen.pixels.get(0));

        bank.unload(1);
        assertNull(pixelsOf(52));
        assertNull(pixelsOf(25));
        // Unloading bank 0 leaves id 39 loaded.
        bank.unload(0);
        assertNotNull("the base bank stays", pixelsOf(39));
    }

    @Test
    public void guardianBankTracksTheBonusScore() {
        // Loading -2 records it in GameCanvas.extraBank, and unloading puts that back to 0.
        bank.load(-2);
        assertEquals(-2, GameCanvas.extraBank);
        assertEquals(29, SpriteBank.widths[71]);
        assertNotNull(pixelsOf(30));
        bank.unload(-2);
        assertEquals(0, GameCanvas.extraBank);
        assertNull(pixelsOf(30));
    }

    @Test
    public void tintAndRepeat() {
        // Tint 8 writes 8 into the top four bits of each of the frame's pixels.
        bank.applyTint(39, 8);
        for (short p : pixelsOf(39)) {
            assertEquals(0x8000, p & 0xf000);
        }
        // 30 pixels of 12-pixel pieces: three, the first frame 0, then frame 1
        bank.drawRepeated(84, 20, 10, 30, 12, true, 0);
        assertEquals(3, screen.draws.size());
        // The third piece is drawn at y 34, that is 10 + 2 * 12, so the pieces go down in steps of
        // 12.
        assertEquals(34, screen.draws.get(2)[3]);
        assertEquals(10 * 12, screen.draws.get(1)[0]);
    }
}
