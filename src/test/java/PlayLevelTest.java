/*
 * Plays the first level from the main menu using real key events, and checks the game's static
 * fields rather than the screen. The player's coordinates and the renderer's frame counter show
 * movement and scrolling. Sprite type 49 in the second pool shows a shot, and the enemy pool shows
 * types taken from level 1's list. Each step waits for a condition with a timeout, because the
 * game loop runs on its own thread. The last step parks the loop with Phone.hold before it places
 * an enemy of type 14 in front of the player, so the spawn does not race a tick.
 */
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Job 8: the level scrolls, the player moves and fires, enemies come from the script and die. */
public class PlayLevelTest {

    @Test
    public void scrollMoveFireAndKill() {
        Phone.startToMenu();
        Phone.newGame("");
        final int scroll = GameCanvas.renderer.frameCounter;
        final int x = GameScene.playerX, y = GameScene.playerY;
        // The key stays down until the move is seen, rather than for Phone.press's fixed time, so
        // the move can take as many ticks as it needs: at least 12 pixels right and any rise.
        Phone.display().keyPressed('3');
        Phone.waitFor("a diagonal move", 2000, new Phone.Condition() {
            public boolean holds() {
                return GameScene.playerX >= x + 12 && GameScene.playerY < y;
            }
        });
        Phone.display().keyReleased('3');
        assertTrue("scrolls", GameCanvas.renderer.frameCounter > scroll);

        Phone.waitFor("a shot of weapon 0 (autofire)", 2000, new Phone.Condition() {
            public boolean holds() {
                return Phone.sprites(false).contains(49);
            }
        });
        // With toggles[3] off no more autofire shots come, so once the pool is clear of type 49,
        // the next shot can only come from the 5 key.
        GameCanvas.toggles[3] = false;
        Phone.waitFor("the shots to leave", 3000, new Phone.Condition() {
            public boolean holds() {
                return !Phone.sprites(false).contains(49);
            }
        });
        Phone.display().keyPressed('5');
        Phone.waitFor("a shot fired with 5", 2000, new Phone.Condition() {
            public boolean holds() {
                return Phone.sprites(false).contains(49);
            }
        });
        Phone.display().keyReleased('5');
        GameCanvas.toggles[3] = true;
        final List<Integer> level1 = Arrays.asList(9, 10, 11, 12, 13, 14, 16, 17, 26);
        Phone.waitFor("an enemy of level 1's script", 5000, new Phone.Condition() {
            public boolean holds() {
                List<Integer> enemies = Phone.sprites(true);
                // The pool must not be empty, because containsAll on an empty list would pass
                // before any enemy had come.
                return !enemies.isEmpty() && level1.containsAll(enemies);
            }
        });

        // one in the line of fire
        Phone.hold();
        Phone.scene().spawnSprite(14, GameScene.playerX + 40, GameScene.playerY + 6);
        final int hits = GameScene.hitCount;
        Phone.resume();
        Phone.waitFor("a kill", 3000, new Phone.Condition() {
            public boolean holds() {
                return GameScene.hitCount > hits && GameCanvas.score >= 150;
            }
        });
    }
}
