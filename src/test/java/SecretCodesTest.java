/*
 * Reaches the intro (state 48) with two presses of 5 from the main menu. It types codes there,
 * checking chosenLevel and the static flags after each, then starts play. Play must begin on the
 * level picked with every weapon at level 3. Ten enemies placed on the player must leave the
 * shields at 3 and the state at 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the codes typed on the intro scroll, and 0 dropping a partly typed one. */
public class SecretCodesTest {

    @Test
    public void codesOnTheIntro() {
        Phone.startToMenu();
        Phone.press('5');
        Phone.waitForState(49, 2000);
        Phone.press('5');
        Phone.waitForState(48, 2000);

        // without the 0, 9-2-7 then 7-3 would pick level 3
        Phone.press("9270");
        Phone.press("73");
        assertEquals("0 dropped the level code", 1, fieldChosenLevel());
        // The lone 0 drops whatever 73 had begun, so 92773 is read from its first digit.
        Phone.press("0");
        Phone.press("92773");
        assertEquals(3, fieldChosenLevel());
        assertFalse(GameCanvas.newGame);
        Phone.press("463");
        assertTrue(GameCanvas.newGame);
        assertFalse(GameCanvas.charUnlocked);
        Phone.press("76937");
        assertTrue(GameCanvas.charUnlocked);

        Phone.press('5');
        Phone.waitFor("play", 5000, new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.state <= 1;
            }
        });
        assertEquals("the level picked", 3, GameCanvas.level);
        assertArrayEquals("every weapon at level 3", new byte[] {3, 3, 3}, GameScene.slotStates);

        // an enemy laid on the player does not hurt him
        Phone.waitForState(0, 5000);
        GameScene scene = Phone.scene();
        // Ten spawns 100 ms apart give the loop ticks to meet each one. A state still at 0 shows
        // no cover was started either.
        for (int i = 0; i < 10; i++) {
            scene.spawnSprite(14, GameScene.playerX + 4, GameScene.playerY + 2);
            Phone.sleep(100);
        }
        assertEquals(3, GameScene.shields);
        assertEquals(0, GameCanvas.state);
    }

    private static int fieldChosenLevel() {
        return (Integer) Phone.field(Phone.canvas, "chosenLevel");
    }
}
