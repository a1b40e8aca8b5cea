/*
 * Exercises GameScene's two sprite pools through the private fields that Phone.field reads.
 * spawnSprite returns a slot index: enemy types fill slots 0-14, while shots, items and effects
 * fill slots 15-74. The value 75 means no slot was found. removeSprite only marks a slot.
 * compactSprites then moves each pool's last live sprite into every marked hole and lowers the
 * counts. A removal on its own changes none of the counts.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** GameScene's two sprite pools: spawning, deferred removal and compaction. */
public class SpritePoolTest {

    private GameScene scene;

    @Before
    public void setUp() {
        scene = new GameScene(null);
        // These statics outlive a scene, so each test resets them so that earlier tests cannot
        // shift the difficulty, the state or the steps count.
        GameCanvas.difficulty = 1;
        GameCanvas.state = 0;
        GameScene.steps = 0;
    }

    /**
     * Both helpers cast the named field directly, so a misspelt name or a field of another type
     * fails the test with an exception.
     */
    private byte[] bytes(String name) {
        return (byte[]) Phone.field(scene, name);
    }

    private int count(String name) {
        return (Integer) Phone.field(scene, name);
    }

    @Test
    public void spawnFillsEachPoolInOrder() {
        assertEquals(0, scene.spawnSprite(13, 50, 20));
        assertEquals("shots, items and effects go to slots 15-74", 15, scene.spawnSprite(49, 10, 10));
        assertEquals(16, scene.spawnSprite(3, 10, 10));
        assertEquals(1, scene.spawnSprite(31, 96, 34));
        // Of the four spawns above, only types 13 and 31 raise steps, giving 2.
        assertEquals("types 13 and up count, but 21 and 30", 2, GameScene.steps);
        scene.spawnSprite(21, 0, 0);
        scene.spawnSprite(30, 0, 0);
        assertEquals(2, GameScene.steps);
        assertEquals("its record's energy", 2, bytes("spriteEnergy")[0]);
        assertEquals("its record's dx", -1, bytes("spriteDx")[0]);

        GameCanvas.difficulty = 2;
        int slot = scene.spawnSprite(13, 50, 20);
        assertEquals("doubled on the third difficulty", 4, bytes("spriteEnergy")[slot]);
        GameCanvas.difficulty = 0;
        // The refused type 15 returns 0 and takes no slot, so activeCount stays at five: slots
        // 0-4, which hold types 13, 31, 21, 30 and 13.
        assertEquals("no thief on the first difficulty", 0, scene.spawnSprite(15, 50, 20));
        assertEquals(5, count("activeCount"));

        while (count("activeCount") < 15) {
            scene.spawnSprite(14, 50, 20);
        }
        int steps = GameScene.steps;
        // With slots 0-14 all live, the first pool reports 75.
        assertEquals("a full pool", 75, scene.spawnSprite(14, 50, 20));
        assertEquals("one that found no slot is not counted", steps, GameScene.steps);
        // Type 36 spills into the second pool once the first is full, and it is counted there.
        scene.spawnSprite(36, 50, 20);
        assertEquals("types 35-44 are counted", 1, count("groundCount"));
        while (count("nextSlot") < 60) {
            scene.spawnSprite(49, 50, 20);
        }
        // nextSlot 60 fills all of slots 15-74, so type 36 gets 75 and groundCount stays 1.
        assertEquals(75, scene.spawnSprite(36, 50, 20));
        assertEquals(1, count("groundCount"));
    }

    @Test
    public void removalIsDeferredThenTheLastSpriteFillsTheHole() {
        scene.spawnSprite(13, 10, 20);
        scene.spawnSprite(14, 20, 20);
        scene.spawnSprite(16, 30, 20);
        scene.spawnSprite(49, 40, 20);
        scene.spawnSprite(50, 50, 20);
        scene.spawnSprite(51, 60, 20);
        // Gives slot 2 a distinctive energy, so the test can see that its whole record moves
        // during compaction.
        bytes("spriteEnergy")[2] = 9;

        scene.removeSprite(0);
        scene.removeSprite(16);
        assertEquals("marked, not yet moved", 58, bytes("spriteTypes")[0]);
        assertEquals(3, count("activeCount"));

        // In the first pool the last live sprite, slot 2, fills hole 0; in the second, slot 17
        // fills hole 16.
        scene.compactSprites();
        assertEquals(2, count("activeCount"));
        assertEquals(2, count("nextSlot"));
        assertEquals(16, bytes("spriteTypes")[0]);
        assertEquals(9, bytes("spriteEnergy")[0]);
        assertEquals(30, ((short[]) Phone.field(scene, "spriteXs"))[0]);
        assertEquals(14, bytes("spriteTypes")[1]);
        assertEquals(49, bytes("spriteTypes")[15]);
        assertEquals(51, bytes("spriteTypes")[16]);
    }

    @Test
    public void theLastSlotRemovedBeforeALowerOne() {
        for (int i = 0; i < 4; i++) {
            scene.spawnSprite(49, 10 * i, 20);
        }
        // Slots 15-18 hold x 0, 10, 20 and 30; removing 18 first means 16 must take slot 17's x
        // 20, not the dead slot 18's.
        scene.removeSprite(18);
        scene.removeSprite(16);
        scene.compactSprites();
        assertEquals(2, count("nextSlot"));
        assertEquals("the hole takes the live sprite of slot 17", 49, bytes("spriteTypes")[16]);
        assertEquals(20, ((short[]) Phone.field(scene, "spriteXs"))[16]);
    }

    @Test
    public void aMovedGuardianKeepsItsTrackedSlot() {
        GameCanvas.state = 9;
        scene.spawnSprite(14, 10, 20);
        // Slot 1 is the last live one, so removing 0 moves the guardian there and bossSlot must
        // follow it.
        Phone.setField(scene, "bossSlot", scene.spawnSprite(31, 96, 34));
        scene.removeSprite(0);
        scene.compactSprites();
        assertEquals(0, count("bossSlot"));
        assertEquals(31, bytes("spriteTypes")[0]);
    }

    @Test
    public void atMostTenRemovalsWaitPerTick() {
        for (int i = 0; i < 11; i++) {
            scene.spawnSprite(49, i, 0);
        }
        for (int i = 0; i < 11; i++) {
            // Slots 15-25 are live, and the eleventh removal is dropped, leaving one live sprite
            // after compaction.
            scene.removeSprite(15 + i);
        }
        assertEquals("the eleventh stays alive", 49, bytes("spriteTypes")[25]);
        scene.compactSprites();
        assertEquals(1, count("nextSlot"));
        assertEquals(0, count("removeCount"));
    }
}
