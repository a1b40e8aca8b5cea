/*
 * Drives GameScene's private collides() by reflection: playerHits writes the player's shape and
 * position and the other sprite's type, frame and position into scene fields, then invokes the
 * method. Each test then sets extra fields (mirror, wobble, slide) on the same scene and checks
 * hit or miss at chosen coordinates.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** GameScene.collides(): the boxes of /m's collision shapes, mirrored and stretched. */
public class CollisionTest {

    /**
     * The scene's loop never starts, and JUnit builds a new instance per test, so a field set in
     * one test does not carry into the next.
     */
    private final GameScene scene = new GameScene(null);

    /** The player (shape 0, pose 0, 28 x 16) at 10,10 against a type at x, y. */
    private boolean playerHits(int type, int frame, int x, int y) throws Exception {
        Phone.setField(scene, "shapeA", 0);
        Phone.setField(scene, "shapeOffset", 0);
        Phone.setField(scene, "baseX", 10);
        Phone.setField(scene, "baseY", 10);
        Phone.setField(scene, "shapeB", type);
        Phone.setField(scene, "shapeBOffset", frame);
        Phone.setField(scene, "spriteX", x);
        Phone.setField(scene, "spriteY", y);
        // getDeclaredMethod reaches the private method and setAccessible lets invoke call it; the
        // boxed Boolean is unboxed on return.
        Method collides = GameScene.class.getDeclaredMethod("collides");
        collides.setAccessible(true);
        return (Boolean) collides.invoke(scene);
    }

    @Test
    public void boxesOverlapTouchOrMiss() throws Exception {
        assertTrue(playerHits(14, 1, 30, 12));
        // At x 37 the boxes share an edge and still hit, while x 38 misses, so the overlap test is
        // inclusive.
        assertTrue("edges touching count", playerHits(14, 0, 37, 12));
        assertFalse(playerHits(14, 0, 38, 12));
        // The player's 16 rows from y 10 end at 25, so a sprite at y 26 lies just below.
        assertFalse("below", playerHits(14, 0, 20, 26));
        assertTrue("above, touching", playerHits(14, 0, 20, 1));
    }

    @Test
    public void mirroredGuardianFlipsItsBox() throws Exception {
        // guardian 34 is 57 wide: its box 0..56 flips about x 57 to 1..57
        assertFalse(playerHits(34, 0, -47, 0));
        assertTrue(playerHits(34, 0, 37, 0));
        // At x -47 the plain box 0..56 spans -47..9 and misses the player at 10; mirrored to 1..57
        // it spans -46..10 and touches, while at x 37 it moves to 38..94 and misses.
        Phone.setField(scene, "mirror", true);
        assertTrue(playerHits(34, 0, -47, 0));
        assertFalse(playerHits(34, 0, 37, 0));
    }

    @Test
    public void jumperAndPistonStretchTheirLastBox() throws Exception {
        assertFalse(playerHits(13, 2, 44, 10));
        Phone.setField(scene, "wobble", 2);
        assertTrue("pulled 8 pixels left", playerHits(13, 2, 44, 10));
        // wobble is reset so the piston check below sees only slide.
        Phone.setField(scene, "wobble", 0);
        assertFalse(playerHits(46, 0, 20, -20));
        Phone.setField(scene, "slide", 16);
        assertTrue("stretched down to the ground", playerHits(46, 0, 20, -20));
    }
}
