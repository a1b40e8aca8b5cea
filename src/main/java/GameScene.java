/*
 * Runs one play field. The constructor reads fixed tables from resource "/m", and loadLevel reads
 * one level's spawn script and resets the field. After that, update and render are called once per
 * tick to advance and draw it. Sprites live in parallel arrays of 76 slots: slots 0-14 hold types
 * 9-34, slots 15-74 hold every other type, and slot 75 absorbs spawns that a full pool turned
 * away. During update, removeSprite only marks and queues slots, so indexes stay stable for the
 * whole sweep until compactSprites packs both pools at its end. initLives sets the weapon levels
 * that loadLevel reads, so it must run first.
 */
import java.io.InputStream;

public class GameScene {
    /**
     * shapeA, shapeOffset, baseX and baseY describe the first shape for collides: its shapeData
     * index, the frame byte that points to its rectangle list, and the origin added to its
     * rectangles.
     */
    private int shapeA;
    private int shapeOffset;
    private int baseX;
    private int baseY;
    /**
     * shapeB, shapeBOffset, spriteX and spriteY describe the second shape the same way; update
     * sets all eight fields just before each collides call.
     */
    private int shapeB;
    private int shapeBOffset;
    private int spriteX;
    private int spriteY;
    /**
     * Smallest playerY the player can move up to. loadLevel sets it to -3 and the type 34 setup
     * sets it to 0. While the view is not following the player, update raises it by one per tick
     * until it reaches 12.
     */
    private int scrollDelay;
    /**
     * Player position in screen pixels. Input moves keep playerX within 0-68, and update pushes
     * playerY up out of the ground each tick.
     */
    public static int playerX;
    public static int playerY;
    /**
     * Player frame within frame set 39. It also selects the rectangle list of collision shape 0
     * when the player is tested in collides.
     */
    public int pose = 0;
    /**
     * animPhase runs 0-29 while the player flashes and rests at 14 otherwise. render sends a new
     * tint only when animPhase differs from lastPhase.
     */
    public int animPhase;
    public int lastPhase;
    /**
     * bossEnergy holds the current hit points shared by types 31-34, which keep no spriteEnergy
     * entry. bossMaxEnergy is the value it starts from before any bonus-round halving.
     */
    public static int bossMaxEnergy;
    public static int bossEnergy;
    /**
     * steps counts spawns of types 13-34 other than 21 and 30, and hitCount counts kills;
     * loadLevel zeroes both.
     */
    public static int steps;
    public static int hitCount;
    /**
     * Goes down by one each time the shields run out, and play continues while it is 0 or more.
     * From the start value 2 set in initLives, the third loss reaches -1 and leads to state 16.
     */
    public static int lives;
    /**
     * Hit points of the current life, 0-3. A hit at 1 costs a life, and a shield pickup at 3 gives
     * 500 points instead.
     */
    public static int shields;
    /**
     * collected counts the items picked up this level. reward holds the last kill's score value,
     * read from bytes 2-3 of the victim's spriteShapes record.
     */
    public static int collected;
    public static int reward;
    /**
     * Tick of the last firing attempt; the player fires again only fireDelay ticks later.
     */
    public int lastSpawnTick = 0;
    /**
     * Tick at which type 34 began a timed phase (flags 2, 6 or 7).
     */
    public int markTick;
    /**
     * Slot of the active type 31-34 sprite. compactSprites keeps it current when sprites move.
     */
    private int bossSlot;
    /**
     * Position 0-3 in the level-4 run of types 31-34. At 3 the view keeps following the player,
     * and the next boss kill sets gameCleared.
     */
    private int phaseIndex;
    /**
     * 0 while no boss is dying. A boss kill sets it to 1, and the end of update then advances it
     * each tick, spawns explosions every fourth tick and acts at 100. While it is nonzero, types
     * 31-34 start no new attack and spawn no projectiles.
     */
    private int shakeTimer;
    /**
     * Number of occupied slots at the front of pool 0-14.
     */
    private int activeCount;
    /**
     * Number of occupied slots at the front of pool 15-74.
     */
    private int nextSlot;
    /**
     * Entries used in removeQueue; compactSprites returns it to 0.
     */
    private int removeCount;
    private int levelSize;
    /**
     * Ticks left before the next group of the level script spawns; the group is read when this
     * reaches 0.
     */
    private int frameDelay;
    /**
     * Read position in levelData. Byte 0 holds the starting delay, so the groups begin at 1.
     */
    private int dataPos;
    /**
     * Live count of ground hazards, types 35-44. Types 31-33 start an attack only while it is 0.
     */
    private int groundCount;
    /**
     * Player step per tick. update resets it to 4 each tick, and type 34 lowers it to 2 while at
     * flags 2.
     */
    private int moveStep;
    /**
     * Bottom y of type 45 columns: they spawn there and are removed there, and render clips them
     * 15 above it.
     */
    private int exitY;
    /**
     * Vertical offset added to where types 32 and 33 stand and fire from: 0, or 8 for type 33
     * inside the level-4 sequence.
     */
    private int offsetLimit;
    /**
     * wobble and slide are per-sprite extras for collides, reset for every sprite in update. Type
     * 13 sets wobble from its air time, and type 46 sets slide to the gap below it.
     */
    private int wobble;
    private int slide;
    /**
     * Percent chance that a kill drops an item, taken from shapeCounts for the level.
     */
    private int spawnChance;
    /**
     * Items still to be collected this level. It starts at the sum of maxCounts and goes back up
     * when a type 15 takes one.
     */
    private int spareCount;
    /**
     * Level of the selected weapon minus one, which is the column used in fireDelayTable and
     * damageTable.
     */
    private int selectedLevel;
    /**
     * Minimum ticks between shots for the selected weapon at its level.
     */
    private int fireDelay;
    /**
     * Item drops still owed this level. While it is positive, kills between terrain pixel 1344 and
     * 1439 always drop an item.
     */
    private int pendingSpawns;
    /**
     * Counts 0-5 on each firing tick with weapon 1, which fires only at 0-2.
     */
    private int blinkCounter = 0;
    /**
     * Slots of the two type 45 columns from the type 31 attack, or 75 for none. Type 31 waits at
     * flags 35 until slotA is back at 75.
     */
    private int slotA;
    private int slotB;
    /**
     * Top y at which a rising type 45 column turns back down. The attack sets it to the player's y
     * plus 15.
     */
    private int markY;
    /**
     * Width and height of the random area around the boss position where explosions appear while
     * shakeTimer runs.
     */
    private int ampX;
    private int ampY;
    /**
     * The x that type 33 or 34 is moving toward; update snaps the sprite to it once it arrives or
     * passes.
     */
    private int targetX;
    /**
     * Vertical speed of type 34 while idle: 2 or -2, flipped at a y below 0 or from 57.
     */
    private int phaseDir;
    /**
     * Slot of the type 29 sprite that holds the player in state 3. That sprite is removed when the
     * player fires free or is hit.
     */
    private int pendingIndex = 15;
    /**
     * Selected weapon 0-2, stepped over owned weapons only while zeroHeld is set.
     */
    public int selectedIndex;
    /**
     * Level script bytes: a starting delay, then groups made of a count, two bytes per spawn
     * (type, then y divided by 8) and a delay byte.
     */
    private byte[] levelData;
    /**
     * Set by type 33 or 34 during update to flip their drawing and collision rectangles. update
     * clears it each tick, so the last such sprite processed decides its value.
     */
    private boolean mirror;
    public static SpriteBank renderer = new SpriteBank();
    /**
     * Per-type records indexed by sprite type 0-57, where bytes 0-1 are the starting dx and dy.
     * Types 13-34 add a little-endian score value in bytes 2-3, and types 13-30 add an energy
     * value in byte 4.
     */
    private byte[][] spriteShapes = new byte[58][];
    /**
     * spriteXs through spriteFrames are parallel per-slot arrays. Slots 0-14 and 15-74 form the
     * two pools, and slot 75 takes the writes for spawns that a full pool turned away.
     */
    private short[] spriteXs = new short[76];
    private short[] spriteYs = new short[76];
    /**
     * Ticks between shots, indexed by weapon and by weapon level minus one.
     */
    private byte[][] fireDelayTable = new byte[3][3];
    /**
     * Slots awaiting compaction this tick, kept in ascending order, at most 10.
     */
    private byte[] removeQueue = new byte[10];
    private byte[] spriteTypes = new byte[76];
    private byte[] spriteDx = new byte[76];
    private byte[] spriteDy = new byte[76];
    private byte[] spriteFlags = new byte[76];
    private byte[] spriteFrames = new byte[76];
    /**
     * Hit points for slots 0-14 only, the pool that holds types 9-30.
     */
    private byte[] spriteEnergy = new byte[15];
    private byte[] gfxData = new byte[30];
    /**
     * Per item kind 0-4 (types 1-5), the dropped items now alive. It is counted together with
     * collectedTotals so that drops never exceed maxCounts.
     */
    private byte[] collectedCount = new byte[5];
    /**
     * Scratch list of eligible item kinds for a random pick.
     */
    private byte[] candidates = new byte[5];
    /**
     * Items of each kind the level holds; loadLevel points it at the level's row of spawnTable.
     */
    private byte[] maxCounts = new byte[5];
    private byte[] shapeCounts = new byte[4];
    private byte[] shotDamage = new byte[3];
    /**
     * Frame numbers for types 31, 32, 33 and 34, indexed by the sprite's flags value. Each table
     * is long enough for every flags value its type reaches.
     */
    private byte[] frameTableA = new byte[36];
    private byte[] frameTableB = new byte[36];
    private byte[] frameTableC = new byte[44];
    private byte[] frameTableD = new byte[8];
    /**
     * HUD positions as x,y pairs: entries 0-5 for the three weapon icons and entries 6-15 for the
     * five item icons.
     */
    private byte[] posTable = new byte[16];
    /**
     * Items of each kind collected this level; render shows them and type 15 takes them away.
     */
    private byte[] collectedTotals = new byte[5];
    /**
     * Scores that each give one extra life, in order; GameCanvas.extraCounter counts how many have
     * been reached.
     */
    public static int[] scoreThresholds = new int[]{20000, 50000, 100000};
    /**
     * Level of each weapon: 0 when not owned, otherwise 1-3.
     */
    public static byte[] slotStates = new byte[3];
    /**
     * Collision shapes. Byte f gives the start of frame f's list, which holds a rectangle count
     * followed by x, y, width and height for each rectangle.
     */
    private byte[][] shapeData = new byte[52][];
    /**
     * Per level, the number of items of each of the five kinds.
     */
    private byte[][] spawnTable = new byte[4][5];
    /**
     * Damage per shot, indexed by weapon and by weapon level minus one.
     */
    private byte[][] damageTable = new byte[3][3];
    private GameCanvas game;

    /**
     * Reads all fixed tables from resource "/m" in one pass, in this order: 58 sprite records,
     * shapeCounts, spawnTable, damageTable, fireDelayTable, 52 collision shapes, then frameTableA-D
     * and posTable. Any exception stops loading silently and leaves the remaining tables at their
     * defaults.
     */
    public GameScene(GameCanvas canvas) {
        this.game = canvas;
        java.io.InputStream in = getClass().getResourceAsStream("/m");
        int i = 0;
        try {
            // The first two bytes are a little-endian count of bytes to skip; for example, bytes 4
            // and 1 skip 4 + 1*256 = 260 bytes. loadLevel reads the entries after them the same
            // way to find each level.
            in.skip(in.read() + (in.read() << 8));
            do {
                // Record length follows the type: 2 bytes for most types, 5 for types 13-30 and 4
                // for types 31-34.
                int len = 2;
                if (i >= 13 && i < 35) {
                    len += 2;
                    if (i < 31) {len++;}
                }
                byte[] data = new byte[len];
                in.read(data);
                spriteShapes[i] = data;
                data = null;
                System.gc();
            } while (++i < 58);
            in.read(shapeCounts);
            i = 0;
            do {
                in.read(spawnTable[i]);
            } while (++i < 4);
            i = 0;
            do {
                in.read(damageTable[i]);
            } while (++i < 3);
            i = 0;
            do {
                int j = 0;
                do {
                    // Read one byte at a time into each row of three.
                    fireDelayTable[i][j] = (byte) in.read();
                } while (++j < 3);
            } while (++i < 3);
            i = 0;
            do {
                // Each shape record has one ignored byte and a length byte, then three more
                // ignored bytes before its data.
                in.read();
                int shapeLen = in.read();
                in.skip(3L);
                byte[] data = new byte[shapeLen];
                in.read(data);
                shapeData[i] = data;
            } while (++i < 52);
            in.read(frameTableA);
            in.read(frameTableB);
            in.read(frameTableC);
            in.read(frameTableD);
            in.read(posTable);
            in.close();
        } catch (Exception x) {}
        in = null;
        System.gc();
    }

    /**
     * Only weapon slot 0 starts owned, at level 1. slotStates[0] must stay at least 1: loadLevel
     * indexes fireDelayTable with slotStates[0]-1, and the weapon cycling loop in update ends only
     * on a nonzero slot. With charUnlocked every slot starts at level 3.
     */
    public void initLives() {
        slotStates[0] = 1;
        slotStates[1] = 0;
        slotStates[2] = 0;
        if (GameCanvas.charUnlocked) {
            slotStates[0] = 3;
            slotStates[1] = 3;
            slotStates[2] = 3;
        }
        lives = 2;
        // Resets the count of thresholds already reached, so extra lives start again from the
        // first score in scoreThresholds.
        GameCanvas.extraCounter = 0;
    }

    /**
     * Types 9-34 go to the 15-slot pool 0-14 and every other type to slots 15-74, each filled in
     * order. Returns the slot used, 75 when the chosen pool is full, or 0 for type 15 while
     * difficulty is 0, in which case nothing is spawned. Slot 75 is a spare that neither pool
     * reaches, so what a caller writes to the sprite it got there is dropped.
     */
    public int spawnSprite(int type, int posX, int posY) {
        int slot;
        if (GameCanvas.difficulty == 0 && type == 15) {return 0;}
        if (type < 9 || type >= 35) {
            if (nextSlot == 60) {return 75;}
            // Ground hazards 35-44 are counted so that types 31-33 wait until none are left before
            // starting an attack.
            if (type >= 35 && type < 45) {groundCount++;}
            slot = 15 + nextSlot;
            nextSlot++;
        } else {
            if (activeCount == 15) {return 75;}
            if (type >= 13 && type != 21 && type != 30) {steps++;}
            slot = activeCount;
            activeCount++;
        }
        spriteTypes[slot] = (byte) type;
        spriteXs[slot] = (short) posX;
        spriteYs[slot] = (short) posY;
        // The record's first two bytes give the starting velocity. Flags and frame start at 0, so
        // callers set any special flags after the call.
        byte[] shape = spriteShapes[type];
        spriteDx[slot] = shape[0];
        spriteDy[slot] = shape[1];
        spriteFlags[slot] = 0;
        spriteFrames[slot] = 0;
        // Types 9-12 take one hit. Types 13-30 read energy from byte 4 of their record, doubled
        // when difficulty is 2 (6 becomes 12). Types 31-34 keep no per-slot energy; their hit
        // points live in bossEnergy.
        if (type >= 9 && type < 31) {
            int energy = 1;
            if (type >= 13) {
                energy = shape[4];
                if (GameCanvas.difficulty == 2) {energy <<= 1;}
            }
            spriteEnergy[slot] = (byte) energy;
        }
        return slot;
    }

    /**
     * Marks slot empty (type 58) and queues it for compactSprites. Once 10 slots are queued in a
     * tick, further calls return at once and leave the sprite alive. Removing an item of type 1-5
     * lowers its count in collectedCount, and removing a type 35-44 lowers groundCount.
     */
    public void removeSprite(int slot) {
        if (this.removeCount == 10) {return;}
        int type = spriteTypes[slot];
        spriteTypes[slot] = 58;
        if (type >= 35 && type < 45) {groundCount--;}
        else if (type >= 1 && type < 6) {collectedCount[type - 1]--;}
        // The queue is kept in slot order, so compactSprites fills the highest hole first.
        int k = removeCount;
        // Insertion into the sorted queue: inserting 7 into [3, 20] shifts 20 up and gives [3, 7,
        // 20].
        while (k > 0 && removeQueue[k - 1] > slot) {
            removeQueue[k] = removeQueue[k - 1];
            k--;
        }
        removeQueue[k] = (byte) slot;
        removeCount++;
    }

    // Fills each removed slot with the last sprite of its pool.
    public void compactSprites() {
        int i = 0;
        // Holes are filled highest slot first. Each hole takes the sprite at the current end of
        // its own pool (slot activeCount-1 for slots 0-14, slot 15+nextSlot-1 above), which is
        // then alive or the hole itself, so both pools stay packed from their start and render
        // and update can stop at the pool ends.
        while (--removeCount >= 0) {
            int target = removeQueue[removeCount];
            if (target < 15) {
                activeCount--;
                i = activeCount;
                // Only pool 0-14 has energy values to carry across.
                spriteEnergy[target] = spriteEnergy[i];
            } else {
                nextSlot--;
                i = 15 + nextSlot;
            }
            // From state 9 on, bossSlot, slotA and slotB hold slot indexes, so a sprite moved into
            // a hole must take its tracked index with it. Otherwise the later reads of
            // spriteXs[bossSlot] and the slotA tests would reach the wrong sprite.
            if (GameCanvas.state >= 9) {
                if (i == this.bossSlot) {this.bossSlot = target;}
                else if (i == this.slotA) {this.slotA = target;}
                else if (i == this.slotB) {this.slotB = target;}
            }
            spriteTypes[target] = spriteTypes[i];
            spriteFlags[target] = spriteFlags[i];
            spriteFrames[target] = spriteFrames[i];
            spriteXs[target] = spriteXs[i];
            spriteYs[target] = spriteYs[i];
            spriteDx[target] = spriteDx[i];
            spriteDy[target] = spriteDy[i];
        }
        // The loop leaves removeCount at -1; this returns it to 0 for the next tick.
        removeCount++;
    }

    public void loadLevel(int level) {
        renderer.load(level);
        if (level < 3) {renderer.load(-level);}
        levelData = null;
        System.gc();
        java.io.InputStream in = getClass().getResourceAsStream("/m");
        try {
            // Bytes 2*level and 2*level+1 hold a little-endian offset measured from just past that
            // entry. Level 1 therefore reads bytes 2-3 and skips that many bytes further.
            in.skip(level << 1);
            in.skip(in.read() + (in.read() << 8));
            System.gc();
            // A 16-bit little-endian script length follows the offset.
            levelSize = in.read() | (in.read() << 8);
            levelData = new byte[levelSize];
            in.read(levelData);
            in.close();
            in = null;
            System.gc();
        } catch (Exception x) {}
        // The first script byte times 4, minus 96, is the delay before the first group; byte 30
        // gives 24 ticks.
        frameDelay = (((levelData[0] & 0xFF) << 2) - 96);
        dataPos = 1;
        int i = 0;
        // Every slot 0-74 is marked empty; slot 75 is left as it was.
        do {
            spriteTypes[i] = 58;
        } while (++i < 75);
        activeCount = 0;
        nextSlot = 0;
        groundCount = 0;
        removeCount = 0;
        // From here on, level is 0-based and indexes the rows of shapeCounts and spawnTable.
        level--;
        spawnChance = shapeCounts[level];
        maxCounts = spawnTable[level];
        collected = 0;
        spareCount = 0;
        // Sums the five item counts. For example, counts 2, 1, 0, 3 and 0 give spareCount and
        // pendingSpawns of 6.
        i = 4;
        do {
            collectedTotals[i] = 0;
            spareCount += maxCounts[i];
        } while (--i >= 0);
        pendingSpawns = spareCount;
        selectedIndex = 0;
        // Weapon 0 becomes selected, so its level sets selectedLevel and fireDelay.
        selectedLevel = slotStates[0] - 1;
        fireDelay = fireDelayTable[0][selectedLevel];
        i = 0;
        do {
            int val = slotStates[i] - 1;
            byte limit = 0;
            // shotDamage holds the damage a shot from each weapon slot deals at its current level,
            // or 0 for a slot not yet owned.
            if (val >= 0) {limit = damageTable[i][val];}
            shotDamage[i] = limit;
        } while (++i < 3);
        // The player starts at x 0, y 30 with full shields.
        shields = 3;
        playerX = 0;
        playerY = 30;
        // bossSlot 15 means no type 31-34 sprite exists. Those types live in slots 0-14, so 15
        // never names one. slotA and slotB use 75, outside both pools, for none.
        bossSlot = 15;
        slotA = 75;
        slotB = 75;
        shakeTimer = 0;
        // While animPhase equals lastPhase, render applies no tint; that lasts until animPhase
        // changes.
        animPhase = 15;
        lastPhase = 15;
        TileScene.viewY = 10;
        phaseIndex = 0;
        steps = 0;
        hitCount = 0;
        // Step 4 and top bound -3 are the normal player limits. Type 34 and the boss states change
        // them later.
        moveStep = 4;
        scrollDelay = -3;
        GameCanvas.trialMode = false;
    }

    /**
     * Draws slots 0 to activeCount-1, then 15 to 15+nextSlot-1, then the player, then the HUD
     * unless state is 17 or more.
     */
    public void render() {
        int renderFlags = 0;
        int min = 0;
        int i = 0;
        int max = 15 + nextSlot;
        boolean flag = true;
        boolean effectsOnly = GameCanvas.state >= 17;
        do {
            // The flag makes the jump from the end of pool 0-14 to slot 15 happen only once. With
            // activeCount 0 the jump happens at slot 0, and with nextSlot 0 the loop ends there.
            if (flag && i == activeCount) {
                flag = false;
                i = 15;
                if (nextSlot == 0) {break;}
            }
            int flags = spriteFlags[i];
            int type = spriteTypes[i];
            // Type 58 marks an empty slot. From state 17 on, only types 52-57 are drawn.
            if ((!effectsOnly || type >= 52) && type < 58) {
                // Sprite type t uses frame set 39 + t, the set the player draws from as type 0.
                int frame = 39 + type;
                int px = spriteXs[i];
                int py = spriteYs[i];
                // The terrain column is (px + frameCounter) >> 3, clamped to the 192 columns of
                // packBuffer. Example: px 40 at frameCounter 100 gives column 17. The ground line on
                // screen is 80 - packBuffer.
                int col = px + GameCanvas.renderer.frameCounter >> 3;
                if (col < 0) {col = 0;}
                else if (col > 191) {col = 191;}
                int horizon = 80 - GameCanvas.packBuffer[col];
                int frameNum = spriteFrames[i];
                renderFlags = 0;
                int drawY = py;
                // Type 9 stays invisible until a shot sets its flags.
                if (type == 9 && flags == 0) {
                } else if (type == 45) {
                    // Type 45 draws as a column from its y down to exitY, with clipHeight at exitY
                    // - 15 while drawing. The column in slotA uses render flag 0 and any other
                    // column uses 1.
                    SpriteBank.clipHeight = exitY - 15;
                    renderFlags = (i == slotA) ? 0 : 1;
                    renderer.drawRepeated(84, px, py, exitY - py, 12, true, renderFlags);
                    SpriteBank.clipHeight = 0;
                } else {
                    if (type == 13) {
                        // Type 13 is hidden while at or below the ground line. Bit 7 of flags is
                        // dropped to get its air time.
                        if (drawY >= horizon) {continue;}
                        flags &= 0x7F;
                        // From flags 11 on, a trail is drawn to the left whose width is 4 times
                        // the wobble value. Flags 13 gives 12 pixels, flags 17 gives 4*(12-7) =
                        // 20, and flags 22 gives none.
                        if (flags > 10) {
                            int temp = flags - 10;
                            if (temp > 6) {temp = 12 - temp;}
                            if (temp > 0) {
                                temp = temp << 2;
                                renderer.drawRepeated(4, px + 1 - temp, py + 1, temp, 4, false, 0);
                            }
                        }
                    } else if (type == 46) {
                        // Type 46 is drawn 15 above the ground line, with a column from its y down
                        // to that point.
                        drawY = horizon - 15;
                        renderer.drawRepeated(24, px, py, drawY - py, 7, true, 0);
                    }
                    // Type 32 at flags 1, which is its rise into place, is clipped at 57 +
                    // offsetLimit.
                    int clip = (type == 32 && flags == 1) ? 1 : 0;
                    if (clip != 0) {SpriteBank.clipHeight = 57 + offsetLimit;}
                    // Type 34 at flags 6 or 7 is not drawn itself. Only a warning frame blinks, 25
                    // pixels below its y, on 5 of every 10 ticks: at the left edge and mirrored
                    // for flags 6, or at x 82 for flags 7.
                    if (type == 34 && flags > 5) {
                        int x = 0; int f = 1;
                        if (flags == 6) {
                            x = 0; f = 1;
                        } else {
                            x = 82; f = 0;
                        }
                        drawY += 25;
                        if (GameCanvas.tickCount % 10 < 5) {
                            renderer.drawFrame(37, 0, x, drawY - TileScene.viewY, f);
                        }
                    } else {
                        // Type 30 draws a line from the top of the screen down to 9 below its y.
                        if (type == 30 && py > -9) {
                            int x = px + 10;
                            GameCanvas.directGraphics.drawTriangle(x, 0, x, py + 9 - TileScene.viewY, x, 0, -1);
                        }
                        // mirror holds whatever the last update left, so types 33 and 34 draw
                        // flipped while it is set.
                        renderFlags = ((type == 33 || type == 34) && mirror) ? 1 : 0;
                        renderer.drawFrame(frame, frameNum, px, drawY - TileScene.viewY, renderFlags);
                        if (clip != 0) {SpriteBank.clipHeight = 0;}
                    }
                }
            }
        } while (++i < max);
        // min is reused as a flag for state 2. In that state frame set 5 is drawn beside the
        // player and is tinted instead of set 39.
        min = (GameCanvas.state == 2) ? 1 : 0;
        if (animPhase != lastPhase) {
            int target = 39;
            if (min != 0) {target = 5;}
            // Phases 15-29 fold back down so the tint rises and then falls; phase 20 sends 9.
            int phase = animPhase;
            if (phase >= 15) {phase = 29 - animPhase;}
            renderer.applyTint(target, phase);
            lastPhase = animPhase;
        }
        renderer.drawFrame(39, this.pose, playerX, playerY - TileScene.viewY, 0);
        if (min != 0) {renderer.drawFrame(5, 0, playerX + 12, playerY - 2 - TileScene.viewY, 0);}
        if (GameCanvas.state >= 18 && GameCanvas.state < 35) {renderer.drawFrame(38, 0, playerX + 18, playerY + 18 - TileScene.viewY, 0);}
        if (GameCanvas.state >= 17) {return;}
        i = 0;
        int x = 96;
        int rem = GameCanvas.score;
        // Six score digits are drawn right to left, ending at x 96 in steps of 5. Score 1234 shows
        // 001234, and digits above the sixth are not shown.
        do {
            x -= 5;
            renderer.drawFrame(6, rem % 10, x, 0, 0);
            rem = rem / 10;
        } while (++i < 6);
        renderer.drawFrame(10, 0, 0, 0, 0);
        if (GameCanvas.state < 7) {
            // Item icons are shown before state 7. A count above 1 is drawn at x 7, one row per
            // kind starting at y 34.
            renderer.drawFrame(9, 0, 0, 34, 0);
            min = 0;
            x = 34;
            do {
                byte count = collectedTotals[min];
                if (count > 0) {
                    renderer.drawFrame(14 + min, 0, posTable[(min << 1) + 6], posTable[(min << 1) + 7], 0);
                    if (count > 1) {renderer.drawFrame(6, count, 7, x, 0);}
                }
                x += 6;
            } while (++min < 5);
        }
        i = 0;
        x = 0;
        // Icons appear for owned weapons only, with the level digit at y 8 when the level is above
        // 1.
        do {
            byte slot = slotStates[i];
            if (slot > 0) {
                renderer.drawFrame(11 + i, 0, posTable[i << 1], posTable[(i << 1) + 1], 0);
                if (slot > 1) {renderer.drawFrame(6, slot, x, 8, 0);}
            }
            x += 8;
        } while (++i < 3);
        i = 0;
        x = 75;
        // One shield frame per shield, 7 pixels apart, starting at x 75.
        if (shields > 0) {
            do {
                renderer.drawFrame(48, 0, x, 8, 0);
                x += 7;
            } while (++i < shields);
        }
        renderer.drawFrame(8, 0, 80, 52, 0);
        // The lives digit is hidden once lives drops below 0.
        if (lives >= 0) {renderer.drawFrame(7, lives, 90, 55, 0);}
        if (GameCanvas.state >= 9 && GameCanvas.state < 16) {renderer.drawFrame(19, 0, 33, 0, 0);}
    }

    // Tests every hit rectangle of the first shape against every rectangle of the second.
    private boolean collides() {
        byte[] firstShape = shapeData[shapeA];
        byte[] secondShape = shapeData[shapeB];
        // shape[frame] gives the start of the list, whose first byte is the rectangle count,
        // followed by four signed bytes per rectangle. Each list is walked at least once, so a
        // count of 0 acts as 1.
        int firstCursor = firstShape[shapeOffset];
        int firstCount = firstShape[firstCursor++];
        int secondStart = secondShape[shapeBOffset];
        int secondCount = secondShape[secondStart++];
        do {
            int x1 = baseX + firstShape[firstCursor++];
            int y1 = baseY + firstShape[firstCursor++];
            int x2 = x1 + firstShape[firstCursor++];
            int y2 = y1 + firstShape[firstCursor++];
            int remaining = secondCount;
            int baseCursor = secondStart;
            do {
                int hitX, hitY;
                hitX = secondShape[baseCursor++];
                hitY = secondShape[baseCursor++];
                int hitX2 = hitX + secondShape[baseCursor++];
                int hitY2 = hitY + secondShape[baseCursor++];
                // Mirrored types 33 and 34 reflect each rectangle about x 47 or 57; with edge 47,
                // a rectangle spanning 5-15 becomes 32-42.
                if (mirror) {
                    if (shapeB == 33 || shapeB == 34) {
                        int edge = 47;
                        if (shapeB == 34) {edge = 57;}
                        int tempSwap = edge - hitX;
                        hitX = edge - hitX2;
                        hitX2 = tempSwap;
                    }
                }
                // Only the last rectangle of the second shape gets wobble and slide. Both are zero
                // except when the player is tested against type 13 or 46, because update resets
                // them per sprite and shots never set them.
                if (remaining == 1) {
                    if (wobble > 0) {hitX -= wobble << 2;}
                    if (slide > 0) {hitY2 += slide;}
                }
                hitX2 += spriteX;
                hitX += spriteX;
                hitY2 += spriteY;
                hitY += spriteY;
                // Edges count as touching, so rectangles that share a single pixel column collide.
                if (x1 <= hitX2 && hitX <= x2 && y1 <= hitY2 && hitY <= y2) {return true;}
            } while (--remaining > 0);
        } while (--firstCount > 0);
        return false;
    }

    /**
     * Advances one tick in this order: player movement and state timers, view scroll, level script
     * or boss setup, then each sprite's behaviour with shot and player collisions. After that come
     * extra lives and boss explosions, firing, and finally compactSprites.
     */
    public void update() {
        int i;
        int limit;
        int activity;
        // mirror is rebuilt by the type 33 or 34 case below.
        this.mirror = false;
        // The ground under the player's x + 14 sets limit, the lowest playerY allowed, and a
        // player below it rises by at most moveStep. Example: a height of 20 gives limit 44, so
        // playerY 50 becomes 46.
        i = GameCanvas.renderer.frameCounter + playerX + 14;
        if (i >= 0) {i = GameCanvas.packBuffer[i >> 3];}
        limit = 64 - i;
        activity = playerY - limit;
        if (activity > 0) {
            if (activity > moveStep) {activity = moveStep;}
            playerY -= activity;
        }
        // State 8 drives the inputs to walk the player to x 35 and down to the ground. Once no
        // input is needed, x is set to 35, the item totals are cleared and state 17 begins.
        if (GameCanvas.state == 8) {
            GameCanvas.upHeld = false;
            GameCanvas.leftHeld = (playerX >= 35);
            GameCanvas.rightHeld = (playerX < 35 - moveStep);
            GameCanvas.downHeld = (playerY < limit - moveStep - 8);
            if (!GameCanvas.leftHeld && !GameCanvas.rightHeld && !GameCanvas.downHeld) {
                playerX = 35;
                GameCanvas.frame = 0;
                GameCanvas.state = 17;
                i = 4;
                do {collectedTotals[i] = 0;} while (--i >= 0);
            }
        }
        switch (GameCanvas.state) {
            // States 1 and 11 return to 0 and 10 after 40 ticks and cycle animPhase by 3 for the
            // flashing tint. They then fall into default, so the player can still move.
            case 1:
            case 11:
                i = 0;
                if (GameCanvas.tickCount - GameCanvas.stateStartTick >= 40) {
                    if (GameCanvas.state == 11) {i = 10;}
                    GameCanvas.state = i;
                }
                this.animPhase += 3;
                if (this.animPhase >= 30) {this.animPhase = 0;}
            default:
                if (!(GameCanvas.state == 1 || GameCanvas.state == 11)) {this.animPhase = 14;}
                // A step that would leave the range 0-68 is undone, so the player stops short: at
                // x 2, a step left by 4 stays at 2.
                if (GameCanvas.leftHeld) {
                    this.playerX -= this.moveStep;
                    if (this.playerX < 0) {this.playerX += this.moveStep;}
                } else if (GameCanvas.rightHeld) {
                    this.playerX += this.moveStep;
                    if (this.playerX > 68) {this.playerX -= this.moveStep;}
                }
                // Moving up or down shows its own two-frame pose. Otherwise poses 0, 1, 2, 1
                // repeat every 8 ticks.
                if (GameCanvas.upHeld) {
                    this.pose = 3 + (GameCanvas.tickCount >> 1 & 1);
                    this.playerY -= this.moveStep;
                    // Moving up is bounded by scrollDelay and moving down by limit.
                    if (this.playerY < this.scrollDelay) {this.playerY += this.moveStep;}
                } else if (GameCanvas.downHeld) {
                    this.pose = 5 + (GameCanvas.tickCount >> 1 & 1);
                    this.playerY += this.moveStep;
                    if (this.playerY > limit) {this.playerY -= this.moveStep;}
                } else {
                    this.pose = GameCanvas.tickCount >> 1 & 3;
                    if (this.pose == 3) {this.pose = 1;}
                }
                // Steps to the next owned weapon. With weapons 0 and 2 owned, 0 goes to 2 and 2
                // wraps back to 0.
                if (GameCanvas.zeroHeld) {
                    i = 0;
                    do {
                        this.selectedIndex++;
                        if (this.selectedIndex == 3) {this.selectedIndex = 0;}
                        activity = slotStates[this.selectedIndex];
                    } while (activity == 0);
                    this.selectedLevel = activity - 1;
                    this.fireDelay = fireDelayTable[this.selectedIndex][this.selectedLevel];
                    GameCanvas.zeroHeld = false;
                }
                break;
            case 2:
                // State 2 holds the player still in pose 7 for 40 ticks, then returns to state 0.
                this.animPhase += 3;
                if (this.animPhase >= 30) {this.animPhase = 0;}
                if (GameCanvas.tickCount - GameCanvas.stateStartTick >= 40) {GameCanvas.state = 0;}
                this.pose = 7;
                break;
            case 3:
                // In state 3, firing frees the player: the type 29 holder is removed and state 0
                // resumes.
                if (GameCanvas.fireHeld) {
                    removeSprite(this.pendingIndex);
                    GameCanvas.state = 0;
                }
                this.pose = 12;
                break;
            case 4:
            case 12:
                this.animPhase = 14;
                // States 4 and 12 drop the player to the ground, then go to 5 or 13.
                this.playerY += this.moveStep;
                if (this.playerY >= limit) {
                    i = 5;
                    if (GameCanvas.state == 12) {i = 13;}
                    GameCanvas.state = i;
                }
                this.pose = 13;
                break;
            case 5:
            case 13:
                // States 5 and 13 fade animPhase down. At 0 the player is placed off-screen at x
                // -28 with full shields; play goes on through state 6 or 14 while lives is 0 or
                // more, and otherwise state 16 begins.
                this.animPhase -= 3;
                if (this.animPhase <= 0) {
                    this.playerX = -28;
                    this.playerY = 30;
                    this.animPhase = 14;
                    this.shields = 3;
                    if (lives >= 0) {
                        i = 6;
                        if (GameCanvas.state == 13) {i = 14;}
                        GameCanvas.state = i;
                    } else {
                        game.playSound(1);
                        GameCanvas.frame = 0;
                        GameCanvas.state = 16;
                        GameCanvas.resetTick = GameCanvas.tickCount;
                    }
                }
                this.pose = 13;
                break;
            case 6:
            case 14:
                // States 6 and 14 walk the player in one pixel per tick, 28 ticks from x -28, then
                // start the 40-tick cover of state 1 or 11.
                this.playerX++;
                if (this.playerX == 0) {
                    i = 1;
                    if (GameCanvas.state == 14) {i = 11;}
                    GameCanvas.state = i;
                    GameCanvas.stateStartTick = GameCanvas.tickCount;
                }
                this.animPhase += 3;
                if (this.animPhase >= 30) {this.animPhase = 0;}
                this.pose = GameCanvas.tickCount >> 1 & 3;
                if (this.pose == 3) {this.pose = 1;}
                break;
            case 17:
            case 35:
                this.pose = 8;
                break;
            case 18:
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
                this.pose = 9 + (GameCanvas.tickCount >> 1 & 1);
                break;
        }
        // The first test equals state < 7. While it holds, the view moves toward playerY / 3 by at
        // most 2 per tick, capped at 15; playerY 45 with viewY 10 moves the view to 12.
        if ((GameCanvas.state < 9 && GameCanvas.state < 7) || (this.phaseIndex == 3 && GameCanvas.state < 17)) {
            activity = this.playerY;
            if (activity > 0) {
                i = activity / 3 - TileScene.viewY;
                if (i < -2) {i = -2;}
                else if (i > 2) {i = 2;}
                TileScene.viewY += i;
                if (TileScene.viewY > 15) {TileScene.viewY = 15;}
            }
        } else if (this.scrollDelay < 12) {
            // Otherwise scrollDelay climbs to 12. Meanwhile the view and the player both move down
            // one per tick until viewY is 15.
            this.scrollDelay++;
            if (TileScene.viewY < 15) {
                TileScene.viewY++;
                this.playerY++;
            }
        }
        // From state 16 on, only types 52 and up are updated, and firing, extra lives and boss
        // explosions stop.
        boolean noScroll = (GameCanvas.state >= 16);
        switch (GameCanvas.state) {
            case 0:
            case 1:
            case 2:
                // When the delay runs out, one script group spawns: a count, a type and y/8 for
                // each sprite, then the next delay byte times 4. A delay byte of 10 waits 40
                // ticks.
                if (this.frameDelay == 0) {
                    int spawnCount = levelData[dataPos];
                    dataPos++;
                    do {
                        byte type = levelData[dataPos];
                        dataPos++;
                        activity = levelData[dataPos] << 3;
                        limit = 0;
                        // Terrain column under the new sprite's centre, with the spawn x of 95
                        // counted as 12 columns.
                        i = (GameCanvas.renderer.frameCounter + (SpriteBank.widths[type + 39] >> 1) >> 3) + 12;
                        if (i < 0) {i = 0;}
                        // Types 10 and 11 ignore the script y and appear at viewY + 23; other
                        // airborne types keep the script y.
                        if (!(type == 13 || type == 20 || type == 17 || type == 19 || type == 46 || type == 57 || type == 23 || type == 22)) {
                            if (type >= 10 && type < 12) {activity = TileScene.viewY + 23;}
                        } else {
                            int altLimit = SpriteBank.heights[type + 39];
                            if (type == 57) {altLimit = 20;}
                            else if (type == 13) {altLimit -= 2;}
                            int horizon = 80 - GameCanvas.packBuffer[i];
                            if (activity < horizon) {
                                activity = horizon - altLimit;
                            } else {
                                activity = horizon;
                                limit = 1;
                            }
                            // Type 57 raises the terrain by 20 in its column and the two columns
                            // before it.
                            if (type == 57) {
                                int j = i - 2;
                                do {GameCanvas.packBuffer[j] += 20;}
                                while (++j <= i);
                            }
                        }
                        dataPos++;
                        // Every script sprite enters at x 95.
                        int slot = spawnSprite(type, 95, activity);
                        if (limit != 0) {spriteFlags[slot] = -128;}
                        // Type 14 gets a random countdown starting from 5 before it fires.
                        if (type == 14) {spriteFlags[slot] = (byte) (5 + GameCanvas.randomInt(10));}
                    } while (--spawnCount > 0);
                    this.frameDelay = levelData[dataPos] << 2 & 255;
                    dataPos++;
                }
                // The decrement runs every tick in these states, so a delay of 40 spawns the next
                // group 40 ticks later.
                this.frameDelay--;
                break;
            case 7:
                // State 7 empties both pools and the removal queue, clears the alive-item counts
                // and moves on to state 9.
                this.activeCount = 0;
                this.nextSlot = 0;
                this.removeCount = 0;
                i = 0;
                do {collectedCount[i] = 0;} while (++i < 5);
                GameCanvas.bonusRound = false;
                GameCanvas.state = 9;
                // With every item collected the run goes to state 8, unless level is 4 or
                // more and phaseIndex is not 3.
                if (spareCount == 0) {
                    i = 1;
                    if (GameCanvas.level >= 4 && this.phaseIndex != 3) {i = 0;}
                    if (i != 0) {GameCanvas.state = 8;}
                }
                break;
            case 9:
                // Runs once per boss. bossSlot leaves 15 as soon as spawnSprite returns its slot,
                // which is 0 because state 7 emptied the pools.
                if (this.bossSlot == 15) {
                    // Which of types 31-34 appears follows level, or phaseIndex at level
                    // 4, where the four types come in turn. Their hit points go to bossEnergy: 700
                    // by default, 350 for type 31 outside that sequence, 200 for the first three
                    // of the sequence, halved in a bonus round.
                    i = GameCanvas.level - 1;
                    int multi = 0;
                    if (i == 3) {
                        i = this.phaseIndex;
                        multi = (i < 3) ? 1 : 0;
                    }
                    bossMaxEnergy = 700;
                    if (multi != 0) {bossMaxEnergy = 200;}
                    if (i == 0) {
                        // In the level-4 sequence, each type unloads the previous type's graphics
                        // set (-1 to -3) and loads its own (-1 to -4). Outside the sequence, type
                        // 33 unloads set 3 before loading -3.
                        if (multi != 0) {
                            renderer.load(-1);
                            this.exitY = 72;
                        } else {
                            bossMaxEnergy = 350;
                            this.exitY = 72;
                        }
                        // Each boss enters with flags 1, which its case below treats as an entry
                        // move. The move ends with state 9 turning into 10.
                        this.bossSlot = spawnSprite(31, 96, 34);
                        this.ampX = 55;
                        this.ampY = 41;
                        spriteFlags[this.bossSlot] = 1;
                        bossEnergy = bossMaxEnergy;
                    } else if (i == 1) {
                        if (multi != 0) {
                            renderer.unload(-1);
                            renderer.load(-2);
                            this.offsetLimit = 0;
                        } else {
                            this.offsetLimit = 0;
                        }
                        this.bossSlot = spawnSprite(32, 70, 72 + offsetLimit);
                        this.ampX = 29;
                        this.ampY = 49;
                        spriteFlags[this.bossSlot] = 1;
                        bossEnergy = bossMaxEnergy;
                    } else if (i == 2) {
                        if (multi != 0) {
                            renderer.unload(-2);
                            this.offsetLimit = 8;
                        } else {
                            renderer.unload(3);
                            this.offsetLimit = 0;
                        }
                        renderer.load(-3);
                        this.bossSlot = spawnSprite(33, 96, 20 + offsetLimit);
                        this.ampX = 42;
                        this.ampY = 39;
                        spriteFlags[this.bossSlot] = 1;
                        this.targetX = 70;
                        bossEnergy = bossMaxEnergy;
                    } else {
                        renderer.unload(-3);
                        renderer.load(-4);
                        this.bossSlot = spawnSprite(34, 96, 20);
                        this.ampX = 52;
                        this.ampY = 40;
                        spriteFlags[this.bossSlot] = 1;
                        this.targetX = 50;
                        bossEnergy = bossMaxEnergy;
                        // Type 34 starts its vertical drift at 2 per tick, and the player may now
                        // move up to y 0.
                        this.phaseDir = 2;
                        this.scrollDelay = 0;
                    }
                    // A bonus round halves the starting hit points, for example from 700 to 350.
                    if (GameCanvas.bonusRound) {bossEnergy = bossEnergy >> 1;}
                }
                break;
        }
        // moveStep returns to 4 here, after the player has already moved. Type 34 at flags 2 sets
        // it to 2 below, which slows the next tick's movement.
        this.moveStep = 4;
        i = 0;
        int max = 15 + nextSlot;
        boolean hasUpdate = true;
        do {
            // hasUpdate stays true over slots 0-14 and selects which behaviour switch runs; the
            // pool walk matches the one in render.
            if (hasUpdate && i == activeCount) {
                hasUpdate = false;
                i = 15;
                if (nextSlot == 0) {break;}
            }
            int type = spriteTypes[i];
            // Empty slots are skipped, and from state 16 on so are types below 52.
            if (!(type >= 58 || (noScroll && type < 52))) {
                int px = spriteXs[i];
                int py = spriteYs[i];
                int dx = spriteDx[i];
                int dy = spriteDy[i];
                int frame = type + 39;
                int w = SpriteBank.widths[frame];
                int h = SpriteBank.heights[frame];
                int flags = spriteFlags[i];
                int j = 0;
                wobble = 0;
                slide = 0;
                // Terrain under the sprite's centre, as a pixel clamped to 0-1535 (columns 0-191).
                // limit becomes the ground line, or for most types the y at which the sprite's
                // bottom touches it.
                int col = GameCanvas.renderer.frameCounter + px + (w >> 1);
                if (col < 0) {col = 0;}
                else if (col >= 1536) {col = 1535;}
                limit = 80 - GameCanvas.packBuffer[col >> 3];
                boolean liftFlag = false;
                boolean aboveHorizon = false;
                // A type 13 spawned below the ground has bit 7 set and rises through it. liftFlag
                // keeps limit at the line itself, and aboveHorizon records whether the sprite
                // starts at or below that line.
                if (type == 13 && (flags & 0x80) != 0) {
                    flags &= 0x7F;
                    liftFlag = true;
                    aboveHorizon = py >= limit;
                } else {
                    limit -= h;
                }
                // aiMode picks the vertical motion at the end: 0 moves straight by dy, 1 adds
                // gravity of 1 per tick, 2 and 3 bob. j becomes the frame and the shape's
                // rectangle list.
                int aiMode = 0;
                if (hasUpdate) {
                    switch (type) {
                        case 10:
                        case 11:
                        case 12:
                            // Types 10-12 turn back at x 56 and leave once past x 96. After a shot
                            // sets their flags, they show frames 1-2 and are removed at 3.
                            if (dx < 0) {
                                if (px <= 56) {dx = -dx;}
                            } else {
                                if (px >= 96) {
                                    removeSprite(i);
                                    continue;
                                }
                            }
                            if (flags > 0) {
                                flags++;
                                if (flags == 3) {
                                    removeSprite(i);
                                    continue;
                                }
                                j = flags;
                            }
                            break;
                        case 13:
                            // Type 13 walks with frames 0 and 1 over flags 0-6 and crouches at
                            // flags 8-9 when at x 32, 64 or 96. It jumps at flags 10 with dy -8,
                            // or -12 when rising from below, then counts up to 22 in the air until
                            // it lands on limit.
                            if (flags < 7) {
                                if (px == 32 || px == 64 || px == 96) {
                                    flags = 8;
                                } else {
                                    flags++;
                                    if (flags == 7) {flags = 0;}
                                }
                                j = 0;
                                if (flags >= 5) {j = 1;}
                            } else if (flags < 10) {
                                j = 1;
                                flags++;
                                if (flags == 10) {
                                    aiMode = 1;
                                    dy = -8;
                                    if (liftFlag) {dy = -12;}
                                    j = 2;
                                }
                            } else {
                                if (flags < 22) {flags++;}
                                // wobble rises from 1 to 6 and falls back; flags 17 gives 12 - 7 =
                                // 5.
                                wobble = flags - 10;
                                if (wobble > 6) {wobble = 12 - wobble;}
                                if (py >= limit) {
                                    py = limit;
                                    dy = 0;
                                    flags = 0;
                                } else {
                                    aiMode = 1;
                                    j = 2;
                                }
                            }
                            break;
                        case 14:
                        case 18:
                            {
                                // In state 9 or more, a flagged type 14 counts up to 7 and then
                                // flies left at 2 per tick. Otherwise, with difficulty above 0,
                                // its flags count down and at 0 it fires one type 44 aimed at the
                                // player, so each fires only once.
                                if (flags > 0) {
                                    if (GameCanvas.state >= 9) {
                                        flags++;
                                        if (flags == 7) {
                                            dx = -2;
                                            dy = 0;
                                        }
                                    } else if (GameCanvas.difficulty > 0) {
                                        flags--;
                                        if (flags == 0) {
                                            int slot = spawnSprite(44, px - 8, py + 7);
                                            // The slope is 4*dy2/dx2, clamped to ±4, and is used
                                            // only when the player is to the left. A sprite at
                                            // 80,20 with the player at 30,25 gives dx2 36, dy2 20
                                            // and slope 2.
                                            int dx2 = px - playerX - 14;
                                            int dy2 = playerY + 15 - py;
                                            int slope = 0;
                                            if (dx2 > 0) {
                                                slope = (dy2 << 2) / dx2;
                                                if (slope < -4) {slope = -4;}
                                                else if (slope > 4) {slope = 4;}
                                            }
                                            spriteDy[slot] = (byte) slope;
                                        }
                                    }
                                }
                                int tick = GameCanvas.tickCount;
                                // Type 18 alternates frames every two ticks, type 14 every tick.
                                if (type == 18) {tick = tick >> 1;}
                                j = tick & 1;
                                break;
                            }
                        case 15:
                        case 26:
                            aiMode = 2;
                            break;
                        case 16:
                            // Type 16 bobs and, on 3% of ticks, drops a type 35.
                            aiMode = 3;
                            if (GameCanvas.randomInt(100) < 3) {
                                spawnSprite(35, px - 6, py + 10);
                            }
                            j = GameCanvas.tickCount >> 1 & 3;
                            if (j == 3) {j = 1;}
                            break;
                        case 17:
                            // Type 17 waits in frame 2 and arms on a 3% chance. One tick later it
                            // fires a type 38, which falls under gravity.
                            if (flags == 0) {
                                j = 2;
                                if (GameCanvas.randomInt(100) < 3) {flags++;}
                            } else if (flags == 1) {
                                flags++;
                            } else {
                                j = 1;
                                spawnSprite(38, px - 11, py - 10);
                                flags = 0;
                            }
                            break;
                        case 19:
                            // Type 19 arms on a 3% chance, shows frame 1 for two ticks, then fires
                            // a type 37.
                            if (flags == 0) {
                                if (GameCanvas.randomInt(100) < 3) {flags++;}
                            } else if (flags < 3) {
                                j = 1;
                                flags++;
                            } else {
                                spawnSprite(37, px - 12, py - 12);
                                flags = 0;
                            }
                            break;
                        case 20:
                            // Type 20 arms once past x 75 and starts rising at dy -2 once past x
                            // 65. It then counts to 15 while cycling frames 2, 3, 4, 3, and bobs
                            // after that.
                            if (flags == 0) {
                                if (px < 75) {flags++;}
                            } else if (flags == 1) {
                                j = 1;
                                if (px < 65) {
                                    flags++;
                                    dy = -2;
                                }
                            } else {
                                j = (GameCanvas.tickCount >> 1 & 3) + 2;
                                if (j == 5) {j = 3;}
                                if (flags == 15) {
                                    aiMode = 2;
                                } else {
                                    flags++;
                                }
                            }
                            break;
                        case 22:
                        case 23:
                            // Types 22 and 23 arm on a 3% chance and then fire a type 39. Half of
                            // those shots get dy -6 and flags 1, so they arc under gravity.
                            if (flags == 0) {
                                if (GameCanvas.randomInt(100) < 3) {flags++;}
                            } else if (flags == 1) {
                                j = 1;
                                flags++;
                            } else {
                                j = 2;
                                int slot = spawnSprite(39, px - 6, py - 6);
                                if (GameCanvas.randomInt(2) != 0) {
                                    spriteDy[slot] = -6;
                                    spriteFlags[slot] = 1;
                                }
                                flags = 0;
                            }
                            break;
                        case 24:
                            aiMode = 3;
                            j = GameCanvas.tickCount >> 1 & 1;
                            if (GameCanvas.randomInt(100) < 3) {
                                spawnSprite(40, px - 13, py + 2);
                            }
                            break;
                        case 25:
                            j = GameCanvas.tickCount >> 1 & 1;
                            if (GameCanvas.randomInt(100) < 3) {
                                spawnSprite(42, px - 5, py + 9);
                            }
                            break;
                        case 27:
                            j = GameCanvas.tickCount >> 1 & 1;
                            if (GameCanvas.randomInt(100) < 3) {
                                spawnSprite(43, px - 12, py);
                            }
                            break;
                        case 28:
                            aiMode = 3;
                            // Type 28 uses frames 0, 2 and 4 by tick, and the next odd frame on a
                            // tick when it fires.
                            j = GameCanvas.tickCount % 6 & 0xFE;
                            if (GameCanvas.randomInt(100) < 3) {
                                j++;
                                spawnSprite(48, px - 13, py + 15);
                            }
                            break;
                        case 30:
                            // Type 30 is spawned by the type 29 grab. It descends to the y stored
                            // in its flags, then rises and is removed at y -18 or above.
                            if (dy > 0) {
                                if (py >= flags) {
                                    flags = 0;
                                    dy = -dy;
                                }
                            } else if (py <= -18) {
                                removeSprite(i);
                                continue;
                            }
                            break;
                        case 31:
                            // Types 31-33 start an attack only when alone in slots 0-14, with no
                            // ground hazards left, state below 12 and no boss dying. For type 31,
                            // four of 30 draws each pick one move: walk left (flags 1-4, or right
                            // over 5-8 when below x 45), fire at flags 9-18, burst at 23-34, or
                            // raise two columns at flags 35.
                            if (flags == 0) {
                                if (activeCount == 1 && groundCount == 0 && GameCanvas.state < 12 && shakeTimer == 0) {
                                    j = GameCanvas.randomInt(30);
                                    if (j == 0) {
                                        flags = 1;
                                        if (px < 45) {flags = 5;}
                                    } else if (j == 1) {
                                        flags = 9;
                                    } else if (j == 2) {
                                        flags = 23;
                                    } else if (j == 3) {
                                        flags = 35;
                                        this.markY = playerY + 15;
                                        if (shakeTimer == 0) {
                                            this.slotA = spawnSprite(45, playerX + 8, exitY);
                                            this.slotB = spawnSprite(45, playerX + 48, exitY);
                                        }
                                    }
                                }
                            } else if (flags < 35) {
                                // Walking loops over 1-4 or 5-8 by resetting the step, and flags
                                // 19 and 35 end an attack. A type 36 leaves at flags 14 (y 22) and
                                // 18 (y 52). At flags 34 three type 14 leave: one with its record
                                // speed and two moving straight up and down.
                                flags++;
                                if (flags == 5) {flags = 1;}
                                else if (flags == 9) {flags = 5;}
                                else if (flags == 19 || flags == 35) {
                                    flags = 0;
                                } else if (shakeTimer == 0) {
                                    if (flags == 14) {
                                        spawnSprite(36, px - 11, 22);
                                    } else if (flags == 18) {
                                        spawnSprite(36, px - 11, 52);
                                    } else if (flags == 34) {
                                        int t = px + 15;
                                        spawnSprite(14, t, 29);
                                        int slot = spawnSprite(14, t, 29);
                                        spriteDx[slot] = 0;
                                        spriteDy[slot] = -2;
                                        spriteFlags[slot] = 1;
                                        slot = spawnSprite(14, t, 29);
                                        spriteDx[slot] = 0;
                                        spriteDy[slot] = 2;
                                        spriteFlags[slot] = 1;
                                    }
                                }
                                if (flags > 0) {
                                    // Walking moves 2 pixels per tick between x 45 and 72. The
                                    // first stop below 45 also ends the entry and turns state 9
                                    // into 10.
                                    if (flags < 5) {
                                        px -= 2;
                                        if (px < 45) {
                                            flags = 0;
                                            if (GameCanvas.state == 9) {GameCanvas.state = 10;}
                                        }
                                    } else if (flags < 9) {
                                        px += 2;
                                        if (px >= 72) {flags = 0;}
                                    }
                                }
                            } else if (this.slotA == 75) {
                                // At flags 35 the sprite waits until the slotA column has been
                                // removed.
                                flags = 0;
                            }
                            j = frameTableA[flags];
                            break;
                        case 32:
                            // Type 32 attacks on two of 20 draws. Flags 2-12 throw a type 47 at
                            // flags 11 with an extra random leftward speed. Flags 13-35 fire three
                            // type 38 with ever weaker throws at flags 22, 28 and 34.
                            if (flags == 0) {
                                if (activeCount == 1 && groundCount == 0 && GameCanvas.state < 12 && shakeTimer == 0) {
                                    j = GameCanvas.randomInt(20);
                                    if (j == 0) {
                                        flags = 2;
                                    } else if (j == 1) {
                                        flags = 13;
                                    }
                                }
                            } else if (flags == 1) {
                                // Flags 1 is the entry move: the sprite rises to y 18 +
                                // offsetLimit, stops there and turns state 9 into 10.
                                if (py <= 18 + offsetLimit) {
                                    py = 18 + offsetLimit;
                                    dy = 0;
                                    flags = 0;
                                    if (GameCanvas.state == 9) {GameCanvas.state = 10;}
                                }
                            } else {
                                flags++;
                                if (flags == 13 || flags == 36) {
                                    flags = 0;
                                } else if (flags == 11 && shakeTimer == 0) {
                                    int slot = spawnSprite(47, 75, 18 + offsetLimit);
                                    spriteDx[slot] = (byte) (-2 - GameCanvas.randomInt(7));
                                } else if (shakeTimer == 0) {
                                    if (flags == 22) {
                                        int slot = spawnSprite(38, 77, 24 + offsetLimit);
                                        spriteDx[slot] = -5;
                                        spriteDy[slot] = -4;
                                    } else if (flags == 28) {
                                        int slot = spawnSprite(38, 77, 24 + offsetLimit);
                                        spriteDx[slot] = -3;
                                        spriteDy[slot] = -3;
                                    } else if (flags == 34) {
                                        int slot = spawnSprite(38, 77, 24 + offsetLimit);
                                        spriteDx[slot] = -1;
                                        spriteDy[slot] = -2;
                                    }
                                }
                            }
                            j = frameTableB[flags];
                            break;
                        case 33:
                            // Type 33 attacks on one of 20 draws. With the player low (y at least
                            // 25 + offsetLimit), it leaves right at 2 per tick over flags 5-8;
                            // otherwise it rushes at 8 per tick to 7 left of the player (flags
                            // 21). A second draw starts the firing run at flags 29.
                            if (flags == 0) {
                                if (activeCount == 1 && groundCount == 0 && GameCanvas.state < 12 && shakeTimer == 0) {
                                    j = GameCanvas.randomInt(20);
                                    if (j == 0) {
                                        if (playerY >= 25 + offsetLimit) {
                                            this.targetX = 96;
                                            dx = 2;
                                            flags = 5;
                                        } else {
                                            this.targetX = playerX - 7;
                                            if (this.targetX >= px) {
                                                dx = 8;
                                            } else {
                                                dx = -8;
                                            }
                                            flags = 21;
                                        }
                                    } else if (j == 1) {
                                        flags = 29;
                                    }
                                }
                            } else {
                                // Flags 9, 14, 15, 20, 21 and 28 wait for arrival instead of
                                // counting. Counting reaches 14 to rush right to x 96, 20 to rush
                                // left to x -47, and 28 to return to x 70.
                                if (!(flags == 9 || flags == 14 || flags == 15 || flags == 20 || flags == 21 || flags == 28)) {
                                    flags++;
                                    if (flags == 5) {
                                        flags = 1;
                                    } else if (flags == 9) {
                                        flags = 5;
                                    } else if (flags == 14) {
                                        this.targetX = 96;
                                        dx = 8;
                                    } else if (flags == 20) {
                                        this.targetX = -47;
                                        dx = -8;
                                    } else if (flags == 28) {
                                        this.targetX = 70;
                                        if (px < this.targetX) {
                                            flags = 5;
                                            dx = 2;
                                        } else {
                                            flags = 1;
                                            dx = -2;
                                        }
                                    }
                                }
                                // The firing run spawns a type 41 at flags 31, 36 and 41, the
                                // first with dy 0 and the last with dx 0, and ends at 43.
                                if (shakeTimer == 0) {
                                    if (flags == 31) {
                                        int slot = spawnSprite(41, 61, 48 + offsetLimit);
                                        spriteDy[slot] = 0;
                                    } else if (flags == 36) {
                                        spawnSprite(41, 61, 48 + offsetLimit);
                                    } else if (flags == 41) {
                                        int slot = spawnSprite(41, 61, 48 + offsetLimit);
                                        spriteDx[slot] = 0;
                                    }
                                }
                                if (flags == 43) {
                                    flags = 0;
                                } else if (flags > 0 && flags < 10 || flags == 14 || flags == 15 || flags == 20 || flags == 21 || flags == 28) {
                                    // True once px has reached targetX moving right, or passed it
                                    // moving left; dx 0 counts as moving right. Moving left at 8
                                    // from 60 toward 50, px 52 has not arrived, but px 44 has and
                                    // is set to 50.
                                    if ((dx >= 0) ^ (px < this.targetX)) {
                                        px = this.targetX;
                                        // Arriving at x 96 from the walk leads to a rush. When the
                                        // player is left of 34, it rushes left from the right edge
                                        // (flags 9); otherwise it comes from x -47 toward the
                                        // player (flags 15, mirrored). Any other arrival ends the
                                        // move and turns state 9 into 10.
                                        if (flags < 9) {
                                            if (px == 96) {
                                                if (playerX < 34) {
                                                    flags = 9;
                                                    dx = -8;
                                                    this.targetX = playerX;
                                                } else {
                                                    flags = 15;
                                                    px = -47;
                                                    dx = 8;
                                                    this.targetX = playerX - 19;
                                                }
                                            } else {
                                                flags = 0;
                                                dx = 0;
                                                if (GameCanvas.state == 9) {GameCanvas.state = 10;}
                                            }
                                        } else if (flags == 9 || flags == 15) {
                                            dx = 0;
                                            flags++;
                                        } else if (flags == 14 || flags == 20) {
                                            dx = -2;
                                            flags = 1;
                                            px = 96;
                                            this.targetX = 70;
                                        } else if (flags == 21) {
                                            if (dx != 0) {dx = 0;}
                                            else {flags++;}
                                        }
                                    }
                                }
                            }
                            // Flags 15-20 cover the pass from the left edge, where the sprite is
                            // drawn and tested mirrored.
                            this.mirror = (flags > 14 && flags <= 20);
                            j = frameTableC[flags];
                            break;
                        case 34:
                            {
                                int targetY = playerY;
                                // wave cycles 0, 1, 2, 1 every 8 ticks and is added to nonzero
                                // frames.
                                int wave = (GameCanvas.tickCount >> 1) % 4;
                                if (wave == 3) {wave = 1;}
                                if (flags == 0) {
                                    int diff = py - targetY;
                                    // Idle drift reverses at a y below 0 and at 57 or more.
                                    // Attacks start only with the player within 10 pixels
                                    // vertically, no boss dying and state below 12.
                                    if ((this.phaseDir < 0 && py < 0) || (this.phaseDir >= 0 && py >= 57)) {
                                        this.phaseDir = -this.phaseDir;
                                    }
                                    if (!(GameCanvas.state >= 12 || shakeTimer != 0 || diff < -10 || diff >= 10)) {
                                        j = GameCanvas.randomInt(5);
                                        // Five draws. One charges left to the player's x, only
                                        // when the player is left of 50. One holds for 33 ticks,
                                        // slowing the player, then charges. Two fire a type 48,
                                        // and one moves right off to x 96.
                                        if (j == 0) {
                                            if (playerX < 50) {
                                                flags = 1;
                                                this.targetX = playerX;
                                                dx = -4;
                                                dy = 0;
                                            }
                                        } else if (j == 1) {
                                            flags = 2;
                                            this.markTick = GameCanvas.tickCount;
                                            dy = 0;
                                        } else if (j == 2 || j == 3) {
                                            flags = 3;
                                            if (shakeTimer == 0) {
                                                int slot = spawnSprite(48, px - 13, py + 15);
                                                spriteDx[slot] = -6;
                                            }
                                        } else if (j == 4) {
                                            flags = 1;
                                            this.targetX = 96;
                                            dx = 4;
                                            dy = 0;
                                        }
                                    }
                                    // A nonzero dy takes the drift speed. Attacks that set dy to 0
                                    // keep it there until the return to x 50.
                                    if (dy != 0) {dy = this.phaseDir;}
                                } else if (flags == 1) {
                                    // Arriving left of 50 turns back toward 50. Arriving at 96
                                    // picks flags 6 or 7: the sprite waits 30 ticks at the
                                    // player's y just off one edge, then dashes across at 12.
                                    // Arriving at 50 ends the attack and turns state 9 into 10.
                                    if ((dx >= 0) ^ (px < this.targetX)) {
                                        if (this.targetX < 50) {
                                            dx = -dx;
                                            this.targetX = 50;
                                        } else if (this.targetX > 50) {
                                            flags = GameCanvas.randomInt(2) == 0 ? 6 : 7;
                                            if (flags == 6) {px = -57;} else {px = 96;}
                                            this.markTick = GameCanvas.tickCount;
                                            py = targetY;
                                            dx = 0;
                                        } else {
                                            dx = 0;
                                            dy = this.phaseDir;
                                            flags = 0;
                                            if (GameCanvas.state == 9) {GameCanvas.state = 10;}
                                        }
                                    }
                                } else if (flags == 2) {
                                    this.moveStep = 2;
                                    if (GameCanvas.tickCount - this.markTick >= 33) {
                                        flags = 1;
                                        this.targetX = playerX;
                                        dx = -4;
                                    }
                                } else if (flags == 3) {
                                    flags = 0;
                                } else if (flags == 4) {
                                    // Flags 4 dashes right until x 39, then goes back left
                                    // off-screen and returns from x 96 to 50; flags 5 does the
                                    // same from the right, turning at x 0.
                                    this.mirror = true;
                                    if (dx >= 0) {
                                        if (px >= 39) {dx = -dx;}
                                    } else if (px < -57) {
                                        flags = 1;
                                        dx = -4;
                                        px = 96;
                                        this.targetX = 50;
                                    }
                                } else if (flags == 5) {
                                    if (dx < 0) {
                                        if (px < 0) {dx = -dx;}
                                    } else if (px >= 96) {
                                        flags = 1;
                                        dx = -4;
                                        px = 96;
                                        this.targetX = 50;
                                    }
                                } else if (flags == 6) {
                                    if (GameCanvas.tickCount - this.markTick >= 30) {
                                        dx = 12;
                                        flags = 4;
                                    }
                                } else if (GameCanvas.tickCount - this.markTick >= 30) {
                                    dx = -12;
                                    flags = 5;
                                }
                                j = frameTableD[flags];
                                if (j > 0) {j += wave;}
                                break;
                            }
                    }
                } else {
                    // Types in slots 15-74 take these behaviours; a type with no case here moves
                    // straight by its dx and dy.
                    switch (type) {
                        case 21:
                        case 41:
                            // Types 21 and 41 are removed once fully above the top edge.
                            if (py <= -h) {
                                removeSprite(i);
                                continue;
                            }
                            break;
                        case 38:
                        case 47:
                            // Types 38 and 47 fall under gravity; type 39 falls only when its
                            // flags were set when it was fired.
                            aiMode = 1;
                            break;
                        case 39:
                            if (flags != 0) {aiMode = 1;}
                            break;
                        case 45:
                            // A type 45 column rises until above markY, then sinks and is removed
                            // at exitY. The removal also clears slotA, so the waiting type 31
                            // resumes.
                            if (dy < 0) {
                                if (py < this.markY) {dy = -dy;}
                            } else {
                                if (py >= this.exitY) {
                                    removeSprite(i);
                                    this.slotA = 75;
                                    continue;
                                }
                            }
                            break;
                        case 46:
                            // slide = limit - py stretches collides' last rectangle down by the
                            // gap below the sprite. The sprite bounces between y 0 and limit - 15.
                            this.slide = limit - py;
                            if (dy < 0) {
                                if (py < 0) {dy = -dy;}
                            } else if (py >= limit - 15) {
                                dy = -dy;
                            }
                            break;
                        case 50:
                            // A type 50 shot flies straight for 3 ticks, then steers up or down by
                            // 4 toward the target findNearest picks on its side of travel.
                            if (flags < 3) {flags++;}
                            else {dy = findNearest(i, dx < 0);}
                            break;
                        case 51:
                            // Types 51, 52-54 and 55 are removed after 5, 2 and 3 ticks; type 56
                            // alternates frames.
                            flags++;
                            if (flags == 5) {
                                removeSprite(i);
                                continue;
                            }
                            break;
                        case 52:
                        case 53:
                        case 54:
                            flags++;
                            if (flags == 2) {
                                removeSprite(i);
                                continue;
                            } else {j = flags;}
                            break;
                        case 55:
                            flags++;
                            if (flags == 3) {
                                removeSprite(i);
                                continue;
                            } else {j = flags;}
                            break;
                        case 56:
                            flags = 1 - flags;
                            j = flags;
                            break;
                        case 57:
                            // Type 57 arms on a 3% chance and alternates frames 1 and 2 over flags
                            // 1-6. It then spawns a rising type 21 and arms again.
                            if (flags == 0) {
                                if (GameCanvas.randomInt(100) < 3) {flags++;}
                            } else if (flags < 7) {
                                j = flags - 1 & 1;
                                flags++;
                                j++;
                            } else {
                                spawnSprite(21, px + 12, py - 9);
                                flags = 0;
                            }
                            break;
                    }
                    // Player shots: test against every active enemy.
                    if (type >= 49 && type < 52) {
                        int hitIndex = 0;
                        int hits = 0;
                        // Each shot is tested against slots 0-14 in order and hits at most one
                        // sprite.
                        if (activeCount > 0) {
                            this.shapeA = type;
                            this.shapeOffset = j;
                            this.baseX = px;
                            this.baseY = py;
                            do {
                                this.shapeB = spriteTypes[hitIndex];
                                if (this.shapeB != 58) {
                                    int targetFlags = spriteFlags[hitIndex];
                                    // Types 9-12 can be hit only while their flags are 0 or less,
                                    // before they were hit. Type 20 lets shots pass until its
                                    // flags move off 0.
                                    if (this.shapeB >= 13 || targetFlags <= 0) {
                                        this.shapeBOffset = spriteFrames[hitIndex];
                                        this.spriteX = spriteXs[hitIndex];
                                        this.spriteY = spriteYs[hitIndex];
                                        if (collides()) {
                                            if (this.shapeB != 20 || targetFlags != 0) {
                                                // Shot types 49-51 select explosion types 52-54.
                                                int newType = type - 49 + 52;
                                                int frameSrcIndex = this.shapeB + 39;
                                                int frameDstIndex = newType + 39;
                                                int widthSrc = SpriteBank.widths[frameSrcIndex];
                                                int widthDst = SpriteBank.widths[frameDstIndex];
                                                int heightSrc = SpriteBank.heights[frameSrcIndex];
                                                int heightDst = SpriteBank.heights[frameDstIndex];
                                                boolean special = (this.shapeB >= 31);
                                                int energy = spriteEnergy[hitIndex];
                                                // Types 31 and up use the shared bossEnergy as hit
                                                // points.
                                                if (special) {energy = bossEnergy;}
                                                removeSprite(i);
                                                // Damage is the shot's weapon value from shotDamage;
                                                // remaining may go negative and is stored as it is.
                                                int remaining = energy - shotDamage[type - 49];
                                                if (remaining <= 0) {
                                                    game.playSound(3);
                                                    // A boss kill switches to state 15 and starts
                                                    // shakeTimer; at phaseIndex 3 it instead sets
                                                    // gameCleared and state 8, with no reward or
                                                    // explosions. hits counts this kill twice, which
                                                    // ends the sweep below.
                                                    if (special) {
                                                        GameCanvas.state = 15;
                                                        reward = spriteShapes[this.shapeB][2] & 0xFF | (spriteShapes[this.shapeB][3] & 0xFF) << 8;
                                                        shakeTimer++;
                                                        if (phaseIndex == 3) {
                                                            shakeTimer = 0;
                                                            GameCanvas.gameCleared = true;
                                                            GameCanvas.state = 8;
                                                        } else {
                                                            GameCanvas.score += reward;
                                                            hitCount++;
                                                        }
                                                        this.slotA = 75;
                                                        this.slotB = 75;
                                                        hits++;
                                                    } else if (this.shapeB < 13) {
                                                        // A hit on types 9-12 only flags them. Type 9
                                                        // becomes a shield pickup, and types 10-12 drop a
                                                        // type 56 plus a weapon pickup of type 6-8 (type 11
                                                        // gives 7).
                                                        if (targetFlags == 0) {
                                                            spriteFlags[hitIndex]++;
                                                            if (this.shapeB >= 10) {
                                                                spawnSprite(56, spriteX + 4, spriteY + 3);
                                                                spawnSprite(-4 + this.shapeB, spriteX + 5, spriteY + 5);
                                                            }
                                                        }
                                                    } else {
                                                        // Other types score their record value, doubled at
                                                        // difficulty 2, then are removed and leave an
                                                        // explosion centred on them.
                                                        reward = spriteShapes[this.shapeB][2] & 0xFF | (spriteShapes[this.shapeB][3] & 0xFF) << 8;
                                                        if (GameCanvas.difficulty == 2) {reward = reward << 1;}
                                                        GameCanvas.score += reward;
                                                        if (this.shapeB != 21) {hitCount++;}
                                                        removeSprite(hitIndex);
                                                        int centerX = spriteX + (widthSrc >> 1);
                                                        int centerY = spriteY + (heightSrc >> 1);
                                                        spawnSprite(newType, centerX - (widthDst >> 1), centerY - (heightDst >> 1));
                                                        // An item drops if any remain and the shot's terrain
                                                        // pixel col is below 1440, by spawnChance or for
                                                        // certain from 1344 while drops are owed. Eligible
                                                        // kinds are those below maxCounts, counting items
                                                        // alive: with maxCounts {2, 0, 1, 0, 0}, one of kind
                                                        // 0 collected and one alive, only kind 2 is left.
                                                        if (spareCount > 0 && col < 1440 && (this.pendingSpawns > 0 && col >= 1344 || GameCanvas.randomInt(100) < spawnChance)) {
                                                            int kind = 0;
                                                            int count = 0;
                                                            do {
                                                                if (collectedTotals[kind] + collectedCount[kind] < maxCounts[kind]) {
                                                                    candidates[count] = (byte) kind;
                                                                    count++;
                                                                }
                                                            } while (++kind < 5);
                                                            if (count > 0) {
                                                                int pick = candidates[GameCanvas.randomInt(count)];
                                                                spawnSprite(1 + pick, centerX - 3, centerY - 3);
                                                                this.pendingSpawns--;
                                                                collectedCount[pick]++;
                                                            }
                                                        }
                                                    }
                                                }
                                                if (special) {
                                                    bossEnergy = remaining;
                                                } else {
                                                    spriteEnergy[hitIndex] = (byte) remaining;
                                                }
                                                hits++;
                                                break;
                                            }
                                        }
                                    }
                                }
                            } while (++hitIndex < activeCount);
                        }
                        // A boss kill leaves hits at 2. Only slot 0, where state 9 placed the
                        // boss, is kept; pool 15-74 and this tick's queued removals are dropped,
                        // and the sweep ends. Any other hit just skips the shot's movement.
                        if (hits > 0) {
                            hits--;
                            if (hits > 0) {
                                activeCount = 1;
                                nextSlot = 0;
                                groundCount = 0;
                                removeCount = 0;
                                break;
                            }
                            continue;
                        }
                    }
                }
                // The player is tested in states 0-3, 10 and 11 against types 1-48. The test uses
                // collision shape 0 with the current pose, and the sprite's frame from this tick
                // at its position before it moves.
                if ((GameCanvas.state == 0 || GameCanvas.state == 1 || GameCanvas.state == 2 || GameCanvas.state == 3 || GameCanvas.state == 10 || GameCanvas.state == 11) && type >= 1 && type < 49) {
                    this.shapeA = 0;
                    this.shapeOffset = this.pose;
                    this.baseX = playerX;
                    this.baseY = playerY;
                    this.shapeB = type;
                    this.shapeBOffset = j;
                    this.spriteX = px;
                    this.spriteY = py;
                    if (collides()) {
                        // Types 1-5 are items, each added to collectedTotals. The last one sets
                        // GameCanvas.scrollX to 95 and plays sound 2.
                        if (type < 6) {
                            game.playSound(8);
                            collectedTotals[type - 1]++;
                            collected++;
                            spareCount--;
                            if (spareCount == 0) {
                                GameCanvas.scrollX = 95;
                                game.playSound(2);
                            }
                            removeSprite(i);
                            continue;
                        } else if (type < 9) {
                            game.playSound(8);
                            GameCanvas.message1 = GameCanvas.strings[0];
                            GameCanvas.message2 = GameCanvas.strings[1];
                            GameCanvas.resetTick = GameCanvas.tickCount;
                            type = type - 6;
                            // A weapon pickup raises that weapon one level, up to 3, and updates
                            // its damage, and its fire delay too if that weapon is selected. At
                            // level 3 the pickup is used up with no effect apart from the message.
                            if (slotStates[type] < 3) {
                                // flags takes the old level, which is also the index of the new
                                // level in damageTable. Example: going from level 1 to 2 reads
                                // damageTable[type][1], just as loadLevel reads index slotStates-1.
                                flags = slotStates[type]++;
                                shotDamage[type] = damageTable[type][flags];
                                if (type == this.selectedIndex) {
                                    this.selectedLevel = flags;
                                    this.fireDelay = fireDelayTable[type][selectedLevel];
                                }
                            }
                            removeSprite(i);
                            continue;
                        } else if (type == 9 && flags > 0) {
                            game.playSound(8);
                            if (shields < 3) {
                                shields++;
                            } else {
                                GameCanvas.score += 500;
                            }
                            removeSprite(i);
                            continue;
                        } else if (type >= 13 && GameCanvas.state != 1 && GameCanvas.state != 11) {
                            // Types 13 and up hurt, except during the cover of states 1 and 11.
                            // Type 35 instead traps the player in state 2 with all inputs
                            // released.
                            if (type == 35) {
                                if (GameCanvas.state != 2) {
                                    GameCanvas.state = 2;
                                    GameCanvas.leftHeld = false;
                                    GameCanvas.upHeld = false;
                                    GameCanvas.rightHeld = false;
                                    GameCanvas.downHeld = false;
                                    GameCanvas.stateStartTick = GameCanvas.tickCount;
                                }
                            } else if (type == 15) {
                                // Type 15 takes one random collected item, only once since its
                                // flags record it. The item goes back into spareCount and the
                                // message for its kind is shown.
                                if (flags == 0) {
                                    int kind = 0;
                                    int count = 0;
                                    do {
                                        if (collectedTotals[kind] > 0) {
                                            candidates[count++] = (byte) kind;
                                        }
                                    } while (++kind < 5);
                                    if (count > 0) {
                                        int pick = candidates[GameCanvas.randomInt(count)];
                                        collectedTotals[pick]--;
                                        collected--;
                                        spareCount++;
                                        GameCanvas.message1 = GameCanvas.strings[2 + pick];
                                        GameCanvas.message2 = GameCanvas.strings[7];
                                        GameCanvas.resetTick = GameCanvas.tickCount;
                                    }
                                    flags++;
                                }
                            } else if (type == 29) {
                                // Type 29 holds the player at its position in state 3. On first
                                // contact it drops a type 30 line down to its y.
                                GameCanvas.state = 3;
                                playerX = px - 2;
                                playerY = py;
                                this.pendingIndex = i;
                                if (flags == 0) {
                                    int slot = spawnSprite(30, px + 4, -18);
                                    spriteFlags[slot] = (byte) py;
                                    flags++;
                                }
                            } else if (!GameCanvas.newGame) {
                                // Each hit takes one shield. At 0 a life is lost, the selected
                                // weapon drops back to level 1 and state 4 or 12 begins; otherwise
                                // state 1 or 11 gives 40 ticks of cover.
                                shields--;
                                // A hit while held also removes the type 29 holder.
                                if (GameCanvas.state == 3) {
                                    removeSprite(this.pendingIndex);
                                }
                                if (shields == 0) {
                                    lives--;
                                    int nextState = 4;
                                    if (GameCanvas.state == 10) {nextState = 12;}
                                    GameCanvas.state = nextState;
                                    slotStates[selectedIndex] = 1;
                                    this.selectedLevel = 0;
                                    shotDamage[selectedIndex] = damageTable[selectedIndex][0];
                                    this.fireDelay = fireDelayTable[selectedIndex][0];
                                    game.vibrate(50, 100L);
                                } else {
                                    int nextState = 1;
                                    if (GameCanvas.state == 10) {nextState = 11;}
                                    GameCanvas.state = nextState;
                                    GameCanvas.stateStartTick = GameCanvas.tickCount;
                                    game.vibrate(60, 200L);
                                }
                                game.playSound(5);
                            }
                            // Ground hazards 35-44 vanish on contact.
                            if (type >= 35 && type < 45) {
                                removeSprite(i);
                                continue;
                            }
                        }
                    }
                }
                // Sprites with dx 0 drift left one pixel per tick in states 0-2.
                if (dx == 0 && (GameCanvas.state == 0 || GameCanvas.state == 1 || GameCanvas.state == 2)) {
                    px--;
                } else {
                    px += dx;
                }
                // Sprites are removed past the left edge by their own width, except types 33 and
                // 34, which move to x -47 and -57 and come back. Shots are removed at x 96 or at
                // the ground, and hazards 35-44 at the ground.
                if (px <= -w && type != 33 && type != 34 || type >= 49 && type < 52 && (px >= 96 || py >= limit) || type >= 35 && type < 45 && py >= limit) {
                    removeSprite(i);
                } else {
                    // In bobbing, dy counts the steps left in one direction: 1 pixel per tick up
                    // to 10 for aiMode 2, and 2 per tick up to 20 for aiMode 3. From dy 2 in
                    // aiMode 2, the sprite moves down at dy 2, 1 and 0, and then dy becomes -10.
                    if (aiMode == 2 || aiMode == 3) {
                        boolean test = aiMode == 2;
                        activity = 20;
                        if (test) {activity = 10;}
                        int step = 2;
                        if (test) {step = 1;}
                        if (dy < 0) {
                            py -= step;
                            dy += step;
                            if (dy >= 0) {dy = activity;}
                        } else {
                            py += step;
                            dy -= step;
                            if (dy < 0) {dy = -activity;}
                        }
                    } else {
                        py += dy;
                        // A type 13 leaves a type 55 effect at the line on the tick it crosses the
                        // ground line either way.
                        if (liftFlag && (aboveHorizon && py < limit || !aboveHorizon && py >= limit)) {
                            spawnSprite(55, px - 1, limit - 15);
                        }
                        if (aiMode == 1) {dy++;}
                    }
                    // Bit 7 was masked off for the logic above and is put back, so the next tick
                    // still sees the lift.
                    if (liftFlag) {flags |= 0x80;}
                    // Values are written back truncated to shorts and bytes. Sprites removed
                    // earlier in this pass skip the write-back through continue.
                    spriteXs[i] = (short) px;
                    spriteYs[i] = (short) py;
                    spriteDx[i] = (byte) dx;
                    spriteDy[i] = (byte) dy;
                    spriteFlags[i] = (byte) flags;
                    spriteFrames[i] = (byte) j;
                }
            }
        } while (++i < max);
        if (!noScroll) {
            // At most one threshold is passed per tick: with score 55000 and none reached yet,
            // lives rise on this tick and on the next.
            if (GameCanvas.extraCounter < 3 && GameCanvas.score >= scoreThresholds[GameCanvas.extraCounter]) {
                GameCanvas.extraCounter++;
                lives++;
                GameCanvas.message1 = GameCanvas.strings[21];
                GameCanvas.resetTick = GameCanvas.tickCount;
            }
            if (shakeTimer > 0) {
                // Every fourth tick, five explosions appear at random offsets within ampX by ampY
                // of the boss. From the kill at 1 up to 100, that makes 24 bursts.
                int projType = 52 + GameCanvas.level % 3;
                short bossX = spriteXs[bossSlot];
                short bossY = spriteYs[bossSlot];
                if ((shakeTimer & 3) == 0) {
                    i = 4;
                    do {
                        spawnSprite(projType, bossX + GameCanvas.randomInt(ampX), bossY + GameCanvas.randomInt(ampY));
                    } while (--i >= 0);
                }
                shakeTimer++;
                // At 100, levels below 4 go to state 53. At level 4, the boss is removed and
                // bossSlot 15 lets state 9 spawn the next type.
                if (shakeTimer == 100) {
                    // At level 4, the next type in the sequence follows through states 7 and
                    // 9.
                    if (GameCanvas.level < 4) {
                        GameCanvas.state = 53;
                    } else {
                        removeSprite(bossSlot);
                        bossSlot = 15;
                        phaseIndex++;
                        GameCanvas.state = 7;
                        shakeTimer = 0;
                    }
                }
            }
            // Firing needs fireDelay ticks since the last shot; lastSpawnTick is reset even on
            // a tick that weapon 1 skips.
            if ((GameCanvas.state == 0 || GameCanvas.state == 1 || GameCanvas.state == 10 || GameCanvas.state == 11) && (GameCanvas.fireHeld || GameCanvas.toggles[3]) && GameCanvas.tickCount - lastSpawnTick >= fireDelay) {
                i = 1;
                if (this.selectedIndex == 1) {
                    i = blinkCounter < 3 ? 1 : 0;
                    blinkCounter++;
                    if (blinkCounter == 6) {blinkCounter = 0;}
                }
                if (i != 0) {
                    // Weapon 0 fires one type 49 from 28 right of and 10 below the player's
                    // position.
                    if (this.selectedIndex == 0) {
                        spawnSprite(49, playerX + 28, playerY + 10);
                    } else if (selectedIndex == 1) {
                        // Weapon 1 fires a homing type 50 forward. From level 2 it adds one
                        // backward at dx -6, and at level 3 the forward shot splits into dy -2 and
                        // dy +2.
                        activity = spawnSprite(50, playerX + 28, playerY + 10);
                        if (selectedLevel > 0) {
                            i = spawnSprite(50, playerX - 12, playerY + 10);
                            spriteDx[i] = -6;
                            if (this.selectedLevel == 2) {
                                spriteDy[activity] = -2;
                                int extra = spawnSprite(49 + this.selectedIndex, playerX + 28, playerY + 10);
                                spriteDy[extra] = 2;
                            }
                        }
                    } else {
                        // Weapon 2 fires a spread of type 51: two at dy ±2 at level 1. Level 2
                        // fires three, at ±3 plus one with its record dy, and level 3 fires four,
                        // at ±1 and ±4.
                        activity = spawnSprite(51, playerX + 28, playerY + 10);
                        i = spawnSprite(51, playerX + 28, playerY + 10);
                        if (this.selectedLevel == 0) {
                            spriteDy[activity] = -2;
                            spriteDy[i] = 2;
                        } else if (this.selectedLevel == 1) {
                            spriteDy[activity] = -3;
                            spriteDy[i] = 3;
                            spawnSprite(51, playerX + 28, playerY + 10);
                        } else {
                            spriteDy[activity] = -1;
                            spriteDy[i] = 1;
                            activity = spawnSprite(51, playerX + 28, playerY + 10);
                            i = spawnSprite(51, playerX + 28, playerY + 10);
                            spriteDy[activity] = -4;
                            spriteDy[i] = 4;
                        }
                    }
                }
                lastSpawnTick = GameCanvas.tickCount;
            }
        }
        // Removals queued during the sweep are applied here, after every loop over slot indexes
        // has finished.
        compactSprites();
    }

    /**
     * Picks a steering step for the type 50 shot in slot. Among slots 0-14 it finds the target
     * whose centre is horizontally nearest on the side the shot travels, then returns -4, 0 or 4
     * toward that centre's y. bestDy -7 gives -4 and bestDy 3 gives 0; with no target bestDy stays
     * 0 and the shot flies straight.
     */
    public int findNearest(int slot, boolean leftSide) {
        int dx, dy, minDx, type, x0;
        int y0;
        int frame;
        int height;
        int width;
        // The shot's reference point is 6 right and 2 below its position. minDx starts at 256 or
        // -256, so the first candidate on the right side wins.
        int px = spriteXs[slot] + 6;
        int py = spriteYs[slot] + 2;
        minDx = 256;
        if (leftSide) {minDx = -256;}
        int bestDy = 0;
        int i = 0;
        if (activeCount > 0) {
            do {
                type = spriteTypes[i];
                int flags = spriteFlags[i] & 0xFF;
                // Skipped targets are empty slots, types below 10, type 13 with bit 7 set and
                // flags below 7, and type 20 while its flags are 0.
                if (!(type == 58 || type < 10 || type == 9
                        || type == 13 && flags >= 128 && flags < 135
                        || type == 20 && flags <= 0)) {
                    frame = type + 39;
                    width = SpriteBank.widths[frame];
                    height = SpriteBank.heights[frame];
                    x0 = spriteXs[i];
                    y0 = spriteYs[i];
                    dx = x0 + (width >> 1) - px;
                    dy = y0 + (height >> 1) - py;
                    if (leftSide && dx < 0 && dx > minDx || !leftSide && dx >= 0 && dx < minDx) {
                        minDx = dx;
                        bestDy = dy;
                    }
                }
            } while (++i < activeCount);
        }
        i = 0;
        if (bestDy <= -4) {i = -4;}
        else if (bestDy >= 4) {i = 4;}
        return i;
    }

}
