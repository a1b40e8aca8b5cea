/*
 * Gets the canvas's Sound object and its tone table by reflection. It checks which tone array the
 * Sound holds after each event by identity, using assertSame. Output captured through
 * Phone.capture lets it count the printed "Sound.play" and "startVibra" lines for the off
 * switches. The priority checks call playSound directly on the test thread, so the order of calls
 * is fixed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

/** Job 16: each event plays its tone by priority when sound is on; hits vibrate when it is on. */
public class SoundTest {

    @Test
    public void tonesByPriorityAndVibration() {
        Phone.startToMenu();
        Phone.newGame("");
        StringBuffer printed = Phone.capture();
        final Sound sound = (Sound) Phone.field(Phone.canvas, "sound");
        byte[][] tones = (byte[][]) Phone.field(Phone.canvas, "soundData");

        // a pick-up plays tone 8
        Phone.hold();
        GameCanvas.state = 0;
        GameCanvas.toggles[3] = false;
        Phone.scene().spawnSprite(1, GameScene.playerX + 8, GameScene.playerY + 4);
        Phone.resume();
        Phone.waitFor("the pick-up's tone", 2000, new Phone.Condition() {
            public boolean holds() {
                return GameScene.collected == 1;
            }
        });
        assertSame(tones[8], Phone.field(sound, "data"));
        // the challenge's time-out tone (priority 5) plays at once; a kill's (priority 2) waits
        Phone.canvas.playSound(0);
        assertSame(tones[0], Phone.field(sound, "data"));
        Phone.canvas.playSound(3);
        // Tone 0 is still the one held, so the lower priority did not replace it.
        assertSame("a lower priority waits", tones[0], Phone.field(sound, "data"));
        Phone.waitFor("the tone's end", 2000, new Phone.Condition() {
            public boolean holds() {
                // The priority drops to 0 when the tone ends, and only after that does tone 3 take
                // its turn.
                return (Integer) Phone.field(Phone.canvas, "soundPriority") == 0;
            }
        });
        Phone.canvas.playSound(3);
        assertSame(tones[3], Phone.field(sound, "data"));

        // sound off: nothing plays
        GameCanvas.toggles[0] = false;
        // With sound off, playSound(6) must add no "Sound.play" line to the output.
        int plays = count(printed, "Sound.play");
        Phone.canvas.playSound(6);
        assertEquals(plays, count(printed, "Sound.play"));

        // a hit vibrates while vibration is on, and not once it is off
        hit();
        assertTrue(printed.toString(), printed.indexOf("DeviceControl.startVibra(60, 200)") >= 0);
        GameCanvas.toggles[2] = false;
        int vibrations = count(printed, "startVibra");
        hit();
        assertEquals(vibrations, count(printed, "startVibra"));
    }

    /**
     * Resets state 0 and full shields so the type 14 placed on the player costs exactly one
     * shield, from 3 to 2.
     */
    private static void hit() {
        Phone.hold();
        GameCanvas.state = 0;
        GameScene.shields = 3;
        Phone.scene().spawnSprite(14, GameScene.playerX + 4, GameScene.playerY + 2);
        Phone.resume();
        Phone.waitFor("the hit", 2000, new Phone.Condition() {
            public boolean holds() {
                return GameScene.shields == 2;
            }
        });
    }

    private static int count(StringBuffer printed, String what) {
        // A limit of -1 keeps trailing empty parts, so the count stays right when the text ends
        // with the match: "a x b x" split on "x" gives 3 parts, that is 2 matches.
        return printed.toString().split(java.util.regex.Pattern.quote(what), -1).length - 1;
    }
}
