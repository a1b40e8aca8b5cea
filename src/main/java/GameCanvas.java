/*
 * Runs the whole game on one canvas. The constructor reads a resource pack of strings and tone
 * data, loads the saved record and starts a thread. Each tick of that thread advances a single
 * integer state machine (`state`), updates the scene, repaints and sleeps out the rest of the
 * tick. `paint` draws according to the same `state` value. Key callbacks set static held flags
 * plus `keyPending`/`lastKeyCode`, and the loop or `handleMenuInput` consume a press by clearing
 * `keyPending`. Menu screens are built into `menuLines` by `setScreen` and drawn by `drawMenu`.
 * `saveRecord` and `loadRecord` keep high scores, options and a saved game in one 76-byte record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * `Runnable` gives the loop thread started at the end of the constructor. `SoundListener` lets
 * `soundStateChanged` learn when a tone stops, so its priority can be released.
 */
public class GameCanvas extends FullCanvas implements Runnable, SoundListener {
    
    // secret key sequences accepted on the scrolling screens
    private int
        keySequences[][] = {{52, 54, 51}, {57, 50, 55, 55, 0}, {55, 54, 57, 51, 55}},
        sequenceLengths[] = {3, 4, 5}, sequenceIndex, sequenceStep;
        
    // selected level variable
    private int chosenLevel;

    /**
     * Written on every key press. Readers act on it only while `keyPending` is true, then clear
     * `keyPending`, so each press is acted on once.
     */
    public static int lastKeyCode = 0;
        
    /**
     * `keyPressed` sets the direction flags only in play states; `keyReleased` or `hideNotify`
     * clear them. `toggles` holds the options: index 0 gates `playSound`, 1 the backlight and 2
     * `vibrate`. All four entries are packed into the saved record. `trialMode` is set true when
     * the game returns to the main menu. While it is true, menus draw the animated background and
     * exit quits the application.
     */
    public static boolean
        gameCleared,
        newGame,
        charUnlocked,
        trialMode = true,
        bonusRound,
        leftHeld = false,
        upHeld = false,
        rightHeld = false,
        downHeld = false,
        fireHeld = false,
        zeroHeld = false,
        keyPending = false,
        autoSave,
        toggles[] = {true, true, true, true};

    /**
     * `hasSave` false hides the continue item. `skipFirst` records that the item was hidden, so
     * selection indices must be shifted back. `paused` makes the loop idle while the canvas is
     * hidden. `hasBonus` keeps the last difficulty available and is persisted in bit 4 of record
     * byte 71.
     */
    private boolean
        hasSave = true,
        skipFirst,
        paused = false,
        hasBonus;

    /**
     * Background scene shared by menus and play. The loop calls `update` on it and `paint` calls
     * `render`.
     */
    public static TileScene renderer;
    
    /**
     * `savedScore`, `savedLevel` and `savedLives` are the snapshot taken at each level start from
     * level 2, written to the record and restored by continue. `extraCounter` is recounted from
     * the score thresholds on restore.
     */
    public static int stateStartTick = 0, resetTick = 0, extraBank = 0,
        savedScore, savedLevel, savedLives, difficulty, extraCounter;
    
    /**
     * Shared generator used through `randomInt`, for the challenge digits and sprite positions.
     */
    public static Random random = new Random();
    
    /**
     * `state` selects the branch in both `run` and `paint`. `frame` is reused by many states as a
     * per-state step counter, for example 0 to 15 for colour ramps. `scrollX` at 96 or more hides
     * the scrolling text line; `paint` moves it left 3 pixels per draw and puts it back to 96 once
     * it reaches -300.
     */
    public static int
        level, score, state, frame, tickCount,
        imageX, imageY, fadeTimer, scrollX, digitCount, digitIndex,
        lastKey, keyRepeat, nameCursor;

    /**
     * Holds up to 8 challenge digits, which bounds level + 4.
     */
    public static char digitBuffer[] = new char[8];
        
    /**
     * Name being typed, 10 entries with 0xffff marking an empty position. The array is stored by
     * reference into `nameTable`, so state 44 allocates a new one for every entry.
     */
    public static char nameChars[];

    // letters available on each of the keys 2-9
    int keyLetterCounts[] = {3, 3, 3, 3, 3, 4, 3, 4};

    public static byte packBuffer[];
    
    //user hi scores
    public static int highScores[] = new int[5];
    
    // saved slot flags
    private byte savedFlags[] = new byte[3];
    
    // user highscore names
    private char nameTable[][] = new char[5][10];
    
    // user highscore name lengths
    private byte nameLengths[] = new byte[5];

    /**
     * Opened and closed inside each `saveRecord` or `loadRecord` call, and set back to null after
     * saving.
     */
    private RecordStore recordStore;

    // variables
    private final int rowOffset[] = {10, 10};
    /**
     * Both tables are indexed by `fontIndex`, as `fonts` is. `rowSpacing` is the row pitch.
     * `rowOffset` is how far the first row sits below the 13-pixel title band, and also the height
     * of the highlight bar.
     */
    private final int rowSpacing[] = {10, 10};
    /**
     * Index 0 is the bold medium system font and index 1 the small monospace font. The font digit
     * of each screen definition picks one.
     */
    Font fonts[] = new Font[2];
    static Font smallFont = null, bigFont = null;

    /**
     * Holds, one at a time, the logo, the title image and the ending image. Each is dropped and
     * garbage-collected before the next is loaded.
     */
    private Image logoImage;

    // menu state
    int
        inputDelay, cooldownTicks, fontIndex, selectedItem, itemCount, 
        scrollOffset, targetOffset, scrollLimit, listGap, screenId = 10, 
        menuKind, previousScreen;

    /**
     * Ticks since the last name-entry key. It drives the cursor blink and the automatic move to
     * the next position after 20 ticks.
     */
    int inputTicks;

    // menu text: [0] = title, every item after are the menu items
    String menuLines[] = new String[80];
    
    /**
     * `slot` is the high-score position being filled and `returnState` the state to resume after
     * pause. `textWidth` is the pixel width of the challenge digits. `wobble` is the horizontal
     * split of the two ovals. `countdown` holds the ticks left in the digit challenge.
     * `savedPlayerY` restores `GameScene.playerY` after the challenge, and `titleY` is the sliding
     * title's y.
     */
    private int 
        slot, returnState, textWidth, wobble, countdown, colorIndex,
        scrollTarget, savedPlayerY, titleY, textColor, challengeStartTick;
        
    private String 
        titleLine, subtitleLine, statusLine, 
        extraLine;
        
    private String  
        digitLine, // challenge digits/text
        footerLine; // challenge text
    
    /**
     * A negative value hides that text line in `paint`. The fades build values from `frame` 0 to
     * 15. `frame << 12` gives green from 0 to 0xF000, and `frame << 20` gives red up to 0xF00000.
     * At `frame` -1 both shifts give negative values, which hides the line.
     */
    public static int colorTop, colorMid, colorLow, colorName, colorFooter;
    
    /**
     * Filled from the resource pack and addressed by fixed indices. 10 to 14 are the default
     * high-score names, 19 and 20 are the option state suffixes, and 40 to 50 are the results
     * labels. Entry 52 + screen id is a menu screen definition.
     */
    public static String[] strings;

    private GameScene game;
    public static DirectGraphics directGraphics = null;
    /**
     * One-byte scratch used while parsing screen definitions in `setScreen`.
     */
    byte tmpByte[] = new byte[1], tmpBytes[] = new byte[2];
    /**
     * Scratch chars for one parsed menu item and for the high-score dot filler. A single item
     * therefore cannot exceed 800 chars.
     */
    char[] charBuffer = new char[800];

    /**
     * Shown centred in play until `colorIndex` reaches 13 ticks, when the loop nulls both lines.
     */
    public static String message1, message2; // message text lines

    /**
     * `soundState` is written by the loop thread and by the `Sound` callback, through the
     * synchronized setter. `soundPriority` is the priority of the playing tone and 0 when idle.
     */
    private volatile int soundState = Sound.SOUND_STOPPED, soundPriority = 0;
    private Sound sound;
    /**
     * One tone block per sound id, read from the pack in the constructor.
     */
    private byte[][] soundData;
    /**
     * Priority per sound id. A new tone starts only if its priority beats the one playing: while
     * id 6 (priority 6) plays, id 9 (priority 1) is ignored.
     */
    private byte[] soundPriorities = {5, 5, 4, 2, 2, 3, 6, 6, 3, 1};

     // coordinates for polygon animation
    private int[] polyX = {0, 96, 96, 0}, polyY = {0, 0, 65, 65};
    
    /**
     * Order matters here: `game` needs `this`, and `loadRecord` needs `strings` for its default
     * names, so the pack is read first. The thread starts last, so it sees every field set.
     */
    public GameCanvas() {
        packBuffer = new byte[192];
        renderer = new TileScene();

        game = new GameScene(this);
        
        // load resources pack
        int i = 0, count, table[];

        try {
            // Pack layout: a 12-byte header, then a 16-bit little-endian length of a block to
            // skip. Next comes a string count byte followed by that many UTF strings, then a sound
            // count byte, count+1 16-bit little-endian offsets and the tone blocks.
            InputStream is = getClass().getResourceAsStream("/m");
            
            // skip header
            is.skip(12);
            // Java evaluates the left operand first, so the first byte read is the low byte of the
            // length.
            is.skip(is.read() + (is.read() << 8));
            
            // `DataInputStream` reads straight through `is` without buffering ahead, so the later
            // mixed `is.read` and `dis` calls stay in step.
            DataInputStream dis = new DataInputStream(is);
            
            count = dis.read();
            strings = new String[count]; 
            
            while (i < count)    {
                strings[i] = dis.readUTF();
                i++;
            }
            
            count = is.read();
            soundData = new byte[count][];
            
            // The table has one offset more than there are sounds, so each block's size comes from
            // the next offset.
            table = new int[count + 1];
            for (i = 0; i < count + 1; i++) {
                table[i] = is.read() + (is.read() << 8);
            }

            for (i = 0; i < count; i++) {
                // Block size is the offset difference plus 2; offsets 0 and 40 give a 42-byte
                // block.
                soundData[i] = new byte[table[i + 1] - table[i] + 2];
                dis.readFully(soundData[i]);
            }
            is.close();
            table = null;

            // One `Sound` object is created here; `playSound` later re-initialises it with
            // whichever block it needs.
            sound = new Sound(soundData[0], Sound.FORMAT_TONE);
            
            System.gc();
        } catch (Exception e) {}
        
        bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_MONOSPACE,
                Font.STYLE_BOLD, Font.SIZE_SMALL);
        
        fonts[0] = bigFont;
        fonts[1] = smallFont;
        
        // Fills high scores, options and the saved-game snapshot. With no record it sets defaults
        // and clears `hasSave` and `hasBonus`.
        loadRecord();
        
        // splash screen
        frame = 0;
        try {
            logoImage = Image.createImage("/logo.png");
        } catch (Exception e) {}
        
        imageX = 1;
        imageY = 15;
        // Replaced by 45 before the thread starts, so the loop begins with the logo fade-in.
        state = 41;
        
        // Level 1 scene is the background behind the main menu, drawn when `trialMode` is true.
        renderer.loadLevel(1);
        renderer.startAt(0);
        setScreen(0);
        // `setScreen(0)` has already built the main menu text, so state 47 can go to the menu
        // without rebuilding it.
        state = 45;
        keyPending = false;

        // start game loop thread
        Thread t = new Thread(this);
        // From here on the loop thread owns state changes, while key callbacks and `paint` run on
        // the UI thread.
        t.start();
    }
    
    public void paint(Graphics g) {    
        // A Graphics object is valid only during its own paint, so each paint takes its own
        // DirectGraphics.
        directGraphics = DirectUtils.getDirectGraphics(g);
        
        // Cases share drawing by falling through. Play states use the nested switch under default.
        switch (state) {
        case 16:
        case 52:
            
            // For the first four ticks a translucent black polygon over the previous picture
            // darkens it step by step. After that the screen is cleared and `strings[8]` is drawn
            // in red.
            if (frame < 4) {
                directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, 0x6f000000);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, 96, 65);
            
                g.setFont(bigFont);
                g.setColor(0xff0000);
                g.drawString(strings[8], 48, 28, Graphics.TOP | Graphics.HCENTER);
            }
            break;
            
        // While `frame` is above 0 these scrolling screens fade out the same way. Otherwise the
        // moving background is drawn, with the text rows in yellow between black bands.
        case 36:
        case 48:
        case 50:
            if (frame > 0) {
                directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, 0x6f000000);
                break;
            }
            
            renderer.render(13);
            
            // The bands cover rows 0 to 12 and 54 to 64, matching the 13 to 53 clip that
            // `drawMenuItems` uses.
            g.setColor(0);
            g.fillRect(0, 0, 96, 13);
            
            g.fillRect(0, 54, 96, 11);
            
            textColor = 0xffff00;
            //draw menu
            drawMenuItems(g);
            break;
            
        // The loop moves through these states within a tick, so `paint` draws nothing for them.
        case 37:
        case 39:
        case 40:
        case 41:
        case 44:
            break;
            
        // State 53 draws only once `setScreen(9)` has built the results text on a loop tick; then
        // it falls into the menu drawing below.
        case 53:
            if (screenId != 9) {
                return;
            }
            
        case 42:
        case 49:
        case 38:
            //draw menu background
            if (trialMode) {
                renderer.render(0);
            }
            else {
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);                
            }
            
            drawMenu(g);
            // scroll arrows for bonus items screen
            if (state == 53) {
                if (selectedItem > 0) {
                    directGraphics.fillTriangle(45, 57, 48, 54, 51, 57, 0xffffff00);
                }
                if (selectedItem < itemCount - 1) {
                    directGraphics.fillTriangle(45, 59, 48, 62, 51, 59, 0xffffff00);
                }
            }
            break;
            
        // Name entry: a panel with the prompt and the typed characters, and the two soft-key
        // labels at the bottom.
        case 43:
    
            g.setColor(0);
            g.fillRect(0, 54, 96, 11);
            
            g.fillRoundRect(10, 12, 76, 30, 5, 5);
            
            g.setFont(smallFont);
            g.setColor(0xffff00);
            g.drawString(strings[36], 2, 55, 0);
            g.drawString(strings[37], 68, 55, 0);
            
            g.setFont(bigFont);                        
            g.drawString(strings[15], 48, 15, Graphics.TOP | Graphics.HCENTER);
            
            g.setColor(0xff00);
            g.drawRoundRect(10, 27, 76, 15, 5, 5);
            
            // Characters are laid out left to right from x 15 using each character's own width.
            int dx = 15;
            for (int i = 0; i <= nameCursor; i++) {                
                // An empty position shows a cursor that blinks every two ticks: `inputTicks` 0 and
                // 1 show it, 2 and 3 hide it.
                if (nameChars[i] == 0xffff) {
                    // blinking cursor
                    if (((inputTicks >> 1) & 1) == 0) {
                        g.fillRect(dx, 30, 1, 10);
                    }
                } else {
                    // The character at the cursor can still change by multi-tap, so it is drawn on
                    // a green highlight.
                    if (i == nameCursor) {
                        g.setColor(0x8800);
                        g.fillRect(dx - 1, 30, bigFont.charWidth(nameChars[i]) + 2, 10);
                        g.setColor(0);
                    }

                    g.drawChar(nameChars[i], dx, 30, Graphics.TOP | Graphics.LEFT);
                    dx += bigFont.charWidth(nameChars[i]);
                }
            }
            
            break;
            
        case 45:
        case 46:
            // Grey level from `frame`: `frame` 0 to 31 gives 0 to 248, that is 31 × 8, fading the
            // backdrop in and then out. It then falls through to draw the image.
            int color = (frame << 3);
            g.setColor(color, color, color);
            g.fillRect(0, 0, 96, 65);
            
        // State 47 shows the title image without the grey backdrop.
        case 47:
            g.drawImage(logoImage, imageX, imageY, 0);
            break;
            
        case 51:
            g.drawImage(logoImage, 0, 0, 0);
            
            dx = 36 - fadeTimer;
            int dy = 30 - fadeTimer;
            int dx1 = 52 + fadeTimer;
            g.setFont(bigFont);
            
            // Each letter is drawn in black one pixel up, down, left and right, then in red on
            // top, giving an outline.
            g.setColor(0);
            g.drawString("F", dx - 1, 30, 0);
            g.drawString("F", dx, 29, 0);
            g.drawString("F", dx + 1, 30, 0);
            g.drawString("F", dx, 31, 0);
            
            g.drawString("I", 43, dy, 0);
            g.drawString("I", 44, dy - 1, 0);
            g.drawString("I", 45, dy, 0);
            g.drawString("I", 44, dy + 1, 0);
            
            g.drawString("N", dx1 - 1, 30, 0);
            g.drawString("N", dx1, 29, 0);
            g.drawString("N", dx1 + 1, 30, 0);
            g.drawString("N", dx1, 31, 0);
            
            // These red copies are drawn over the black outline passes.
            g.setColor(0xff0000);
            g.drawString("F", dx, 30, 0);            
            g.drawString("I", 44, dy, 0);
            g.drawString("N", dx1, 30, 0);
            
            // The two hint lines blink, visible 5 ticks of every 10, only while `difficulty` is
            // above 0 and no bonus is stored yet.
            if (!hasBonus && 0 != difficulty && ((tickCount % 10) >= 5)) {
                g.setColor(0xffffff);
                g.setFont(smallFont);
                g.drawString(strings[38], 48, 45, Graphics.TOP | Graphics.HCENTER);
                g.drawString(strings[39], 48, 55, Graphics.TOP | Graphics.HCENTER);
            }
            break;
            
        // Play states: a background by sub-state, then the scene, the HUD, any message and the
        // scrolling line.
        default:
            switch (state) {
            case 17:
                directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, 0x6f000000);
                break;
                
            // `setColor(int)` ignores the top byte, so the ovals are 0x6600cc. `wobble` 94 draws
            // them far apart and 0 draws them as one.
            case 18:
            case 35:
                g.setColor(0);
                g.fillRect(0, 0, 96, 65);
                
                g.setColor(0xff6600cc);
                g.fillArc(24 - wobble, 20, 48, 40, 0, 360);
                g.fillArc(24 + wobble, 20, 48, 40, 0, 360);
                break;
                
            // The challenge states draw one oval, then each text line whose colour is not
            // negative.
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
                g.setColor(0);
                g.fillRect(0, 0, 96, 65);
                
                g.setColor(0xff6600cc);
                g.fillArc(24, 20, 48, 40, 0, 360);
                
                g.setFont(smallFont);
                
                // `countdown` is in ticks; dividing by 13 ticks per second gives whole seconds.
                // The starting value 106 shows 9.
                if (countdown > 0) {
                    g.setColor(0xffff00);
                    g.drawString(String.valueOf(countdown / 13 + 1), 85, 35, 0);
                }
                
                if (colorTop >= 0) {
                    g.setColor(colorTop);
                    g.drawString(titleLine, 48, titleY, Graphics.TOP | Graphics.HCENTER);
                }
                
                if (colorMid >= 0) {
                    g.setColor(colorMid);
                    g.drawString(subtitleLine, 48, 7, Graphics.TOP | Graphics.HCENTER);
                }
                
                if (colorLow >= 0) {
                    g.setColor(colorLow);
                    g.drawString(statusLine, 48, 15, Graphics.TOP | Graphics.HCENTER);
                }
                
                // Digits are hidden once the game is cleared, except while they are being typed in
                // state 25.
                if ((!gameCleared || state == 25) && colorName >= 0) {
                    g.setColor(colorName);
                    dx = 48;
                    dy = Graphics.TOP | Graphics.HCENTER;
                    
                    // While typing, the text is right-aligned at the right edge of the full digit
                    // string, so the digits still shown keep their places as leading digits are
                    // consumed.
                    if (state == 25) {
                        dx += (textWidth >> 1);
                        dy = Graphics.TOP | Graphics.RIGHT;
                    }
                     
                    g.drawString(digitLine, dx, 50, dy);
                }
                
                if (!gameCleared && colorFooter >= 0) {
                    g.setColor(colorFooter);
                    g.drawString(footerLine, 48, 57, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            
            default:
                if (level == 4) {
                    g.setColor(0x302020);
                    g.fillRect(0, 96, 128, 16);
                }

                renderer.render(0);
                break;
            }

            // The scene draws over whichever background the branch above chose, in every play
            // state.
            game.render();
            
            // The HUD shows in states below 17. The boss bar appears from state 9.
            if (state < 17) {
                if (state >= 9) {
                    int maxTime = GameScene.bossEnergy;
                    if (maxTime > 0) {
                        // The bar reaches 22 pixels when bossEnergy equals bossMaxEnergy.
                        int m = (22 * maxTime) / GameScene.bossMaxEnergy;
                        g.setColor(0xff0000);
                        g.drawLine(40, 1, 40 + m, 1);
                    }
                }

                g.setColor(0xff00);
                // Box of 7 pixels per index, so index 2 outlines x 14 to 21.
                g.drawRect(0 + (7 * game.selectedIndex), 0, 7, 7);
            }

            if (null != message1) {
                // The message colour walks with age. `colorIndex` 0 gives 0xff blue, 4 gives
                // 0xff00 green and 8 gives 0xff0000 red. At 12 only the ignored top byte remains,
                // giving black, and the lines are cleared at 13.
                g.setColor(0xff << (colorIndex << 1));
                g.setFont(bigFont);
                g.drawString(message1, 48, 20, Graphics.TOP | Graphics.HCENTER);
                
                if (null != message2) {
                    g.drawString(message2, 48, 35, Graphics.TOP | Graphics.HCENTER);
                }
            }        

            // The scrolling line moves with each paint rather than each tick.
            if (scrollX < 96) {
                g.setColor(0xffffff);
                g.setFont(smallFont);
                g.drawString(strings[9], scrollX, 55, Graphics.TOP | Graphics.LEFT);
                //draw text from right to left
                scrollX -= 3;
                if (scrollX <= -300) {
                    scrollX = 96;
                }
            }
            break;
        }
    }

    public void keyPressed(int keyCode) {
        keyPending = true;
        lastKeyCode = keyCode;

        // Direction flags are rebuilt only in these play states. Each number key 1, 3, 7 or 9 sets
        // two flags, for a diagonal. The case falls through, so the fire and zero flags are
        // rebuilt too; states 2 and 3 rebuild only those two.
        switch (state) {
        case 0:
        case 1:
        case 9:
        case 10:
        case 11:
        case 15:
            leftHeld = (keyCode == -3 || keyCode == 49 || keyCode == 52 || keyCode == 55);
            rightHeld = (keyCode == -4 || keyCode == 51 || keyCode == 54 || keyCode == 57);
            upHeld = (keyCode == -1 || keyCode == 49 || keyCode == 50 || keyCode == 51);
            downHeld = (keyCode == -2 || keyCode == 55 || keyCode == 56 || keyCode == 57);
            
        case 2:
        case 3:
            fireHeld = (keyCode == 53);
            zeroHeld = (keyCode == 48);
            break;
        }

        // Opens pause screen when soft key -7 is pressed in game
        if (state < 36 && keyCode == -7) {
            // The loop turns state 37 into the pause menu on its next tick; `returnState` lets
            // "back" resume the same state.
            returnState = state;
            state = 37;
        }
    }
    
    public void keyReleased(int keyCode) {
        // Left and right are exclusive here, as are up, fire and down. Each diagonal key still
        // clears both of its flags, because it belongs to one list in each group.
        if (keyCode == -3 || keyCode == 52 || keyCode == 49 || keyCode == 55) {
            leftHeld = false;
        } else {
            if (keyCode == -4 || keyCode == 54 || keyCode == 51 || keyCode == 57) {
                rightHeld = false;
            }
        }
        
        if (keyCode == -1 || keyCode == 50 || keyCode == 49 || keyCode == 51) {
            upHeld = false;
        } else {
            if (keyCode == 53 || keyCode == -5) {
                fireHeld = false;
            } else if (keyCode == -2 || keyCode == 56 || keyCode == 55 || keyCode == 57) {
                downHeld = false;
            }
        }
        // `keyPending` lasts only while a key is down, unless a consumer clears it first.
        keyPending = false;
    }

    protected void showNotify() {
        paused = false;
    }

    protected void hideNotify() {
        // `paused` makes the loop sleep without ticking until `showNotify` clears it.
        paused = true;
        keyPending = false;
        leftHeld = false;
        upHeld = false;
        rightHeld = false;
        downHeld = false;
        fireHeld = false;
        zeroHeld = false;

        // suspends game if it's running
        if (state < 36) {
            // Any play state becomes state 37, so the pause menu is showing when the canvas
            // returns.
            state = 37;
        }
    }
    
    /**
     * The tick is 75 ms, about 13 ticks a second, which is why 13 ticks make one second and 66
     * make about 5 in the checks below.
     */
    public void run() {
        int cnt, delay;
        long time;

        tickCount = 0;
        
        // to set device lights according to saved option
        setLights(toggles[1]);
        
        // One pass is one tick: run the state, repaint synchronously, then sleep for the rest of
        // `delay`.
        while (true) {
            // The `continue` skips the tick; repaint and timing resume when `showNotify` clears
            // `paused`.
            if (paused) {
                try {
                    Thread.sleep(50);
                    continue;
                }
                catch (Exception e) {}
            }
            
            // remember time when tick started
            time = System.currentTimeMillis();
            
            // tick delay
            delay = 75;

            // States 0 to 2 also advance the background scene, then fall into the default branch.
            switch (state) {
            case 0:
            case 1:
            case 2:
                renderer.update();
                
            // Default covers every state without its own case, 3 to 15 and 17 to 35. The nested
            // switch moves the challenge sequence on, then the scene updates and `tickCount`
            // advances.
            default:
                switch (state) {
                // Four ticks of darkening, matching the `frame < 4` fade in `paint`.
                case 17:
                    // Opaque part of alpha fade
                    frame++;
                    if (4 == frame) {
                        // Remembered so state 35 can move the player back after the challenge.
                        savedPlayerY = GameScene.playerY;
                        state++;
                        wobble = 94;
                        countdown = 0;
                    }
                    break;
                    
                case 18:
                    // Decrease y offset of players
                    wobble -= 3;

                    // The player moves up one pixel per tick until at y 37, while the ovals close
                    // in 3 pixels per tick, 32 ticks from 94 to 0.
                    if (GameScene.playerY > 37) {
                        GameScene.playerY--;
                    }
                    
                    if (wobble <= 0) {
                        wobble = 0;

                        colorTop = 0xff0000;
                        colorMid = -1;
                        colorLow = -1;
                        colorName = -1;
                        colorFooter = -1;
                        
                        titleLine = strings[22];
                        // The title slides in from y -20 at one pixel per tick, reaching 0 after
                        // 20 ticks.
                        titleY = -20;
                        state++;
                    }
                    break;
                    
                case 19:
                    titleY++;

                    if (titleY == 0) {
                        subtitleLine = strings[23];
                        frame = 0;
                        state++;
                    }
                    break;
                    
                case 20:
                    // Sixteen ticks of green fade-in for the second line, then the third line
                    // starts.
                    colorMid = (frame << 12);
                    frame++;
                    
                    if (16 == frame) {
                        frame = 0;
                        statusLine = strings[24];
                        state++;
                    }
                    break;
                    
                case 21:
                    colorLow = (frame << 12);

                    if (++frame == 16) {
                        state++;
                    }
                    break;
                    
                case 22:
                    // `frame` counts 15 down to -1, fading all three lines out. At -1 every shift
                    // is negative and the lines disappear.
                    frame--;
                    if (frame < 0) {
                        titleLine = strings[25];
                        state++;
                    }
                    
                    colorTop = (frame << 20);
                    colorMid = (frame << 12);
                    colorLow = (frame << 12);
                    break;
                    
                case 23:
                    // `frame` enters at -1, so the first tick hides the new title, then it ramps
                    // to green over 16 ticks.
                    colorTop = (frame << 12);
                    
                    if (++frame == 16) {
                        frame = 0;
                        subtitleLine = strings[26];
                        state++;
                    }
                    break;
                    
                case 24:
                    colorMid = (frame << 12);
                    
                    if (++frame == 16) {
                        // Once the second line is fully lit, the third shows in red and the digit
                        // challenge is set up.
                        statusLine = strings[27];
                        
                        colorLow = 0xff0000;
                        // Each level adds a digit. digitBuffer holds 8, so level
                        // must not exceed 4.
                        digitCount = level + 4;
                        digitIndex = 0;
                        keyPending = false;

                        cnt = digitCount - 1;
                        while (true) {
                            // Characters 48 to 57 are the digit chars '0' to '9'.
                            digitBuffer[cnt] = (char) (randomInt(10) + 48);
                            if (--cnt < 0) break;
                        }
                        
                        // Stored for the right-aligned placement in `paint`.
                        textWidth = bigFont.charsWidth(digitBuffer, 0, digitCount);
                        challengeStartTick = tickCount;
                        state++;
                    }
                    break;
                    
                case 25:
                    // The challenge allows 106 ticks, about 8 seconds, from `challengeStartTick`.
                    countdown = (60 + 46 + challengeStartTick) - tickCount;
                    
                    colorName = 0xff00;
                    digitLine = String.valueOf(digitBuffer, digitIndex, digitCount - digitIndex);

                    // Waits while time is left and no digit key is pending; any non-digit press is
                    // ignored.
                    if (countdown > 0 && (!keyPending || lastKeyCode < 48 || lastKeyCode > 57)) {
                        break;
                    }

                    if (countdown <= 0)
                        playSound(0);
                    
                    // 1 when the time ran out or the wrong digit was entered
                    cnt = 1;

                    // `cnt` stays 1, meaning failure, on a timeout or a wrong digit.
                    if (countdown > 0 && lastKeyCode - 48 == digitBuffer[digitIndex] - 48) {
                        cnt = 0;
                    }
                    
                    // Each accepted key consumes one leading digit, even a wrong one, because
                    // failure ends the challenge next.
                    digitIndex++;
                    keyPending = false;

                    // All digits correct goes to the success sequence at 26 and sets `bonusRound`;
                    // a failure goes to 31.
                    if (digitIndex == digitCount || cnt != 0) {
                        bonusRound = true;
                        
                        titleLine = strings[28];
                        
                        colorTop = 0xff0000;
                        colorMid = -1;
                        colorLow = -1;
                        colorName = -1;
                        colorFooter = -1;
                        
                        titleY = -20;
                        countdown = 0;
                        
                        state++;
                        
                        if (cnt != 0) {
                            bonusRound = false;
                            
                            titleLine = strings[33];
                            state = 31;
                        }
                    }
                    break;
                    
                case 26:
                    titleY++;

                    if (titleY == 0) {
                        subtitleLine = strings[29];
                        frame = 0;
                        playSound(7);
                        state++;

                        // A cleared game will skip screen
                        if (gameCleared) {
                            // A cleared game adds the bonus at once and jumps straight to level
                            // completion.
                            frame = 1;
                            // A cleared game skips the rest of the success fades, so the reward
                            // and hit are booked here.
                            score += GameScene.reward;
                            GameScene.hitCount++;
                            state = 36;
                        }
                    }
                    break;
                    
                case 27:
                    colorMid = (frame << 12);
                    
                    if (++frame == 16) {
                        frame = 0;
                        statusLine = strings[30];
                        state++;
                    }
                    break;
                    
                case 28:
                    colorLow = (frame << 12);
                    
                    if (++frame == 16) {
                        // Starting at -32 keeps the last two lines hidden, their colours negative,
                        // for 32 ticks while sprites burst. They then fade in over 16 ticks, 48
                        // ticks in all.
                        frame = -32;
                        
                        digitLine = strings[31];
                        footerLine = strings[32];

                        state++;
                    }
                    break;
                    
                case 29:
                    // Three sprites a tick, ids 52 to 54, at random x 40 to 64 and y 25 to 39.
                    cnt = 2;
                    do {
                        game.spawnSprite(52 + cnt, 40 + randomInt(25),
                                25 + randomInt(15));
                    } while(--cnt >= 0);

                    colorName = (frame << 12);
                    colorFooter = colorName;
                    
                    if (++frame == 16) {
                        state++;
                    }
                    break;
                
                case 30:
                    // Same fade-out as state 22, now over five lines.
                    frame--;
                    
                    if (frame < 0) {
                        // A won challenge halves the remaining bossEnergy.
                        GameScene.bossEnergy >>= 1;
                        state = 35;
                    }
                    
                    colorTop = (frame << 20);
                    colorMid = (frame << 12);
                    colorLow = colorMid;
                    colorName = colorMid;
                    colorFooter = colorMid;
                    break;
                    
                case 31:
                    // The failure branch repeats the slide and fades with its own strings, then
                    // joins state 35 without halving `bossEnergy`.
                    titleY++;
                    
                    if (titleY == 0) {
                        playSound(6);
                        subtitleLine = strings[34];
                        frame = 0;
                        state++;
                    }
                    break;
                    
                case 32:
                    colorMid = (frame << 12);
                    
                    if (++frame == 16) {
                        frame = 0;
                        statusLine = strings[35];
                        state++;
                    }
                    
                    break;
                    
                case 33:
                    colorLow = (frame << 12);
                    if (++frame == 16) {
                        state++;
                    }
                    break;
                    
                case 34:
                    // Fade-out of the failure text; state 35 follows once `frame` reaches -1.
                    frame--;
                    if (frame < 0) {
                        state++;
                    }
                    
                    colorTop = (frame << 20);
                    colorMid = (frame << 12);
                    colorLow = colorMid;
                    break;
                    
                case 35:
                    // Move back y offset of level
                    if (GameScene.playerY < savedPlayerY) {
                        GameScene.playerY++;
                    }
                    
                    wobble += 3;
                    if (wobble >= 94) {
                        // Once the ovals are back at 94, play resumes at state 9 with frame 15. A
                        // cleared game instead restarts its limit at 350 in state 10.
                        frame = 15;
                        state = 9;
                        
                        if (gameCleared) {
                            GameScene.bossEnergy = 350;
                            state = 10;
                        }
                    }
                    
                    break;
                }

                // update game objects
                game.update();

                // Counts only ticks that run the default branch, plus those of states 16 and 51.
                tickCount++;
                colorIndex = tickCount - resetTick;

                // Hide message after 1 seconds
                if (null != message1 && colorIndex >= 13) {
                    message1 = null;
                    message2 = null;
                }
                break;

            case 16: // Game Over
                tickCount++;
                
                // Presses during the first four ticks of the game-over fade are dropped, so a key
                // still held from play does not skip the screen.
                frame++;
                if (frame < 5) {
                    keyPending = false;
                }
                
                // Any key or 5 seconds
                if (keyPending || tickCount - resetTick >= 66) {
                    state = 44;
                }
                
                keyPending = false;
                break;

            case 36: // Level completion
                // After five ticks of fading the level's banks are released and the level 4 scene
                // loads. The text of screen 7 scrolls from 45 to -150, about 98 ticks at 2 pixels
                // per tick.
                frame++;
                if (frame == 5) {
                    GameScene.renderer.unload(4);
                    GameScene.renderer.unload(-4);
                    renderer.loadLevel(4);
                    
                    setScreen(7);
                    scrollOffset = 45;
                    scrollTarget = -150;
                    state = 50;
                    frame = 0;
                }

                break;

            case 37: // Pause
                // Clearing the direction flags stops movement from continuing under the pause
                // menu.
                leftHeld = false;
                upHeld = false;
                rightHeld = false;
                downHeld = false;

                setScreen(4);
                state = 42;
                break;

            case 38: // Menu
                // The main menu animates its background, then shares menu input handling with
                // state 42.
                renderer.update();
                
            case 42: // menu update
                // The return code names what was chosen: 1 options closed, 10 new game, 11
                // continue, 100 back to the game, 999 exit, 0 nothing.
                cnt = handleMenuInput();
                
                switch (cnt) {
                case 1:
                    // Leaving the options screen stores the changed toggles at once.
                    saveRecord();
                    break;
                    
                case 11: // continue saved game
                    if (!trialMode) {
                        // A game in progress, reached from pause, releases its banks before the
                        // saved level is loaded.
                        GameScene.renderer.unload(level);

                        if (extraBank < 0) {
                            GameScene.renderer.unload(extraBank);
                        }
                    }
                    
                    // set restored level, lives and score
                    level = savedLevel;
                    GameScene.lives = savedLives;
                    score = savedScore;

                    // An earlier game of this run may have left its count of extra lives.
                    extraCounter = 0;
                    // Restores the three slot states and counts the score thresholds already
                    // passed into `extraCounter`.
                    cnt = 2;
                    do {
                        GameScene.slotStates[cnt] = savedFlags[cnt];
                        if (score >= GameScene.scoreThresholds[cnt]) {
                            extraCounter++;
                        }
                    } while (--cnt >= 0);

                    // go back to game
                    state = 40;
                    break;
                case 10:
                    // New game first asks for the difficulty on screen 5.
                    keyPending = false;
                    setScreen(5);
                    state = 49;
                    break;
                    
                case 100: // back
                    // Drops the menu strings before play resumes at the state that was paused.
                    for (int n = 79; n >= 0; menuLines[n--] = null);
                    System.gc();
                    
                    state = returnState;
                    break;
                    
                case 999: // exit
                    // quit from main menu, otherwise end the running game
                    if (trialMode) {
                        // Quits only from the main menu; from pause, exit ends the game through
                        // the high-score check.
                        BlazingMagic.quit();
                        return;
                    }
                    
                    state = 44;
                    break;
                }
                break;
                
            case 39: // New game
                // `chosenLevel` is 1 unless the level-select key sequence changed it on the intro
                // screen.
                level = chosenLevel;
                score = 0;
                game.initLives();
                state = 40;
                break;
                
            case 40: // Game: Initialization
                for (int n = 79; n >= 0; menuLines[n--] = null);
                System.gc();

                // Loads and starts the level's background and scene; `scrollX` 96 keeps the
                // scrolling line hidden.
                renderer.loadLevel(level);
    
                renderer.startAt(0);
                
                scrollX = 96;
                game.loadLevel(level);
                    
                gameCleared = false;
                    
                // autosave on consecutive levels
                if (level > 1) {
                    // Only levels from 2 on are stored; loadRecord treats a savedLevel below
                    // 2 as no save.
                    savedLevel = level;
                    savedLives = GameScene.lives;
                    savedScore = score;
                        
                    // Copies the slot states into the snapshot, then writes the record, so
                    // continue resumes at this level start.
                    cnt = 2;
                    do {
                        savedFlags[cnt] = GameScene.slotStates[cnt];
                    } while (--cnt >= 0);
                        
                    saveRecord();
                    hasSave = true;
                }

                // `paint` fetches a new `DirectGraphics` each time, so dropping it here only frees
                // the reference.
                directGraphics = null;
                System.gc();
                playSound(4);

                // Play starts in state 1; `stateStartTick` marks when.
                state = 1;
                stateStartTick = tickCount;
                break;
                
            case 41: // Return to main menu
                // The main menu always runs with `trialMode` set, and a cleared game has no level
                // banks to release.
                trialMode = true;
                
                if (!gameCleared) {
                    GameScene.renderer.unload(level);
            
                    if (extraBank < 0) {
                        GameScene.renderer.unload(extraBank);
                    }
                }

                // Rebuilds the menu background and screen 0, then waits for input in state 38.
                renderer.loadLevel(1);
                renderer.startAt(0);
                
                setScreen(0);
                state = 38;
                keyPending = false;
                break;
            
            case 43:
                inputTicks++;
                
                // move on to next char after a pause
                if (inputTicks >= 20 && 0xffff != nameChars[nameCursor] && nameCursor < 6) {
                    // After 20 idle ticks, about 1.5 seconds, a filled position is fixed and the
                    // cursor moves on. Letters are entered only at positions 0 to 5, so names hold
                    // at most 6 characters.
                    nameCursor++;
                    keyRepeat = 0;
                    inputTicks = 0;
                }
                
                // multi-tap letter entering, like on most mobile phones
                if (!keyPending) {
                    break;
                }
                
                keyPending = false;

                // Keys 2 to 9 enter letters, and `cnt` 0 to 7 indexes `keyLetterCounts`.
                if (lastKeyCode >= 50 && lastKeyCode <= 57 && nameCursor < 6) {
                    // keys 2-9 are for entering
                    
                    cnt = lastKeyCode - 50;
                    
                    // another key moves on to the next char
                    if (lastKey != lastKeyCode && 0xffff != nameChars[nameCursor]) {
                        keyRepeat = 0;
                        nameCursor++;

                        if (nameCursor == 6) {
                            break;
                        }
                    }
                    
                    // Only the first position is upper case; later positions start from 'a'.
                    nameChars[nameCursor] = 'a';

                    if (nameCursor == 0) {
                        nameChars[nameCursor] = 'A';
                    }

                    // The key's first letter is 'a' plus the letter counts of the keys before it.
                    // Key 7 (`cnt` 5) adds 15 for 'p', and repeats give q, r and s. Key 9 adds 22
                    // for 'w'.
                    for (int n = 0; n < cnt; n++) {
                        nameChars[nameCursor] += keyLetterCounts[n];
                    }

                    nameChars[nameCursor] += keyRepeat;
                    keyRepeat++;

                    // Wrapping after the key's last letter makes a further tap return to its first
                    // letter.
                    if (keyRepeat >= keyLetterCounts[cnt]) {
                        keyRepeat = 0;
                    }

                    inputTicks = 0;
                    lastKey = lastKeyCode;
                } else if (lastKeyCode == -7) {
                    // soft key clears current char
                    if (0 < nameCursor && 0xffff == nameChars[nameCursor]) {
                        // On an empty position the cursor first steps back, so the previous letter
                        // is the one cleared.
                        nameCursor--;
                    }
                    
                    nameChars[nameCursor] = 0xffff;
                    // The emptied position starts again at its key's first letter.
                    keyRepeat = 0;
                } else if (lastKeyCode == -6) {
                    // soft key writes name to HS list
                    
                    // drop the lowest entry and shift the rest down
                    nameTable[4] = null;
                    System.gc();
                    
                    // Entries from `slot` to 3 move down one place, so the old entry 4 is lost.
                    // With `slot` 2, entry 3 moves to 4 and then 2 to 3.
                    cnt = 4;
                    while (true) {
                        cnt--;
                        if (cnt < slot) {
                            break;
                        }
                        
                        // swap scores
                        highScores[cnt + 1] = highScores[cnt];
                        // swap name lengths
                        nameLengths[cnt + 1] = nameLengths[cnt];
                        // swap names
                        nameTable[cnt + 1] = nameTable[cnt];
                    }
                    
                    // do not save empty names
                    for (cnt = 0; 0xffff != nameChars[cnt]; cnt++);

                    // The length is counted up to the first 0xffff; position 6 is never written,
                    // so the count stops by 6. An empty name is stored as "AAA".
                    if (0 == cnt) {
                        nameChars[0] = 'A';
                        nameChars[1] = 'A';
                        nameChars[2] = 'A';
                        
                        cnt = 3;
                    }
                    
                    // save name
                    nameTable[slot] = nameChars;
                    // The name array is kept by reference, so `nameChars` must not be reused.
                    nameLengths[slot] = (byte) cnt;
                    
                    // save score
                    highScores[slot] = score;

                    saveRecord();

                    state = 41;
                }
                break;
                
            case 44: // High score check
                // checks if user scored higher than any previous result
                slot = 4;
                // `cnt` becomes 1 if the score beats at least one entry. Starting at the last
                // entry, `slot` moves up while the score is strictly higher. With scores 500, 400,
                // 300, 200, 100 and a score of 350 the loop stops at 400, and `slot`++ gives 2. A
                // tie does not qualify.
                cnt = 0;
                while (score > highScores[slot]) {
                    cnt = 1;
                    if (--slot < 0) {
                        break;
                    }
                }
                // When the score beats every entry, `slot` reaches -1 and becomes 0.
                slot++;

                if (cnt != 0) {
                    lastKey = -1;
                    keyRepeat = 0;

                    // player name characters writing
                    nameCursor = 0;
                    // A new array each time, because the last one is now held in `nameTable`.
                    nameChars = new char[10];
                    
                    cnt = 9;
                    do {
                        nameChars[cnt] = 0xffff;
                    } while(--cnt >= 0);
                    
                    keyPending = false;
                    
                    state = 43;
                    break;
                }

                // user did not score high enough
                state = 41;
                break;
            
            case 45: // Logo: fade in
                frame++;
                // Thirty-one ticks of brightening, matching the 0 to 248 grey in `paint`.
                if (frame == 31) {
                    state = 46;
                }
                break;
                
            case 46: // Logo: fade out
                frame--;
                // Darkens back to 0, then swaps the logo for the title image. Key presses during
                // the logo are dropped.
                if (frame == -1) {
                    keyPending = false;
                    logoImage = null;
                    System.gc();
                    
                    try {
                        logoImage = Image.createImage("/title.png");
                    }
                    catch (Exception ex) {}
                    imageX = 0;
                    imageY = 20;
                    state = 47;
                }
                break;
                
            case 47:
                // Any key leaves the title for the main menu.
                if (keyPending) {
                    logoImage = null;
                    System.gc();
                    state = 38;
                    keyPending = false;
                }
                break;

            case 48:
            case 50:
                /* slower tick for the scrolling screens */
                delay = 200;
                // These text screens tick every 200 ms; the scene is stepped twice per tick.
                renderer.update();
                renderer.update();
                
                // At 2 pixels per tick, the intro runs from 45 to -500 in about 273 ticks.
                scrollOffset -= 2;
                
                if (frame > 0) { // fade out animation
                    frame++;
                    // last frame
                    if (frame == 4) {
                        // Once the fade finishes, the intro (48) starts a new game at 39 and the
                        // level-end text (50) starts the ending at 51.
                        int nextState = 39;
                        stateStartTick = tickCount;
    
                        if (state == 50) {
                            // The ending shows a still image, so the scene's pixel buffer and the
                            // old image are freed first.
                            TileScene.screenPixels = null;
                            
                            logoImage = null;
                            System.gc();
                            level = 0;

                            // The ending's letters slide in over 45 ticks.
                            fadeTimer = 45;
                            nextState = 51;
                            
                            try {
                                logoImage = Image.createImage("/e.png");
                            }
                            catch (Exception ex) {}
                        }
                        state = nextState;
                    }
                    break;
                }

                if (keyPending) {
                    // 5 (fire) skips screen quickly
                    if (lastKeyCode == 53) {
                        frame++;
                        break;
                    }
                    else if (lastKeyCode == 48) {
                        // Key 0 discards any progress through a key sequence.
                        sequenceStep = 0;
                        playSound(5);
                        break;
                    }

                    // The first digit picks the sequence whose first key it matches, by comparing
                    // the first key of each. Each later digit must match the next key, and a wrong
                    // digit keeps the progress as it is.
                    if (lastKeyCode >= 48 && lastKeyCode <= 57) {
                        if (sequenceStep == 0) {
                            cnt = 2;
                            do {
                                if (lastKeyCode == keySequences[cnt][0]) {
                                    sequenceIndex = cnt;
                                    sequenceStep++;
                                    break;
                                }
                            } while (--cnt >= 0);
                        }
                        else if (lastKeyCode == keySequences[sequenceIndex][sequenceStep] ||
                                sequenceStep == 4 && sequenceIndex == 1) {
                            // the last step of the second sequence takes any digit
                            keyPending = false;
                            // The key is taken here, so the same press is not read again on the
                            // next tick.
                            sequenceStep++;
                            if (sequenceStep >= sequenceLengths[sequenceIndex]) {
                                switch (sequenceIndex) {
                                case 0:
                                    newGame = true;
                                    playSound(3);
                                    sequenceStep = 0;
                                    break;

                                case 1: // level select
                                    // After its fourth key the second sequence reaches its length
                                    // 4, and this case leaves the step at 4 without acting. The
                                    // branch above then accepts any fifth digit, and this case
                                    // runs again with step 5 and reads that digit. 0 to 4 become
                                    // `chosenLevel`, while 5 to 9 set `charUnlocked`; a fifth key
                                    // of 3 gives level 3.
                                    if (sequenceStep == 4) {
                                        break;
                                    }

                                    cnt = lastKeyCode - 48;
                                    if (cnt < 5) {
                                        chosenLevel = cnt;
                                        playSound(3);
                                        sequenceStep = 0;
                                    }
                                    else {
                                        charUnlocked = true;
                                        playSound(3);
                                        sequenceStep = 0;
                                    }
                                    break;

                                case 2:
                                    charUnlocked = true;
                                    playSound(3);
                                    sequenceStep = 0;
                                    break;
                                }
                            }
                        }
                    }
                }

                // Reaching the scroll target starts the same fade as the fire key.
                if (scrollOffset <= scrollTarget) {
                    frame++;
                }
                
                break;
            
            case 49: // difficulty select menu
                cnt = handleMenuInput();
                // This screen returns selectedItem+1, so 0 means no choice yet and difficulty is
                // the zero-based item.
                if (cnt > 0) {
                    // Reached from pause, the running game's banks are released before the new
                    // game.
                    if (!trialMode) {
                        GameScene.renderer.unload(level);

                        if (extraBank < 0) {
                            GameScene.renderer.unload(extraBank);
                        }
                    }
                    
                    // This screen returns `selectedItem` + 1, so `difficulty` is the zero-based
                    // item.
                    difficulty = cnt - 1;
                    
                    renderer.loadLevel(1);
                    
                    // reset key sequences
                    sequenceStep = 0;
                    // Resets the key-sequence results, so each new game starts from level 1 unless
                    // a sequence is entered again.
                    chosenLevel = 1;
                    newGame = false;
                    charUnlocked = false;
                    
                    setScreen(6);
                    keyPending = false;
                    
                    frame = 0;
                    // The intro text scrolls from 45 to -500 before the new game starts.
                    scrollOffset = 45;
                    scrollTarget = -500;
                    
                    state = 48;
                    playSound(9);
                }
                break;
                
            case 51: // ending screen
                tickCount++;
                // Forty-five ticks of sliding letters, then the image is released and the results
                // fade begins.
                fadeTimer--;
                
                if (fadeTimer == 0) {
                    logoImage = null;
                    System.gc();
                    frame = 0;

                    state++;
                }
                break;
                
            case 52:
                frame++;
                
                if (frame == 4) {
                    // Finishing on any difficulty but the first makes the bonus permanent; it is
                    // saved with the next record.
                    hasBonus |= difficulty > 0;
                    state = 53;
                }
                break;
                
            case 53:
                // shows bonus items screen if it's not on it already
                if (screenId != 9) {
                    // Built once; `setScreen(9)` adds the bonuses into `score`, so calling it
                    // again would count them twice.
                    setScreen(9);
                } else {
                    handleMenuInput();
                }
                break;
            }

            // `serviceRepaints` blocks until `paint` has run, so each tick draws once before the
            // sleep is measured.
            repaint();
            serviceRepaints();
            
            // time left in this tick in MS
            time = (time + delay) - System.currentTimeMillis();

            // With a 75 ms delay and a 30 ms tick, it sleeps 45 ms. An overrun tick still sleeps
            // 15 ms, leaving time to other threads.
            try {
                if (time > 0L) {
                    Thread.sleep(time);
                }
                else {
                    Thread.sleep(15);
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Takes the absolute value of a random int and its remainder by `max`; `randomInt(10)` gives
     * the digits used in the challenge.
     */
    public static int randomInt(int max) {
        return Math.abs(random.nextInt()) % max;
    }
    
    // save highscore record
    private void saveRecord() {
        // The record is a fixed 76-byte layout that loadRecord reads back in the same way. Bytes
        // 0-4 hold the name lengths. Bytes 5-54 hold five names of 10 chars, entry i starting at
        // 5+10*i. Bytes 55-69 hold five scores of 3 bytes each, big-endian, entry i starting at
        // 55+3*i. Byte 70 holds level and options, 71 lives and the bonus flag, 72 the slot
        // states, and 73-75 the saved score.
        byte buffer[] = new byte[76];

        // name lengths
        int data, i = 4;
        // Bytes 0 to 4: one length per high-score name.
        do {
            buffer[i] = nameLengths[i];
        } while (--i >= 0);
        
        // names
        i = 4;
        // Filled backwards from byte 54: entry 4 fills 45 to 54 and entry 0 fills 5 to 14. Only
        // the low 8 bits of each char are kept.
        data = 54;
        do {
            int j = 9;
            
            do {
                buffer[data--] = (byte) nameTable[i][j];
            } while (--j >= 0);
        } while (--i >= 0);
        
        // highscore data
        i = 4;
        // Filled backwards, so each score's low byte lands last. Only the low 24 bits survive.
        data = 69;
        do {
            int j = highScores[i];

            // Three bytes per score. 70000 is stored as 0x01, 0x11, 0x70.
            int k = 2;
            do {
                buffer[data--] = (byte) (j & 0xff);
                j >>= 8;
            } while (--k >= 0);
            
        } while (--i >= 0);
        
        // Byte 70 packs `savedLevel` with the four option flags.
        i = savedLevel;
        // The low nibble holds savedLevel, so it must stay below 16. toggles[3] lands in bit
        // 4, and so on up to toggles[0] in bit 7.
        int k = 3, m = 1 << 4;
        do {
            if (toggles[k])
                i |= m;
            
            m <<= 1;
        } while (--k >= 0);
        
        // A saved level of 3 with every option on gives 0xF3.
        buffer[70] = (byte) i;
        
        // savedLives shares this byte with the bonus flag in bit 4, so it must stay below 16.
        i = savedLives;
        if (hasBonus)
            i |= 1 << 4;
        // Three lives with the bonus gives 0x13.
        buffer[71] = (byte) i;
        
        // Each slot state takes 2 bits at bit 2j, so values must be 0 to 3. States 1, 2 and 3 give
        // 1 + 8 + 48 = 57.
        i = 0;
        int j = 2;
        do {
            i |= GameScene.slotStates[j] << (j << 1);
        } while (--j >= 0);
        buffer[72] = (byte) i;
        
        j = 2;
        data = 75;
        i = savedScore;
        do {
            buffer[data--] = (byte) (i & 0xff);
            i >>= 8;
        } while (--j >= 0);
        
        // save record
        try {
            // The store is created if absent and holds one record.
            recordStore = RecordStore.openRecordStore("/hs", true);
            
            // Record 1 is replaced once it exists; the first save adds it.
            if (recordStore.getNumRecords() == 1) {
                recordStore.setRecord(1, buffer, 0, 76);
            } else {
                recordStore.addRecord(buffer, 0, 76);
            }
        } catch (Exception any) {
        } finally {
            // Closed whether or not the record could be written.
            try {
                // If opening failed, `recordStore` is null; the close then throws and the
                // exception is ignored.
                recordStore.closeRecordStore();
            } catch (Exception any) {}
        }
        recordStore = null;

        buffer = null;
        System.gc();
    }
    
    // load highscore record
    private void loadRecord() {
        // Reads the same 76-byte layout that `saveRecord` writes, undoing each packing step.
        byte buffer[] = new byte[76];
        int data, i, j, k, m;
        
        try {
            recordStore = RecordStore.openRecordStore("/hs", true);
            // On a new or empty store this throws, which leads to the defaults below.
            recordStore.getRecord(1, buffer, 0);
        } catch (Exception ex) {
            // no save yet, default data stuff
            k = 3;
            // Defaults: every option on, names from `strings[10..14]`, and scores 500 down to 100.
            do {
                toggles[k] = true;
            } while (--k>=0);
            
            i = 4;
            do {
                String nameEntry = strings[10 + i];
                j = nameEntry.length();
                nameEntry.getChars(0, j, nameTable[i], 0);
                nameLengths[i] = (byte) j;
                highScores[i] = 100 * (5 - i);
                
            } while (--i >= 0);
            
            hasSave = hasBonus = false;
            buffer = null;
            System.gc();
            
            // The `finally` below still closes the store after this return.
            return;
        } finally {
            // Closed on both paths, once the record is read or the defaults are set.
            try {
                recordStore.closeRecordStore();
            } catch (Exception any) {}
        }
        
        // Lengths are not range-checked; `setScreen(8)` later uses them to cut each name.
        i = 4;
        do {
            nameLengths[i] = buffer[i];
        } while (--i >= 0);
        
        // names
        i = 4;
        data = 54;
        do {
            j = 9;
            
            do {
                // Bytes become chars by sign extension, which leaves ASCII names unchanged.
                nameTable[i][j] = (char) buffer[data--];
            } while (--j >= 0);
        } while (--i >= 0);
        
        // highscore data
        i = 4;
        data = 69;
        do {
            j = 0;
            
            // The byte read first, at the highest address, is shifted by 0, undoing the big-endian
            // write.
            k = 0;
            m = 2;
            do {
                j |= (buffer[data--] & 0xff) << k;
                k += 8;
            } while (--m >= 0);
            
            highScores[i] = j;
        } while (--i >= 0);
        
        // A signed byte: the low nibble is masked out, and the four flag bits are read one at a
        // time, so sign extension does not matter.
        i = buffer[70];
        savedLevel = (i & 0xf);
        
        k = 3;
        // Bit 4 goes back to `toggles[3]` and bit 7 to `toggles[0]`, mirroring the save.
        m = i >> 4;

        do {
            toggles[k] = (m & 1) != 0;
            m >>= 1;
        } while (--k >= 0);
        
        // Lives in the low nibble, bonus in bit 4.
        i = buffer[71];
        savedLives = i & 0xf;
        hasBonus = (i & (1 << 4)) != 0;
        
        m = 2;
        i = buffer[72];
        do {
            // Two bits per slot, from bit 2m.
            savedFlags[m] = (byte) ((i >> (m << 1)) & 3);
        } while (--m >= 0);
        
        m = 2;
        data = 75;
        i = 0;
        j = 0;
        // The saved score is reassembled from bytes 73 to 75 the same way as the high scores.
        do {
            i |= (buffer[data--] & 0xff) << j;
            j += 8;
        } while (--m >= 0);
        savedScore = i;
        
        buffer = null;
        System.gc();
        
        // saved games start at level 2
        if (savedLevel < 2) {
            // Levels below 2 are never snapshotted, so a lower value, or 0 from a fresh save,
            // counts as no saved game.
            hasSave = false;
        }
    }

    // set menu screen
    public synchronized void setScreen(int index) {
        // Holds the canvas's lock, as drawMenu does, so menuLines is not cleared under the painter.

        if (index != screenId) {
            // Only a change of screen resets selection and scroll and remembers the old screen for
            // "back". Calling it with the current index, as the options toggle does, rebuilds the
            // text and keeps the selection.
            previousScreen = screenId;
            
            screenId = index;
            scrollOffset = 0;
            targetOffset = 0;
            selectedItem = 0;

            // clear menu text data
            for (int n = 0; n < 80; n++)
            {
                menuLines[n] = null;
            }
            
            System.gc();
        }
        
        // high scores
        if (index == 8) {
            // The high-score screen is built from the tables, not from a definition string.
            menuLines[0] = strings[16];
            
            fontIndex = 0;

            // dots to fill the gap between name and score
            for (int n = 0; n < 40; charBuffer[n++] = '.') {}

            // Each row is name, dots, score.
            for (int y = 0; y < 5; y++) {
                String userNameString, highscoreString;
                int value;
                
                // Names are cut to their stored lengths.
                userNameString = String.valueOf(nameTable[y], 0, nameLengths[y]);
                highscoreString = String.valueOf(highScores[y]);
                
                // width of name and score together
                value = fonts[fontIndex].stringWidth(userNameString +
                        highscoreString);
          
                // Dots are added one at a time until name, dots and score together reach 86
                // pixels. The first 40 chars of `charBuffer` are dots.
                if (value < 86) {            
                    int d = 1;
                    while (fonts[fontIndex].charsWidth(charBuffer, 0, d) +
                            value < 86) {
                        d++;
                    }
                    
                    menuLines[y + 1] = userNameString +
                            String.valueOf(charBuffer, 0, d) + highscoreString;
                } else {
                    // no room for dots
                    menuLines[y + 1] = userNameString + highscoreString;
                }
            }
            
            // `menuKind` 2 is a read-only list: no highlight, no left label, key 5 does not
            // select, and up or down scroll by a row.
            itemCount = 5;
            selectedItem = 0;
            menuKind = 2;
            return;
        } else if (index == 9) { // bonus items
            // `menuLines[0]` is the results title; labels 1 to 10 get their values appended below.
            int n = 10;
            do {
                menuLines[n] = strings[40 + n];
            } while (--n >= 0);
            
            // Width of one pad space in the small font.
            int t = smallFont.charWidth(' ');
            String value;

            int bonus = 0;
            // Each shield left counts 300, and each life 500 including the current one.
            int d = 300 * GameScene.shields;
            
            if (bonusRound) {
                bonus = 1000;
            }
            
            // Rows 3, 4 and 9 get no value.
            int i = 1;
            do {
                int e = 100 * GameScene.collected;
                
                switch (i) {
                case 1:
                    value = String.valueOf(score);
                    break;
                
                case 2:
                    // Hits shown with a percentage of `GameScene.steps`: 12 hits over 40 steps
                    // shows "12 (30%)".
                    value = String.valueOf(GameScene.hitCount) + " (" + 
                            (String.valueOf(100 * GameScene.hitCount / GameScene.steps)) +
                            "%)";
                    break;
                    
                case 5:
                    value = String.valueOf(e);
                    break;
                    
                case 6:
                    value = String.valueOf(bonus);
                    break;
                    
                case 7:
                    // Shown as lives plus one times 500.
                    value = String.valueOf(GameScene.lives + 1) + "x500";
                    break;
                    
                case 8:
                    value = String.valueOf(d);
                    break;

                case 10:    // final score
                    // The total is added into `score` itself. With 4 collected, a bonus round, 2
                    // lives and 1 shield this adds 400 + 1000 + 1500 + 300 = 3200.
                    score += e + bonus + 500 * (GameScene.lives + 1) + d;
                    value = String.valueOf(score);
                    break;
                    
                default:
                    value = "";
                    break;
                }
                
                // right-align the value with spaces
                int pad = (96 - smallFont.stringWidth(menuLines[i]) - smallFont.stringWidth(value));

                // Spaces are added while any gap remains, so a value can end up to one space width
                // past the right edge.
                while (pad > 0) {
                    menuLines[i] = menuLines[i] + " ";
                    pad -= t;
                }
                
                menuLines[i] += value;
            } while (++i <= 10);
            
            // Ten result rows in the small font, read-only.
            itemCount = 10;
            selectedItem = 0;
            menuKind = 2;
            fontIndex = 1;
            return;
        }
        
        // screen text format: kind/count/font/item/item/...
        int i = 0, cnt;
        // A definition reads "kind/count/font/" and then one item per "/"-terminated field,
        // starting with the title. "2/12/1/" gives kind 2, 12 fields and font 1. A malformed
        // header returns early with the old text cleared.
        try {
            menuKind = strings[52 + screenId].charAt(i++) - 48;

            // The second char must be '/'; a definition without it leaves the screen empty.
            if (47 != strings[52 + screenId].charAt(i++)) {
                return;
            }
            
            // The count may have one or two digits.
            itemCount = strings[52 + screenId].charAt(i++) - 48;

            tmpByte[0] = (byte) strings[52 + screenId].charAt(i++);

            // A second digit makes the count two digits, and the extra `i`++ skips the '/' after
            // it.
            if (47 != tmpByte[0]) {
                itemCount *= 10;
                itemCount += tmpByte[0] - 48;
                i++;
            }

            // The font digit, followed by a required '/'.
            fontIndex = strings[52 + screenId].charAt(i++) - 48;

            tmpByte[0] = (byte) strings[52 + screenId].charAt(i++);

            if (47 != tmpByte[0]) {
                return;
            }
            
            // don't let to enter the last difficulty without having a bonus
            if (!hasBonus && 5 == screenId) {
                // The last difficulty entry is dropped while no bonus has been earned.
                itemCount--;
            }

            // Field 0 is the title and fields from 1 are the rows.
            skipFirst = false;
            int n = 0;
            while (n < itemCount) {
                cnt = 0;
                // Copies one field, up to its '/', into `charBuffer`.
                char ch = strings[52 + screenId].charAt(i++);
                while (47 != ch) {
                    charBuffer[cnt++] = ch;
                    ch = strings[52 + screenId].charAt(i++);
                }

                /* break description text into lines */
                if (4 == menuKind && 1 == n) {
                    int s = 1, c = 0, s1 = 0, t = 1, d = 0;
                    boolean f = true;
                    
                    while (f) {
                        ch = 0xffff;
                        // Scans to the next space, '|' or '^'.
                        while (' ' != ch && '|' != ch && '^' != ch) {
                            ch = charBuffer[s1 + s++];
                        }
                        
                        // The word fits and no break is pending, so the line is extended to it and
                        // any break char is remembered.
                        if (0 == d      // last char was not | or ^
                                && fonts[fontIndex].charsWidth(charBuffer, s1, s) <= 96) {
                            c = s++;

                            if ('|' == ch) {
                                d = 1;
                            } else if ('^' == ch) {
                                d = 2;
                            }
                        } else {
                            // The line is closed at the last fit. A pending break char is cut off
                            // the end, and the next line starts after it.
                            int len = c;
                            if (d > 0) len--;
                            menuLines[t] = new String(charBuffer, s1, len);

                            s = 1;
                            s1 += c;
                            c = 0;
                            t++;

                            // After '^' an empty row follows.
                            if (2 == d) {
                                menuLines[t++] = "";
                            }

                            d = 0;
                        }

                        // At the end of the text the remainder becomes the last line. The kind
                        // switches to read-only and `n` is pushed past `itemCount` to stop
                        // parsing.
                        if (s1 + s >= cnt) {
                            menuLines[t] = new String(charBuffer, s1, s - 1);
                            t++;
                            f = false;
                            itemCount = t;
                            n = itemCount + 2;
                            menuKind = 2;
                        }
                    }
                } // hide the continue item when there is no saved game
                else if (!skipFirst && !hasSave &&
                        (index == 0 || index == 4) && 2 == n) {
                    // On screens 0 and 4 with no saved game the continue field is skipped: `n` is
                    // stepped back, so the next field takes its place, and one item fewer is
                    // counted.
                    skipFirst = true;
                    n--;
                    itemCount--;
                }
                else {
                    // Field n goes to `menuLines[n]`, so row k is `menuLines[k + 1]` when drawn.
                    menuLines[n] = new String(charBuffer, 0, cnt);
                }

                System.gc();

                n++;
            } // while

            System.gc();

            // The title was counted as a field, so the row count is one less.
            itemCount--;

            // Options rows get `strings[19]` appended when on and `strings[20]` when off.
            if (1 == screenId) {
                i = 0;
                do {
                    cnt = 20;
                    if (toggles[i]) {
                        cnt--;
                    }
                    
                    menuLines[i + 1] = menuLines[i + 1] + strings[cnt];
                } while (++i < 4);
            }
            
            System.gc();
        } catch (Exception e) {}
        /* end try */

        // input delay
        cooldownTicks = 5;
        // Keys stay ignored for a few ticks, so the press that opened the screen does not act on
        // it.
        inputDelay = 3;
    }

    /**
     * Called once a tick by the menu states. Handles back, select, down and up for the current
     * screen and returns an action code, or a difficulty as item + 1, with 0 meaning none.
     */
    public int handleMenuInput() {
        int d = 0, i = 0;

        // Both counters run down every call whether or not a key is held, and gate repeated
        // back/select and scrolling.
        if (inputDelay > 0) {
            inputDelay--;
        }
        
        if (cooldownTicks > 0) {
            cooldownTicks--;
        }
        
        // The key stays pending while held, so up and down repeat every 3 ticks.
        if (keyPending) {
            // back
            if (-7 == lastKeyCode && menuKind != 0 && cooldownTicks == 0) {
                // Kind 0 screens have no back action.
                cooldownTicks = 5;
                if (screenId == 4) return 100;
                
                if (screenId == 9) {
                    // Leaving the results screen advances to the next level; a cleared game goes
                    // to the high-score check instead.
                    screenId = 10;
                    // The level banks are released before `level` moves to the next level.
                    if (level != 3) {
                        GameScene.renderer.unload(level);
                    }
                    
                    GameScene.renderer.unload(-level);
                    level++;
                    
                    // next level
                    state = 40;
                    if (gameCleared) {
                        state = 44;
                    }
                    
                    return 0;
                }
                
                if (screenId == 5) {
                    state = 38;

                    // Difficulty select returns to the pause menu state when opened from it,
                    // otherwise to the main menu state.
                    if (previousScreen == 4) {
                        state = 42;
                    }
                }

                // Back returns to the screen this one was opened from.
                setScreen(previousScreen);

                // Leaving the options screen returns 1 so the caller saves the toggles.
                if (previousScreen == 1) {
                    return 1;
                }
            }

            // select
            if (lastKeyCode == -6 ||
                    (lastKeyCode == 53 && menuKind != 2 && cooldownTicks == 0)) {
                // The left soft key selects at once; key 5 selects only on choosable screens and
                // after the cooldown. The key is taken, so a press held over several ticks selects
                // once.
                cooldownTicks = 5;
                // `i` is the selected row, corrected below for a hidden continue item.
                keyPending = false;
                i = selectedItem;
                
                // Options: the selected flag flips, the light change applies at once, and the
                // screen is rebuilt to show the new suffix.
                if (screenId == 1) {
                    boolean e = !toggles[selectedItem];
                    // lights option applies immediately
                    if (selectedItem == 1) {
                        setLights(e);
                    }
                    
                    toggles[selectedItem] = e;
                    setScreen(screenId);
                }

                if (screenId == 4 || screenId == 0) {
                    /* a hidden item shifts the selection index */
                    if (skipFirst && selectedItem > 0) {
                        i++;
                    }

                    // On the main and pause menus, rows 0 and 1 return 10 and 11. Row 2 opens the
                    // high scores and rows 3 to 5 open screens 1 to 3, while row 6 returns 999.
                    // With continue hidden, selected row 1 becomes 2 and opens the high scores.
                    if (i < 2) {
                        return 10 + i;
                    } else if (i == 2) {
                        setScreen(8);
                    } else if (i < 6) {
                        setScreen(i - 2);
                    } else if (i == 6) {
                        return 999;
                    }
                }
                
                // difficulty select
                if (screenId == 5) {
                    // Also moves the selection, which no longer matters since the screen is left.
                    return ++selectedItem;
                }
            }

            // down
            if ((lastKeyCode == -2 || lastKeyCode == 56) && inputDelay == 0) {
                inputDelay = 3;
                
                if (menuKind != 2) {
                    if (selectedItem < itemCount - 1) {
                        selectedItem++;

                        // scroll down
                        d = 13 + rowOffset[fontIndex] + ((selectedItem + 1) *
                                rowSpacing[fontIndex]) + targetOffset +
                                (rowSpacing[fontIndex] >> 1);

                        // `d` is the y of the row after the new selection plus half a row. With
                        // font 0 and no scroll, selecting row 2 gives 13 + 10 + 30 + 5 = 58, which
                        // is over 54, so the list scrolls up one row.
                        if (d > 54) {
                            targetOffset -= rowSpacing[fontIndex];
                        }
                    }
                } else {
                    // Read-only lists have no visible selection, so the loop advances it until the
                    // view scrolls one row or the end is reached.
                    d = 1;

                    // advance until the list scrolls by one row
                    while (d != 0) {
                        if (selectedItem < itemCount - 1) {
                            selectedItem++;

                            // scroll down
                            d = 13 + rowOffset[fontIndex] +
                                    ((selectedItem + 1) *
                                    rowSpacing[fontIndex]) + targetOffset +
                                    (rowSpacing[fontIndex] >> 1);
                            
                            if (d > 54) {
                                targetOffset -= rowSpacing[fontIndex];
                                d = 0;
                            }
                        }
                        else {
                            d = 0;
                        }
                    }
                }
            }

            // up
            if ((lastKeyCode == -1 || lastKeyCode == 50) && inputDelay == 0) {
                // The mirror of "down": the test looks one row above the new selection and scrolls
                // when it would start above y 13.
                inputDelay = 3;
                
                if (menuKind != 2) {
                    if (selectedItem > 0) {
                        selectedItem--;

                        d = 13 + rowOffset[fontIndex] + ((selectedItem - 1) *
                                rowSpacing[fontIndex]) + targetOffset +
                                (rowSpacing[fontIndex] >> 1);

                        if (d < 13) {
                            targetOffset += rowSpacing[fontIndex];
                        }
                    }
                }
                else {
                    // Steps the hidden selection back until the view scrolls one row.
                    d = 1;

                    // go back until the list scrolls by one row
                    while (d != 0) {
                        if (selectedItem > 0) {
                            selectedItem--;

                            // scroll up
                            d = 13 + rowOffset[fontIndex] +
                                    ((selectedItem - 1) *
                                    rowSpacing[fontIndex]) + targetOffset +
                                    (rowSpacing[fontIndex] >> 1);
                            
                            if (d < 13) {
                                targetOffset += rowSpacing[fontIndex];
                                d = 0;
                            }
                        }
                        else {
                            d = 0;
                        }
                    }
                }
            }

        }

        return 0;
    }
    
    /**
     * Called from `paint` on the UI thread.
     */
    public synchronized void drawMenu(Graphics g) {
        // The lock, which setScreen takes too, keeps paint and setScreen from using menuLines at
        // once.

        // updates menu scroll
        if (targetOffset > scrollOffset) {
            // The view eases towards `targetOffset` by 4 pixels per paint and stops on it. A
            // target of -10 from 0 goes 0, -4, -8, -10.
            scrollOffset += 4;
            
            if (targetOffset < scrollOffset) {
                scrollOffset = targetOffset;
            }
        } else if (targetOffset < scrollOffset) {
            scrollOffset -= 4;
            if (targetOffset > scrollOffset) {
                scrollOffset = targetOffset;
            }
        }

        // drawing menu graphics
        g.setClip(0, 0, 96, 65);
        
        // Clears the soft-key band at the bottom.
        g.setColor(0);
        g.fillRect(0, 54, 96, 11);
        
        // drawing menu soft key labels
        g.setColor(0xffff00);
        g.setFont(smallFont);

        int k;
        
        // The left label appears only where rows can be chosen.
        if (menuKind != 2) {
            g.drawString(strings[18], 2, 55, 0);
        }

        // The right label is on every screen with a back action. The results screen uses
        // `strings[51]` at x 53 instead of `strings[17]` at x 71.
        if (menuKind > 0) {
            k = 17;
            int xPos = 25;

            if (screenId == 9) {
                k = 51;
                xPos = 43;
            }

            // right soft
            g.drawString(strings[k], 96 - xPos, 55, 0);
        }
        
        g.setFont(bigFont);
        // The title sits at y 4, inside the band above the row clip.
        g.setColor(0x8aff00);

        // title
        g.drawString(menuLines[0], 48, 14 - rowOffset[0], Graphics.TOP | Graphics.HCENTER);
        
        // items
        textColor = 0xffffff;
        drawMenuItems(g);
    }

    /**
     * Draws the rows shared by the menus and the scrolling text screens; callers set `textColor`
     * first.
     */
    private void drawMenuItems(Graphics g) {
        // draw menu clip
        g.setClip(0, 13, 96, 41);
        g.setFont(fonts[fontIndex]);
        // Row 0 starts 23 pixels down with the default offsets, shifted by `scrollOffset`.
        int y = 13 + rowOffset[fontIndex] + scrollOffset;
        int dy = 13 - rowOffset[fontIndex];
        int n = 0;

        // Stops at the first row below the clip bottom at 54.
        while (n < itemCount && y <= 54) {
            // Rows starting above y 3 are skipped; the clip hides any part above 13.
            if (y > dy) {
                int d = 0;
                
                // The highlight is sized from the row's width in the small font, plus 10 pixels
                // each side.
                if (n == selectedItem && menuKind != 2) {
                    g.setColor(0xfa0055);

                    String s = menuLines[n];
                    int w  = smallFont.stringWidth(menuLines[n + 1]);
                    g.fillRoundRect(48 - (w >> 1) - 10, y, w + 20, rowOffset[fontIndex], 8, 8);
                    d = 0xffff00;

                    g.setColor(0xffff00);
                }
                else {
                    // Unselected rows, and every row of a read-only list, use the caller's colour.
                    d = textColor;
                }
                
                g.setColor(d);
                // draw centered item label
                g.drawString(menuLines[n + 1], 48, y, Graphics.HCENTER | Graphics.TOP);
            }
            
            // Rows advance by the font's pitch whether or not they were drawn.
            y += rowSpacing[fontIndex];
            n++;
        }
    }

    /**
     * Runs on the sound system's callback.
     */
    public void soundStateChanged(Sound sound, int event) {
        if (sound != this.sound) { // not our sound
            return;
        }

        // Resetting the priority to 0 lets any tone play next.
        if (event == Sound.SOUND_STOPPED) {
            setSoundState(Sound.SOUND_STOPPED);
            soundPriority = 0;
        }
    }

    /**
     * Shared by the loop thread in `playSound` and the sound callback.
     */
    private synchronized void setSoundState(int state) {
         soundState = state;
    }
    
    /**
     * Zero priority lets the next `playSound` start any tone.
     */
    public void stopSound() {
        sound.stop();
        soundPriority = 0;
    }

    /**
     * Plays tone `id` once on the shared `Sound` object, if sound is on and the tone outranks the
     * one playing.
     */
    public void playSound(int id) {
        // don't play sound if toggled off
        if (!toggles[0]) return;

        // Strictly greater: a tone never interrupts one of equal priority. While id 4 (priority 2)
        // plays, id 5 (priority 3) cuts in, but id 9 (priority 1) does not.
        if (soundPriorities[id] > soundPriority) {
            try {
                // A playing tone is stopped before the object is re-initialised with the new data.
                if (soundState == Sound.SOUND_PLAYING) {
                    sound.stop();
                }
                // Any failure leaves `soundPriority` unchanged, so the next request still competes
                // with the old value.
                sound.init(soundData[id], Sound.FORMAT_TONE);
                sound.setGain(0xff);
                sound.setSoundListener(this);
                sound.play(1);
                setSoundState(Sound.SOUND_PLAYING);
                // Held until the stop event or `stopSound` resets it.
                soundPriority = soundPriorities[id];
            }
            catch (Exception e) {
            }
        }
        
    }

    // set device lights
    public void setLights(boolean on) {
        // The options flag maps to level 100 when on and 0 when off.
        int level = 0;
        
        if (on) {
            level = 100;
        }
        
        // Light 0 set to the chosen level.
        DeviceControl.setLights(0, level);
    }

    // vibrate phone
    public void vibrate(int amount, long duration) {
        // Skipped when the vibration option is off.
        if (!toggles[2]) return;

        try {
            // Vibration with the given intensity and duration; any failure is ignored.
            DeviceControl.startVibra(amount, duration);
        } catch (Exception e) {}
    }
}
