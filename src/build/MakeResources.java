import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource files into the folder given as the only argument, the build's class
 * output: the pack "m" (GameScene's tables, the level spawn scripts, the sprite index, strings and
 * sounds), the sprite banks "gp", "gfx" and "1"-"4", the scenery "tbg" and the images. Maven runs
 * it before the classes are packaged and tested. Every layout here is the one its reader in
 * src/main/java reads. The art is placeholder: plain boxes and plain colours.
 */
public class MakeResources {

    // ---- sprites ----

    /**
     * Frame id, width, height and frame count of every sprite. Ids 39-96 are the types 0-57 (frame
     * 39 + type); the ids below 39 are HUD pieces and the parts of the composite sprites.
     */
    private static final int[][] SPRITES = {
        {4, 4, 5, 2},       // strip under a jumping type 13
        {5, 8, 6, 1},       // marker over a stunned player
        {6, 4, 6, 10},      // digits 0-9 of the score, item counts and weapon levels
        {7, 4, 6, 10},      // digits 0-9 of the lives
        {8, 9, 8, 1},       // lives icon
        {9, 12, 31, 1},     // items panel
        {10, 22, 14, 1},    // weapons panel
        {11, 5, 5, 1}, {12, 5, 5, 1}, {13, 5, 5, 1},    // weapon icons
        {14, 5, 5, 1}, {15, 5, 5, 1}, {16, 5, 5, 1}, {17, 5, 5, 1}, {18, 5, 5, 1}, // item icons
        {19, 31, 3, 1},     // guardian's energy bar
        {24, 8, 7, 2},      // column of type 46
        {25, 14, 12, 3},    // part of type 17
        {26, 12, 12, 5},    // part of type 20
        {27, 8, 15, 1},     // part of type 46
        {28, 24, 20, 3},    // part of type 57
        {29, 55, 40, 3},    // part of guardian 31
        {30, 29, 49, 3},    // part of guardian 32
        {31, 47, 39, 3},    // part of guardian 33
        {32, 57, 40, 4},    // part of guardian 34
        {37, 14, 10, 1},    // warning before guardian 34 crosses
        {38, 12, 12, 1},    // seal shown during the challenge
        {39, 28, 16, 14},   // 0 the player, poses 0-13
        {40, 6, 6, 1}, {41, 6, 6, 1}, {42, 6, 6, 1}, {43, 6, 6, 1}, {44, 6, 6, 1}, // 1-5 items
        {45, 8, 8, 1}, {46, 8, 8, 1}, {47, 8, 8, 1},    // 6-8 weapon pick-ups
        {48, 6, 6, 1},      // 9 shield, hidden until shot
        {49, 12, 10, 3}, {50, 12, 10, 3}, {51, 12, 10, 3}, // 10-12 weapon carriers
        {52, 14, 12, 3},    // 13 jumper
        {53, 12, 10, 2},    // 14 shooter
        {54, 12, 12, 1},    // 15 thief
        {55, 16, 10, 3},    // 16 bomber
        {56, 14, 12, 3},    // 17 mortar
        {57, 12, 10, 2},    // 18 fast shooter
        {58, 14, 12, 2},    // 19 thrower
        {59, 12, 12, 5},    // 20 riser
        {60, 6, 8, 1},      // 21 spark of type 57
        {61, 14, 12, 3}, {62, 14, 12, 3}, // 22-23 cannons
        {63, 16, 10, 2},    // 24 dropper
        {64, 14, 10, 2},    // 25 gunner
        {65, 12, 12, 1},    // 26 floater
        {66, 14, 10, 2},    // 27 raider
        {67, 16, 14, 6},    // 28 heavy
        {68, 14, 12, 1},    // 29 trap
        {69, 10, 9, 1},     // 30 claw of the trap
        {70, 55, 40, 3},    // 31-34 the guardians
        {71, 29, 49, 3},
        {72, 47, 39, 3},
        {73, 57, 40, 4},
        {74, 5, 5, 1}, {75, 6, 4, 1}, {76, 5, 5, 1}, {77, 5, 5, 1}, {78, 5, 5, 1}, // 35-39 shots
        {79, 5, 5, 1}, {80, 5, 5, 1}, {81, 5, 5, 1}, {82, 6, 4, 1}, {83, 6, 4, 1}, // 40-44 shots
        {84, 10, 12, 2},    // 45 pillar of guardian 31
        {85, 8, 15, 1},     // 46 piston
        {86, 6, 6, 1},      // 47 rock of guardian 32
        {87, 8, 4, 1},      // 48 bolt
        {88, 8, 3, 1}, {89, 6, 4, 1}, {90, 6, 3, 1}, // 49-51 the player's shots
        {91, 10, 10, 2}, {92, 10, 10, 2}, {93, 10, 10, 2}, // 52-54 bursts
        {94, 8, 15, 3},     // 55 splash
        {95, 12, 10, 2},    // 56 flash
        {96, 24, 20, 3},    // 57 mound
    };

    /**
     * The eight composite sprites and the simple part each is drawn from. SpriteBank gives the 89
     * simple sprites and these 8 composites the 97 slots it has, so exactly eight are composite.
     */
    private static final int[][] COMPOSITES = {
        {56, 25}, {59, 26}, {85, 27}, {96, 28}, {70, 29}, {71, 30}, {72, 31}, {73, 32},
    };

    /**
     * The frame ids of each pack: 0 the base bank ("gp"), 1-4 each level's own ("gfx"), 5-8 the
     * guardians ("1"-"4"). A pack's composite comes last.
     */
    private static final int[][] PACKS = {
        {4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 24, 37, 38, 39,
            40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 53,
            74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95},
        {25, 52, 55, 65, 56},
        {26, 54, 57, 58, 68, 69, 59},
        {27, 61, 62, 63, 85},
        {28, 60, 64, 66, 67, 96},
        {29, 70},
        {30, 71},
        {31, 72},
        {32, 73},
    };

    // base colours (444) that the sprites take in turn
    private static final int[] COLOURS = {
        0xf00, 0x0f0, 0x00f, 0xff0, 0xf0f, 0x0ff, 0xf80, 0x80f, 0x8f0, 0xf8a, 0xddd, 0x08f,
    };

    // ---- GameScene's tables ----

    /**
     * dx and dy of each type 0-57; types 13-30 add the reward and the energy, types 31-34 the
     * reward.
     */
    private static final int[][] TYPES = {
        {0, 0},                                         // 0 the player
        {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},         // 1-5 items
        {0, 0}, {0, 0}, {0, 0},                         // 6-8 weapon pick-ups
        {0, 0},                                         // 9 shield
        {-2, 0}, {-2, 0}, {-2, 0},                      // 10-12 weapon carriers
        {-1, 0, 100, 2},                                // 13 jumper
        {-2, 0, 150, 1},                                // 14 shooter
        {-1, 5, 200, 3},                                // 15 thief
        {-2, 10, 150, 2},                               // 16 bomber
        {0, 0, 200, 3},                                 // 17 mortar
        {-3, 0, 150, 1},                                // 18 fast shooter
        {0, 0, 200, 3},                                 // 19 thrower
        {-1, 0, 250, 3},                                // 20 riser
        {0, -3, 50, 1},                                 // 21 spark
        {0, 0, 200, 3},                                 // 22 cannon
        {0, 0, 250, 4},                                 // 23 cannon
        {-2, 10, 200, 2},                               // 24 dropper
        {-2, 0, 200, 3},                                // 25 gunner
        {-2, 5, 150, 2},                                // 26 floater
        {-3, 0, 250, 3},                                // 27 raider
        {-1, 10, 300, 4},                               // 28 heavy
        {0, 0, 300, 4},                                 // 29 trap
        {0, 3, 100, 5},                                 // 30 claw
        {0, 0, 2000}, {0, -2, 3000}, {-2, 0, 4000}, {-4, 2, 5000}, // 31-34 guardians
        {0, 2}, {-3, 0}, {-3, -2}, {-3, -6}, {-3, 0},   // 35-39 shots
        {-1, 3}, {-2, -2}, {-3, 0}, {-4, 0}, {-3, 0},   // 40-44 shots
        {0, -4},                                        // 45 pillar
        {0, 2},                                         // 46 piston
        {-4, -5}, {-4, 0},                              // 47-48 rock, bolt
        {8, 0}, {8, 0}, {8, 0},                         // 49-51 the player's shots
        {0, 0}, {0, 0}, {0, 0}, {0, 0},                 // 52-55 bursts, splash
        {-2, 0},                                        // 56 flash
        {0, 0},                                         // 57 mound
    };

    // item drop chance in percent, per level
    private static final int[] DROP_CHANCE = {30, 30, 35, 35};

    // items to collect per level, per item kind
    private static final int[][] ITEMS = {
        {1, 1, 1, 0, 0},
        {1, 1, 0, 1, 1},
        {0, 1, 1, 1, 1},
        {1, 1, 1, 1, 1},
    };

    // damage of a shot of each weapon at its levels 1-3
    private static final int[][] DAMAGE = {{4, 6, 8}, {3, 4, 5}, {2, 3, 3}};

    // ticks between shots of each weapon at its levels 1-3
    private static final int[][] FIRE_TICKS = {{4, 3, 3}, {4, 4, 3}, {6, 5, 5}};

    // the frame guardian 31 shows for each flags value 0-35: stand, walk, attack
    private static final int[] FRAMES_31 = {
        0, 1, 2, 1, 2, 1, 2, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
        0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1,
    };

    // guardian 32 for flags 0-35: still or rising, throwing rocks, firing
    private static final int[] FRAMES_32 = {
        0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2,
        2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
    };

    // guardian 33 for flags 0-43: still, moving and charging, firing
    private static final int[] FRAMES_33 = {
        0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
    };

    // guardian 34 for flags 0-7; the game adds 0-2 to a frame above 0 as it flies
    private static final int[] FRAMES_34 = {1, 1, 0, 0, 1, 1, 1, 1};

    // HUD positions: the three weapon icons, then the five item icons
    private static final int[] HUD = {1, 1, 8, 1, 15, 1, 1, 35, 1, 41, 1, 47, 1, 53, 1, 59};

    // ---- level spawn scripts ----

    /*
     * One row a group: the ticks until the next group (4-252, a multiple of 4), then the type and
     * row (y in 8 pixels) of each sprite. The scroll ends after about 1430 ticks; the last gap runs
     * past it, so the script is never read beyond its end. Row 10 puts a type 13 under the ground.
     */
    private static final int[][] LEVEL_1 = {
        {40, 14, 3}, {40, 13, 2}, {40, 26, 4, 14, 6}, {40, 17, 2}, {40, 10, 0},
        {40, 16, 2, 13, 2}, {40, 26, 3}, {40, 9, 4, 14, 2}, {40, 13, 10}, {40, 17, 2, 26, 5},
        {40, 11, 0}, {40, 16, 3}, {40, 13, 2, 14, 4}, {40, 26, 2, 26, 5}, {40, 17, 2},
        {40, 9, 3, 16, 2}, {40, 13, 10, 14, 5}, {40, 12, 3}, {40, 26, 4}, {40, 17, 2, 14, 2},
        {40, 13, 2, 16, 3}, {40, 26, 2, 26, 6}, {40, 10, 0, 14, 4}, {40, 13, 10}, {40, 17, 2, 16, 2},
        {40, 9, 5, 26, 3}, {40, 14, 2, 14, 6}, {40, 13, 2, 16, 4}, {40, 11, 0, 26, 5},
        {40, 17, 2, 14, 3}, {40, 13, 2, 26, 4}, {40, 16, 2, 14, 5}, {40, 26, 3, 13, 2},
        {40, 14, 2, 16, 5}, {40, 26, 4, 17, 2}, {252, 14, 3},
    };

    private static final int[][] LEVEL_2 = {
        {40, 18, 3}, {40, 19, 2}, {40, 15, 4, 14, 6}, {40, 20, 2}, {40, 11, 0},
        {40, 29, 4}, {40, 18, 2, 18, 5}, {40, 9, 3, 19, 2}, {40, 20, 2, 14, 4}, {40, 15, 3},
        {40, 12, 4}, {40, 18, 3, 20, 2}, {40, 29, 5}, {40, 19, 2, 14, 2}, {40, 15, 5},
        {40, 10, 0, 18, 4}, {40, 20, 2}, {40, 9, 4, 19, 2}, {40, 18, 2, 18, 6}, {40, 29, 3},
        {40, 14, 5, 20, 2}, {40, 15, 2}, {40, 19, 2, 18, 4}, {40, 11, 0}, {40, 20, 2, 14, 3},
        {40, 18, 5}, {40, 29, 4, 19, 2}, {40, 15, 3, 14, 6}, {40, 20, 2, 18, 2},
        {40, 9, 5, 19, 2}, {40, 18, 3, 14, 5}, {40, 20, 2, 15, 4}, {40, 19, 2, 18, 2},
        {40, 14, 4, 20, 2}, {40, 18, 5, 19, 2}, {252, 18, 3},
    };

    private static final int[][] LEVEL_3 = {
        {40, 24, 2}, {40, 22, 2}, {40, 46, 2, 14, 5}, {40, 23, 2}, {40, 12, 3},
        {40, 24, 3, 22, 2}, {40, 9, 4, 14, 2}, {40, 46, 2}, {40, 23, 2, 24, 2}, {40, 10, 0},
        {40, 22, 2, 14, 5}, {40, 24, 3}, {40, 46, 2, 23, 2}, {40, 14, 3, 14, 6}, {40, 22, 2},
        {40, 9, 3, 24, 2}, {40, 23, 2}, {40, 11, 0, 46, 2}, {40, 24, 3, 14, 5}, {40, 22, 2},
        {40, 23, 2, 24, 2}, {40, 46, 2, 14, 3}, {40, 12, 5}, {40, 22, 2, 24, 3}, {40, 23, 2},
        {40, 9, 5, 14, 2}, {40, 46, 2, 24, 2}, {40, 22, 2, 14, 6}, {40, 23, 2, 24, 3},
        {40, 14, 4, 22, 2}, {40, 24, 2, 46, 2}, {40, 23, 2, 14, 5}, {40, 22, 2, 24, 3},
        {40, 14, 2, 23, 2}, {40, 24, 4, 22, 2}, {252, 14, 3},
    };

    private static final int[][] LEVEL_4 = {
        {40, 27, 3}, {40, 57, 2}, {40, 25, 4, 14, 6}, {40, 28, 2}, {40, 10, 0},
        {40, 27, 2, 25, 5}, {40, 57, 2}, {40, 9, 4, 28, 3}, {40, 25, 2, 14, 4}, {40, 27, 5},
        {40, 11, 0}, {40, 28, 2, 57, 2}, {40, 25, 3, 27, 6}, {40, 14, 2, 14, 5}, {40, 28, 4},
        {40, 9, 3, 57, 2}, {40, 27, 2, 25, 5}, {40, 12, 3}, {40, 28, 2, 14, 6}, {40, 25, 4},
        {40, 57, 2, 27, 3}, {40, 28, 5, 14, 2}, {40, 10, 0, 25, 3}, {40, 27, 2, 27, 6},
        {40, 57, 2, 28, 4}, {40, 9, 5, 25, 2}, {40, 14, 3, 27, 5}, {40, 28, 2, 25, 6},
        {40, 57, 2, 14, 4}, {40, 27, 3, 28, 5}, {40, 25, 2, 14, 6}, {40, 28, 3, 27, 2},
        {40, 57, 2, 25, 4}, {40, 14, 2, 28, 5}, {40, 27, 4, 25, 2}, {252, 14, 3},
    };

    // ---- scenery ----

    /*
     * The terrain of each level in runs of {columns, height}: 192 columns of 8 pixels, heights in
     * 8-pixel steps. The ground line of a column is at y 80 - height.
     */
    private static final int[][] TERRAIN = {
        {24, 8, 16, 16, 24, 8, 16, 24, 24, 16, 16, 8, 24, 16, 16, 24, 16, 8, 16, 16},
        {16, 16, 16, 24, 16, 8, 24, 32, 16, 24, 16, 16, 24, 8, 16, 24, 24, 16, 24, 24},
        {24, 8, 8, 24, 16, 32, 16, 16, 24, 8, 16, 24, 24, 32, 16, 16, 24, 8, 24, 16},
        {16, 24, 24, 16, 16, 32, 24, 8, 16, 24, 16, 32, 16, 16, 16, 8, 24, 24, 24, 16},
    };

    /*
     * Colours (444) of each level's scenery: three sky bands from the top, the distant hills, the
     * ground's top cells and the ground.
     */
    private static final int[][] SCENERY = {
        {0x48c, 0x6ad, 0x9ce, 0x486, 0x3a3, 0x863},
        {0x315, 0x537, 0x859, 0x424, 0x6a4, 0x642},
        {0x830, 0xb52, 0xe94, 0x632, 0xa82, 0x531},
        {0x103, 0x214, 0x326, 0x213, 0x55a, 0x323},
    };

    // ---- strings ----

    private static final String[] STRINGS = {
        "Weapon", "powered up!",                                              // 0-1
        "Ruby", "Scroll", "Amulet", "Wand", "Crown", "was stolen!",           // 2-7
        "GAME OVER",                                                          // 8
        "All magic items found! Fly on to the guardian!",                     // 9
        "MERLIN", "MORGAN", "SAGE", "WITCH", "IMP",                           // 10-14
        "New record!", "High scores", "Back", "Select", " on", " off",        // 15-20
        "Extra life!",                                                        // 21
        "MAGIC SEAL!", "Repeat the", "seal digits", "Ready?", "Type them", "now!", // 22-27
        "SEAL BROKEN!", "The guardian", "is weakened", "Bonus 1000", "points", // 28-32
        "SEAL HOLDS", "The guardian", "keeps its power",                      // 33-35
        "Save", "Del",                                                        // 36-37
        "New difficulty", "unlocked!",                                        // 38-39
        "Results", "Score", "Kills", "", "Bonus", "Items", "Seal", "Lives", "Shields", "", "Total",
        "Next",                                                               // 51
        // 52-59: screens 0-7 as kind/count/font/title/item/.../
        "0/8/0/Blazing Magic/New game/Continue/High scores/Options/Help/About/Exit/",
        "1/5/1/Options/Sound/Lights/Vibration/Autofire/",
        "4/2/1/Help/Fly with the arrows or 1-9.|Fire with 5.|Change weapon with 0.|"
            + "Pause with the right soft key.^Shoot the creatures of the realm and collect the "
            + "magic items they drop. Shot carriers drop weapons, hidden shields show when shot. "
            + "With every item found, break the magic seal by typing its digits in time, then "
            + "defeat the guardian. /",
        "4/2/1/About/Blazing Magic^A scrolling shooter for phones with a 96x65 screen.^"
            + "Four realms, four guardians and one seal to break.^Thanks for playing! /",
        "1/8/0/Pause/New game/Continue/High scores/Options/Help/About/Exit/",
        "1/4/0/Difficulty/Easy/Normal/Hard/",
        "4/2/1/Intro/Long ago the four realms lived in peace under the Blazing Star.^"
            + "Then the star went dark. Four guardians of stone rose from the ground and "
            + "sealed its fire away with old magic.^The wizards fled and the skies filled "
            + "with their creatures.^Only one young mage still knows the words of flight. "
            + "Armed with a wand and three spells, she sets out to find the lost items of "
            + "power, to break each seal and to face the guardians one by one.^"
            + "The first realm waits beyond the green hills.^Good luck! /",
        "4/2/1/Ending/The last guardian falls and the fourth seal breaks.^The Blazing Star "
            + "burns again over the four realms, and the creatures of the dark fade with the "
            + "night.^The wizards return home.^Well done, mage! /",
    };

    // ---- sounds ----

    /*
     * Sounds 0-9 as GameCanvas numbers them: the tempo (0-31, 20 is 250 beats a minute), then
     * pairs of a note (1 C to 12 B, 0 a rest) and a length (0 whole to 5 a 32nd).
     */
    private static final int[][] SOUNDS = {
        {20, 8, 3, 5, 3, 1, 2},             // 0 the challenge's time ran out
        {12, 8, 2, 6, 2, 5, 2, 1, 1},       // 1 game over
        {20, 1, 4, 5, 4, 8, 4, 1, 3},       // 2 every item collected
        {20, 10, 4, 5, 4},                  // 3 a kill, a code accepted
        {20, 1, 4, 3, 4, 5, 4, 8, 3},       // 4 a level starts
        {20, 3, 4, 1, 4},                   // 5 a hit taken, a code dropped
        {16, 5, 3, 4, 3, 3, 3, 1, 2},       // 6 the challenge lost
        {20, 5, 4, 8, 4, 12, 4, 8, 4, 12, 3}, // 7 the challenge won
        {20, 8, 4, 12, 4},                  // 8 a pick-up
        {16, 1, 3, 5, 3, 8, 3, 5, 3, 1, 2}, // 9 the intro
    };

    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        out.mkdirs();
        write(new File(out, "m"), indexed(tables(), script(LEVEL_1), script(LEVEL_2),
            script(LEVEL_3), script(LEVEL_4), spriteIndex(), texts()));
        write(new File(out, "gfx"), indexed(bank(1), bank(2), bank(3), bank(4)));
        write(new File(out, "gp"), bank(0));
        for (int num = 1; num <= 4; num++) {
            write(new File(out, String.valueOf(num)), bank(num + 4));
        }
        write(new File(out, "tbg"), indexed(level(0), level(1), level(2), level(3)));
        // the title is drawn at 0,20 over the logo's last frame at 1,15, so the logo's box keeps
        // to the rows the title covers
        image(new File(out, "logo.png"), 94, 35, 5, 25, 0xc03010);
        image(new File(out, "title.png"), 96, 25, 0, 25, 0xe0a020);
        image(new File(out, "e.png"), 96, 65, 0, 65, 0x203060);
    }

    // ---- /m ----

    /**
     * The parts behind a table of 16-bit little-endian offsets, as "m", "gfx" and "tbg" begin:
     * entry k sits at byte 2k and its value is skipped from byte 2k+2.
     */
    private static byte[] indexed(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int start = 2 * parts.length;
        for (int k = 0; k < parts.length; k++) {
            le16(out, start - (2 * k + 2));
            start += parts[k].length;
        }
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    private static byte[] tables() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int type = 0; type < 58; type++) {
            int[] t = TYPES[type];
            out.write(t[0]);
            out.write(t[1]);
            if (type >= 13 && type < 35) {
                le16(out, t[2]);
                if (type < 31) {
                    out.write(t[3]);
                }
            }
        }
        out.write(bytes(DROP_CHANCE));
        for (int[] row : ITEMS) {
            out.write(bytes(row));
        }
        for (int[] row : DAMAGE) {
            out.write(bytes(row));
        }
        for (int[] row : FIRE_TICKS) {
            out.write(bytes(row));
        }
        // collision shapes of types 0-51: one entry per frame number, all pointing at one list
        // holding the sprite's box (edges inclusive)
        for (int type = 0; type < 52; type++) {
            int[] s = sprite(39 + type);
            int frames = s[3];
            out.write(type);
            out.write(frames + 5);
            out.write(new byte[3]);
            for (int f = 0; f < frames; f++) {
                out.write(frames);
            }
            out.write(bytes(new int[] {1, 0, 0, s[1] - 1, s[2] - 1}));
        }
        out.write(bytes(FRAMES_31));
        out.write(bytes(FRAMES_32));
        out.write(bytes(FRAMES_33));
        out.write(bytes(FRAMES_34));
        out.write(bytes(HUD));
        return out.toByteArray();
    }

    private static byte[] script(int[][] groups) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // the first group comes after 4 * byte - 96 ticks: here at once
        out.write(96 / 4);
        int tick = 0;
        for (int[] group : groups) {
            int count = (group.length - 1) / 2;
            out.write(count);
            for (int i = 1; i < group.length; i++) {
                out.write(group[i]);
            }
            if (group[0] % 4 != 0 || group[0] < 4 || group[0] > 252) {
                throw new IllegalArgumentException("gap " + group[0]);
            }
            out.write(group[0] / 4);
            tick += group[0];
        }
        if (tick - groups[groups.length - 1][0] >= 1430 || tick <= 1440) {
            throw new IllegalArgumentException("the script must end past the scroll: " + tick);
        }
        byte[] data = out.toByteArray();
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        le16(entry, data.length);
        entry.write(data, 0, data.length);
        return entry.toByteArray();
    }

    private static byte[] spriteIndex() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // drawPixels manipulation per flags value: bit 0 flips x, bit 1 flips y. Bit 2 (swap axes)
        // is set by no caller and no part here, and 4-7 repeat 0-3.
        for (int flags = 0; flags < 8; flags++) {
            le16(out, ((flags & 1) != 0 ? 0x2000 : 0) | ((flags & 2) != 0 ? 0x4000 : 0));
        }
        // the flags a composite's part is drawn with: the sprite's flags combined with the part's
        for (int part = 0; part < 8; part++) {
            for (int flags = 0; flags < 8; flags++) {
                out.write(flags ^ part);
            }
        }
        for (int[] pack : PACKS) {
            int last = pack[pack.length - 1];
            // the start id marks the first composite; 0 is in no pack, so pack 0 has none
            out.write(composite(last) != 0 ? last : 0);
            out.write(last);
            out.write(bytes(pack));
        }
        return out.toByteArray();
    }

    private static byte[] texts() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(STRINGS.length);
        for (String s : STRINGS) {
            out.writeUTF(s);
        }
        byte[][] tones = new byte[SOUNDS.length][];
        for (int i = 0; i < SOUNDS.length; i++) {
            tones[i] = tone(SOUNDS[i]);
        }
        out.write(tones.length);
        // sound i is read as the gap between offsets i and i+1 plus 2 bytes
        int offset = 0;
        le16(out, offset);
        for (byte[] tone : tones) {
            offset += tone.length - 2;
            le16(out, offset);
        }
        for (byte[] tone : tones) {
            out.write(tone);
        }
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * A Smart Messaging ringing tone, the Sound.FORMAT_TONE data: the command count, the
     * programming and sound commands, a basic song with no title, one pattern of the tempo and the
     * notes, and the command end.
     */
    private static byte[] tone(int[] sound) {
        Bits bits = new Bits();
        bits.put(8, 2);
        bits.put(7, 0x25);
        bits.put(1, 0);
        bits.put(7, 0x1d);
        bits.put(3, 1);
        bits.put(4, 0);
        bits.put(8, 1);
        bits.put(3, 0);
        bits.put(2, 0);
        bits.put(4, 0);
        bits.put(8, 1 + (sound.length - 1) / 2);
        bits.put(3, 4);
        bits.put(5, sound[0]);
        for (int i = 1; i < sound.length; i += 2) {
            bits.put(3, 1);
            bits.put(4, sound[i]);
            bits.put(3, sound[i + 1]);
            bits.put(2, 0);
        }
        bits.align();
        bits.put(8, 0);
        return bits.out.toByteArray();
    }

    private static class Bits {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int current, count;

        void put(int n, int value) {
            for (int i = n - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
        }

        void align() {
            while (count != 0) {
                put(1, 0);
            }
        }
    }

    // ---- sprite banks ----

    private static byte[] bank(int pack) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int id : PACKS[pack]) {
            int[] s = sprite(id);
            int part = composite(id);
            if (part != 0) {
                // width, height, frame count; per frame one part: sprite, frame, dx, dy, flags
                out.write(s[1]);
                out.write(s[2]);
                out.write(s[3]);
                for (int f = 0; f < s[3]; f++) {
                    out.write(1);
                    out.write(bytes(new int[] {part, f, 0, 0, 0}));
                }
            } else {
                simple(out, s);
            }
        }
        return out.toByteArray();
    }

    /**
     * A simple sprite of 16 colours, 4 bits a pixel, lowest bits first: each frame a box filled
     * with palette entry 1 + frame, entry 0 transparent.
     */
    private static void simple(ByteArrayOutputStream out, int[] s) {
        int w = s[1], h = s[2], frames = s[3];
        out.write(16);
        out.write(16);
        out.write(1);
        out.write(frames);
        le16(out, w);
        le16(out, h);
        for (int f = 0; f < frames; f++) {
            out.write(w);
        }
        for (int f = 0; f < frames; f++) {
            out.write(h);
        }
        out.write(new byte[frames], 0, frames);
        out.write(new byte[frames], 0, frames);
        for (int f = 0; f < frames; f++) {
            le16(out, f * w * h);
        }
        int base = COLOURS[s[0] % COLOURS.length];
        le16(out, 0);
        for (int i = 1; i < 16; i++) {
            // each frame a shade of the sprite's colour
            int shade = 15 - ((i - 1) % 8) * 2;
            int r = ((base >> 8) & 15) * shade / 15, g = ((base >> 4) & 15) * shade / 15;
            le16(out, 0xf000 | r << 8 | g << 4 | (base & 15) * shade / 15);
        }
        int pixels = frames * w * h;
        le16(out, (pixels + 1) / 2);
        for (int p = 0; p < pixels; p += 2) {
            out.write((1 + p / (w * h)) | (1 + Math.min(p + 1, pixels - 1) / (w * h)) << 4);
        }
    }

    private static int[] sprite(int id) {
        for (int[] s : SPRITES) {
            if (s[0] == id) {
                return s;
            }
        }
        throw new IllegalArgumentException("no sprite " + id);
    }

    private static int composite(int id) {
        for (int[] c : COMPOSITES) {
            if (c[0] == id) {
                return c[1];
            }
        }
        return 0;
    }

    // ---- /tbg ----

    private static byte[] level(int level) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] colours = SCENERY[level];
        // the 192 terrain heights
        int[] heights = new int[192];
        int column = 0;
        for (int run = 0; run < TERRAIN[level].length; run += 2) {
            for (int i = 0; i < TERRAIN[level][run]; i++) {
                heights[column++] = TERRAIN[level][run + 1];
            }
        }
        if (column != 192) {
            throw new IllegalArgumentException("terrain of level " + (level + 1) + ": " + column);
        }
        out.write(bytes(heights), 0, 192);

        // background strip, 12 x 9 tiles: three sky bands, then hills in every other column.
        // Each tile is plain, all pixels palette entry 0, and tile n takes palette n.
        out.write(0);
        be16(out, 12);
        be16(out, 9);
        out.write(0);
        be16(out, 4);
        out.write(0);
        be16(out, 4);
        out.write(0);
        for (int tile = 0; tile < 4; tile++) {
            for (int i = 0; i < 4; i++) {
                be16(out, colours[tile]);
            }
        }
        out.write(new byte[] {0, 1, 2, 3}, 0, 4);
        out.write(new byte[4 * 16], 0, 4 * 16);
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 12; col++) {
                int tile = row < 3 ? 0 : row < 6 ? 1 : 2;
                if (row >= 7 && (col / 2) % 2 == 0) {
                    tile = 3;
                }
                out.write(tile);
            }
        }

        // foreground layer 0: tile 0 transparent, tile 1 the ground's top cell, tile 2 ground
        int[] kinds = new int[192 * 10];
        for (int col = 0; col < 192; col++) {
            int top = 10 - heights[col] / 8;
            for (int row = top; row < 10; row++) {
                kinds[row * 192 + col] = row == top ? 1 : 2;
            }
        }
        layer(out, kinds, new int[][] {{4095, 4095, 4095, 4095},
            {colours[4], colours[4], colours[4], colours[4]},
            {colours[5], colours[5], colours[5], colours[5]}});
        // layer 1 lies over it and is all transparent
        layer(out, new int[192 * 10], new int[][] {{4095, 4095, 4095, 4095}});
        return out.toByteArray();
    }

    /**
     * One foreground layer of 192 x 10 cells: its block count fields, palettes, the tiles' palette
     * indexes and pixels (tile n plain in palette n), the blocks of 2 x 2 cells (2 bytes a cell:
     * transform and the tile id's bit 8, then its low byte), and the 96 x 5 block map.
     */
    private static void layer(ByteArrayOutputStream out, int[] kinds, int[][] palettes) {
        List<Integer> blocks = new ArrayList<Integer>();
        byte[] map = new byte[96 * 5];
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 96; col++) {
                int at = row * 2 * 192 + col * 2;
                int key = kinds[at] | kinds[at + 1] << 2 | kinds[at + 192] << 4 | kinds[at + 193] << 6;
                if (!blocks.contains(key)) {
                    blocks.add(key);
                }
                map[row * 96 + col] = (byte) blocks.indexOf(key);
            }
        }
        out.write(0);
        be16(out, 4);
        be16(out, blocks.size());
        out.write(0);
        be16(out, palettes.length);
        out.write(0);
        be16(out, palettes.length);
        out.write(0);
        for (int[] palette : palettes) {
            for (int colour : palette) {
                be16(out, colour);
            }
        }
        for (int tile = 0; tile < palettes.length; tile++) {
            out.write(tile);
        }
        out.write(new byte[palettes.length * 16], 0, palettes.length * 16);
        for (int key : blocks) {
            for (int cell = 0; cell < 4; cell++) {
                out.write(0);
                out.write((key >> (cell * 2)) & 3);
            }
        }
        out.write(map, 0, map.length);
    }

    // ---- images ----

    /** A w x h PNG, transparent but for a plain box over rows top to top + rows - 1. */
    private static void image(File file, int w, int h, int top, int rows, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, top, w, rows);
        g.dispose();
        ImageIO.write(image, "png", file);
    }

    // ---- helpers ----

    private static byte[] bytes(int[] values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static void le16(java.io.OutputStream out, int value) {
        try {
            out.write(value & 0xff);
            out.write((value >> 8) & 0xff);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void be16(ByteArrayOutputStream out, int value) {
        out.write((value >> 8) & 0xff);
        out.write(value & 0xff);
    }

    private static void write(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }
}
