/*
 * Checks the rules of play on a game started from the intro with 92772 typed, sharing one
 * GameScene that start reads once for the whole class. Before each test, setUp parks the loop,
 * zeroes the four pool counters and the collected totals, and resets the state, score, shields,
 * lives and the player's position, so no test relies on what an earlier one left. Most tests place
 * a sprite on the player through onPlayer, which also resumes the loop, then wait up to three
 * seconds for its effect on static fields. The HUD test instead paints the canvas into an image
 * and compares its pixels with frames drawn alone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of play on level 2, whose bank holds the thief and the trap: pick-ups, shields, hits
 * and lives, the thief, the trap, the bomb and the HUD. Each test empties the pools and lays its
 * sprites on the player.
 */
public class PlayRulesTest {

    private static GameScene scene;

    @BeforeClass
    public static void start() {
        Phone.startToMenu();
        Phone.newGame("92772");
        scene = Phone.scene();
    }

    @Before
    public void setUp() {
        // The loop must be parked before the fields below are rewritten, or a tick could act on
        // half-reset values. Each test resumes it itself, through onPlayer or Phone.resume.
        Phone.hold();
        for (String pool : new String[] {"activeCount", "nextSlot", "removeCount", "groundCount"}) {
            Phone.setField(scene, pool, 0);
        }
        java.util.Arrays.fill((byte[]) Phone.field(scene, "collectedTotals"), (byte) 0);
        GameCanvas.renderer.frameCounter = 200;
        GameCanvas.state = 0;
        // Autofire off, so no shots fill the second pool while a test waits.
        GameCanvas.toggles[3] = false;
        // hitsCostShieldsThenALife sets this false before its hits, and the other tests keep it
        // true.
        GameCanvas.newGame = true;
        GameCanvas.score = 0;
        GameCanvas.extraCounter = 0;
        GameScene.shields = 3;
        GameScene.lives = 2;
        GameScene.playerX = 20;
        GameScene.playerY = 20;
    }

    /** Lays a sprite on the player and lets the game run. */
    private static int onPlayer(int type) {
        // Placing the sprite 8 right and 4 down from the player makes it overlap him on the next
        // tick. The returned slot lets a caller index per-slot arrays such as spriteFlags.
        int slot = scene.spawnSprite(type, GameScene.playerX + 8, GameScene.playerY + 4);
        Phone.resume();
        return slot;
    }

    private static void waitFor(String what, Phone.Condition condition) {
        Phone.waitFor(what, 3000, condition);
    }

    @Test
    public void itemsAndTheTicker() {
        // One spare left makes this pick-up the last one, which the final assertion ties to the
        // ticker starting (scrollX below 96).
        Phone.setField(scene, "spareCount", 1);
        onPlayer(2);
        waitFor("the item", new Phone.Condition() {
            public boolean holds() {
                return GameScene.collected == 1;
            }
        });
        assertEquals(1, ((byte[]) Phone.field(scene, "collectedTotals"))[1]);
        assertEquals(0, Phone.field(scene, "spareCount"));
        assertTrue("the last item starts the ticker", GameCanvas.scrollX < 96);
    }

    @Test
    public void weaponPickUpsAndTheSwitch() {
        // Only weapon 0 is owned, at level 1. Each type 7 pick-up raises weapon 1 one level, from
        // 0 to 1, then to 2.
        GameScene.slotStates = new byte[] {1, 0, 0};
        onPlayer(7);
        waitFor("weapon 1", new Phone.Condition() {
            public boolean holds() {
                return GameScene.slotStates[1] == 1;
            }
        });
        assertEquals(GameCanvas.strings[0], GameCanvas.message1);
        Phone.hold();
        onPlayer(7);
        waitFor("weapon 1 at level 2", new Phone.Condition() {
            public boolean holds() {
                return GameScene.slotStates[1] == 2;
            }
        });
        assertEquals("its damage at level 2", 4, ((byte[]) Phone.field(scene, "shotDamage"))[1]);
        // Key 0 moves the selection to the next owned weapon: from 0 to 1, then past weapon 2,
        // which is at 0, back to weapon 0.
        Phone.press('0');
        assertEquals(1, scene.selectedIndex);
        assertEquals("its rate at level 2", 4, Phone.field(scene, "fireDelay"));
        Phone.press('0');
        assertEquals("weapon 2 is not owned", 0, scene.selectedIndex);
    }

    @Test
    public void firingIntoAFullPoolGoesOn() {
        // This fills the second pool to 60 slots with type 1 sprites at x 90, so weapon 1's
        // autofire shots find no free slot. The test passes when the loop goes on for more than 20
        // further ticks.
        while ((Integer) Phone.field(scene, "nextSlot") < 60) {
            scene.spawnSprite(1, 90, 0);
        }
        GameScene.slotStates = new byte[] {1, 3, 0};
        scene.selectedIndex = 1;
        Phone.setField(scene, "selectedLevel", 2);
        GameCanvas.toggles[3] = true;
        final int ticks = GameCanvas.tickCount;
        Phone.resume();
        waitFor("the game to go on", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.tickCount > ticks + 20;
            }
        });
        // setUp does not reset the selection, so later tests on the shared scene would otherwise
        // start with weapon 1.
        scene.selectedIndex = 0;
    }

    @Test
    public void aShownShieldRestoresOneOrScores() {
        // Two shields, so the first type 9 with flag 1 brings them to 3. The second, with shields
        // already full, gives 500 points instead, and since setUp zeroed the score, the score is
        // exactly 500.
        GameScene.shields = 2;
        ((byte[]) Phone.field(scene, "spriteFlags"))[onPlayer(9)] = 1;
        waitFor("the shield", new Phone.Condition() {
            public boolean holds() {
                return GameScene.shields == 3;
            }
        });
        Phone.hold();
        ((byte[]) Phone.field(scene, "spriteFlags"))[onPlayer(9)] = 1;
        waitFor("500 points", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.score == 500;
            }
        });
        assertEquals(3, GameScene.shields);
    }

    @Test
    public void hitsCostShieldsThenALife() {
        GameCanvas.newGame = false;
        GameScene.shields = 2;
        // Weapon 0 is raised to level 3 with damage and rate from column 2 of the tables, so that
        // losing the life can be seen putting back column 0's values.
        GameScene.slotStates[0] = 3;
        byte[][] damage = (byte[][]) Phone.field(scene, "damageTable");
        byte[][] rates = (byte[][]) Phone.field(scene, "fireDelayTable");
        ((byte[]) Phone.field(scene, "shotDamage"))[0] = damage[0][2];
        Phone.setField(scene, "fireDelay", (int) rates[0][2]);
        onPlayer(14);
        waitFor("a hit", new Phone.Condition() {
            public boolean holds() {
                return GameScene.shields == 1;
            }
        });
        assertEquals("40 ticks of cover", 1, GameCanvas.state);
        // Hit again during the 40 ticks of cover (state 1): the shield count must stay at 1.
        Phone.hold();
        onPlayer(14);
        Phone.sleep(300);
        assertEquals(1, GameScene.shields);

        Phone.hold();
        // Back to state 0 ends the cover, so this third hit, with one shield left, costs a life.
        GameCanvas.state = 0;
        onPlayer(14);
        waitFor("the life lost", new Phone.Condition() {
            public boolean holds() {
                return GameScene.lives == 1;
            }
        });
        assertEquals("the weapon back at level 1", 1, GameScene.slotStates[0]);
        assertEquals("its damage", damage[0][0], ((byte[]) Phone.field(scene, "shotDamage"))[0]);
        assertEquals("its rate", (int) rates[0][0], Phone.field(scene, "fireDelay"));
        // State 6 has the player off the screen at a negative x. State 1 follows with the shields
        // refilled to 3.
        Phone.waitForState(6, 5000);
        assertTrue(GameScene.playerX < 0);
        Phone.waitForState(1, 5000);
        assertEquals(3, GameScene.shields);
    }

    @Test
    public void extraLivesOncePerThreshold() {
        // At 20000 points one extra life comes, and the 300 ms wait shows no second one at the
        // same score. Going to 100000 gives two more, making 5.
        GameCanvas.score = 20000;
        Phone.resume();
        waitFor("an extra life", new Phone.Condition() {
            public boolean holds() {
                return GameScene.lives == 3;
            }
        });
        assertEquals(GameCanvas.strings[21], GameCanvas.message1);
        Phone.sleep(300);
        assertEquals(3, GameScene.lives);
        GameCanvas.score = 100000;
        waitFor("the next two", new Phone.Condition() {
            public boolean holds() {
                return GameScene.lives == 5;
            }
        });
    }

    @Test
    public void theThiefTakesAnItem() {
        // Difficulty 1 is set for the theft and put back to 0 at the end, since the canvas is
        // shared by later tests.
        GameCanvas.difficulty = 1;
        ((byte[]) Phone.field(scene, "collectedTotals"))[3] = 1;
        GameScene.collected = 1;
        Phone.setField(scene, "spareCount", 2);
        onPlayer(15);
        waitFor("the theft", new Phone.Condition() {
            public boolean holds() {
                return GameScene.collected == 0;
            }
        });
        // The stolen item goes back to the spares: from 2 to 3.
        assertEquals(3, Phone.field(scene, "spareCount"));
        assertEquals(GameCanvas.strings[5], GameCanvas.message1);
        assertEquals(GameCanvas.strings[7], GameCanvas.message2);
        GameCanvas.difficulty = 0;
    }

    @Test
    public void theTrapHoldsUntilFire() {
        onPlayer(29);
        // State 3 holds the player with the claw (type 30) down, and one press of 5 frees him back
        // to state 0.
        Phone.waitForState(3, 3000);
        assertTrue("its claw comes down", Phone.sprites(true).contains(30));
        Phone.press('5');
        assertEquals(0, GameCanvas.state);
    }

    @Test
    public void theBombStuns() {
        onPlayer(35);
        // The bomb gives state 2, then pose 7, and play comes back to state 0 within five seconds.
        Phone.waitForState(2, 3000);
        waitFor("the stunned pose", new Phone.Condition() {
            public boolean holds() {
                return scene.pose == 7;
            }
        });
        Phone.waitForState(0, 5000);
    }

    @Test
    public void theHudShowsShieldsLivesAndScore() {
        GameCanvas.score = 7;
        int[] full = paint();
        // Pixels are indexed as row times 96 plus column: 10 * 96 + 90 is column 90 of row 10.
        assertEquals("the third shield", colour(48, 0), full[10 * 96 + 90]);
        assertEquals("the lives icon", colour(8, 0), full[53 * 96 + 81]);
        assertEquals("the lives digit", colour(7, 2), full[56 * 96 + 91]);
        assertEquals("the score's last digit", colour(6, 7), full[2 * 96 + 92]);
        GameScene.shields = 2;
        // With two shields the third shield's pixel no longer shows that frame's colour.
        assertNotEquals(colour(48, 0), paint()[10 * 96 + 90]);
    }

    private static int[] paint() {
        // The image is the device size given in Phone.start, 96 by 65, and its pixels come back in
        // rows of 96.
        Image image = Image.createImage(96, 65);
        Phone.canvas.paint(image.getGraphics());
        int[] rgb = new int[96 * 65];
        image.getRGB(rgb, 0, 96, 0, 0, 96, 65);
        return rgb;
    }

    /** The colour of a frame drawn alone. */
    private static int colour(int id, int frame) {
        Image image = Image.createImage(10, 10);
        // Drawing goes through GameCanvas.directGraphics, so it is pointed at a 10 by 10 image.
        // The frame is drawn at 0,0 and the pixel at 1,1 is read.
        GameCanvas.directGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
        GameScene.renderer.drawFrame(id, frame, 0, 0, 0);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 1, 1, 1, 1);
        return rgb[0];
    }
}
