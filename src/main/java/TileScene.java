/*
 * Builds and scrolls a two-part level backdrop. loadLevel reads one level record from the "/tbg"
 * resource: a 12-bit background image goes into frameBuffer, and two tile layers (cell maps,
 * palettes and 2-bit tile pixels) go into the per-layer arrays. startAt paints the first 14 map
 * columns into screenPixels, a 120×80 ring of fifteen 8-pixel column slots. Each update call then
 * builds part of the next column, moves the ring's draw start one pixel, and moves the background
 * one pixel every second call. render draws the repeated, alternately mirrored background and then
 * the ring in two pieces; loadLevel must run before startAt, and startAt before update and render.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class TileScene {
    /**
     * Scratch 8×8 grids of 2-bit colour indexes for drawTile; being static, they are shared by
     * every instance.
     */
    private static int[][] blockBuffer = new int[8][8];
    private static int[][] rotatedBlock = new int[8][8];
   
    /**
     * Index in screenPixels of the top-left pixel that drawTile paints.
     */
    private int pixelOffset;
    private int rowCursor;
    private int bandRow;
    public int frameCounter;
    public int scrollOffset;
    private int pendingCount;
    private int spawnedRows;
    private int phaseCounter;
    private int wrapX;
    private int ringX;
    private int ringStart;
    private int wrapWidth;
    private int ringWidth;
    private int columnOffset;
    private int columnPhase;
    public byte tileColumn;
    public byte tileRow;
    /**
     * Per layer, palettes of 4 colours, chosen for a tile id through tileIndexes.
     */
    private short[][][] tilePalettes = new short[2][][];
    /**
     * Per layer, 16 bytes of 2-bit pixels per tile id.
     */
    private byte[][] tilePixelData = new byte[2][];
    private byte[][] tileIndexes = new byte[2][];
    /**
     * Per layer, 2-byte cell entries in rows of 192 cells (384 bytes); loadLevel fills 10 rows.
     * The first byte holds the rotation in bits 5–7 and bit 8 of the tile id in bit 0, and the
     * second byte holds the id's low 8 bits.
     */
    public static byte[][] tileImageBytes = new byte[2][4246];
    public static byte[][] rawTileBytes = new byte[2][];
    private int spareCounter;
    private int bandIndex;
    /**
     * Tile rows of the new column drawn on each of the 8 update calls in one column period.
     */
    private byte[] bandSpeeds = new byte[8];
    static Image backgroundImage = null;
    /**
     * 120×80 ARGB 4444 pixels: 15 slots of 8×8 tiles across and 10 tile rows, used as a horizontal
     * ring.
     */
    public static short[] screenPixels = null;
    private int pixelWidth;
    private int pixelHeight;
    private int backgroundX;
    /**
     * Whether the first background copy is flipped; the copies after it alternate.
     */
    private boolean backgroundMirrored;
    private boolean stepToggle;
    public short[] frameBuffer;
    private static int[] rotationOrder = {0, 5, 1, 4};
    private boolean endReached;
    public static int viewY;

    public void loadLevel(int levelIndex) {
        endReached = false;
        if (screenPixels == null) {
           screenPixels = new short[9600];
        }
        frameCounter = 0;
        scrollOffset = 0;
        InputStream is = null;
        try {
           is = getClass().getResourceAsStream("/tbg");
           // levelIndex counts from 1, and each level has a 2-byte little-endian entry in a
           // leading table. Level 3 skips 4 bytes, reads the third entry, then skips that many
           // bytes from just past it.
           is.skip(levelIndex - 1 << 1);
           is.skip(is.read() + (is.read() << 8));
           is.read(GameCanvas.packBuffer);
           frameBuffer = null;
           System.gc();
           is.read();
           // Header fields are big-endian 16-bit values, each after a skipped byte.
           int tileMapWidth = is.read() << 8 | is.read();
           int tileMapHeight = is.read() << 8 | is.read();
           is.read();
           int transitionPaletteCount = is.read() << 8 | is.read();
           is.read();
           int mainTileCount = is.read() << 8 | is.read();
           is.read();
           short[][] transitionPalettes = new short[transitionPaletteCount][4];
           int i = 0;
           do {
              int j = 0;
              do {
                 int color = is.read() << 8 | is.read();
                 // average the 4-bit channels into a grey
                 if (GameCanvas.state == 41 && color != 4095) {
                    // 0xF00 gives (15+0+0)>>2 = 3, so 0x333. 4095 is left as it is.
                    int gray = (color >> 8 & 15) + (color >> 4 & 15) + (color & 15) >> 2;
                    color = gray << 8 | gray << 4 | gray;
                 }
                 transitionPalettes[i][j] = (short)color;
              } while (++j < 4);
           } while (++i < transitionPaletteCount);
           byte[] tilePaletteIndices = new byte[mainTileCount];
           is.read(tilePaletteIndices);
           // 16 bytes per tile: 8 rows of 2 bytes, with 4 pixels of 2 bits per byte.
           byte[] tileSheetData = new byte[mainTileCount << 4];
           is.read(tileSheetData);
           pixelWidth = tileMapWidth * 8;
           pixelHeight = tileMapHeight * 8;
           frameBuffer = new short[pixelWidth * pixelHeight];
           byte[] tileMap = new byte[tileMapWidth * tileMapHeight];
           is.read(tileMap);
           int mapRow = 0;
           int offset = 0;
           // rowStep moves from the end of one tile row to the start of the next. With pixelWidth
           // 64 it is 56.
           int rowStep = pixelWidth - 8;
           do {
              int mapCol = 0;
              do {
                 int tileId = tileMap[offset];
                 int tilePixelBase = tileId << 4;
                 int paletteIndex = tilePaletteIndices[tileId];
                 int color0 = transitionPalettes[paletteIndex][0];
                 int color1 = transitionPalettes[paletteIndex][1];
                 int color2 = transitionPalettes[paletteIndex][2];
                 int color3 = transitionPalettes[paletteIndex][3];
                 // Top-left pixel of the tile. Map column 2, row 1 with pixelWidth 64 gives
                 // 1×64×8+16 = 528.
                 int pixelRow = mapRow * pixelWidth * 8 + mapCol * 8;
                 int row = 0;
                 do {
                    int rowByte = 0;
                    do {
                       byte packedPixels = tileSheetData[tilePixelBase];
                       // group counts down from 3, so the highest two bits become the leftmost
                       // pixel. Byte 0x1B (00 01 10 11) gives indexes 0, 1, 2, 3.
                       int group = 3;
                       do {
                          int color;
                          switch (packedPixels >> (group << 1) & 3) {
                          case 0:
                             color = color0;
                             break;
                          case 1:
                             color = color1;
                             break;
                          case 2:
                             color = color2;
                             break;
                          default:
                             color = color3;
                             break;
                          }
                          // State 49 keeps only the top nibble, moved to the bottom, and state 36
                          // shifts every nibble up one place. 0x123 becomes 0x001 or 0x1230.
                          if (GameCanvas.state == 49) {
                             color >>= 8;
                          }
                          if (GameCanvas.state == 36) {
                             color <<= 4;
                          }
                          frameBuffer[pixelRow++] = (short)color;
                       } while (--group >= 0);
                       tilePixelBase++;
                    } while (++rowByte < 2);
                    pixelRow += rowStep;
                 } while (++row < 8);
                 offset++;
              } while (++mapCol < tileMapWidth);
           } while (++mapRow < tileMapHeight);
           // The palettes are dropped and the collector is run before the layer buffers are
           // allocated, which lowers peak memory.
           transitionPalettes = null;
           System.gc();
           i = 0;
           do {
              is.read();
              int cellsPerBlock = (is.read() << 8) + is.read();
              int blockCount = (is.read() << 8) + is.read();
              // Raw block table; each block entry is read as 8 bytes below.
              rawTileBytes[i] = new byte[cellsPerBlock * blockCount * 2];
              is.read();
              int paletteCount = (is.read() << 8) + is.read();
              is.read();
              int tileIndexCount = (is.read() << 8) + is.read();
              tilePixelData[i] = new byte[tileIndexCount << 4];
              tileIndexes[i] = new byte[tileIndexCount];
              is.read();
              tilePalettes[i] = new short[paletteCount][4];
              for (int palette = 0; palette < paletteCount; ++palette) {
                 for (int entry = 0; entry < 4; ++entry) {
                    int color = (is.read() << 8) + is.read();
                    // 4095 is kept because drawTile treats it as the transparent key.
                    if (GameCanvas.state == 41 && color != 4095) {
                       int gray = (color >> 8 & 15) + (color >> 4 & 15) + (color & 15) >> 2;
                       color = gray << 8 | gray << 4 | gray;
                    }
                    tilePalettes[i][palette][entry] = (short)color;
                 }
              }
              System.gc();
              is.read(tileIndexes[i], 0, tileIndexCount);
              is.read(tilePixelData[i], 0, tileIndexCount << 4);
              is.read(rawTileBytes[i]);
              // Fills a 5×96 grid of blocks, each covering 2×2 cells; cellRow and cellColumn step
              // by 2 over 10 rows and 192 columns.
              int cellRow = 0;
              do {
                 int cellColumn = 0;
                 do {
                    int blockId = is.read();
                    // Byte index of the block's top-left cell.
                    int packedTileIdx = cellColumn + cellRow * 192 << 1;
                    int unpackIdx1;
                    // high bit set: copy the entry with its byte pairs swapped and flagged
                    if (blockId > 127) {
                       // XOR 160 flips bits 7 and 5, so the rotation field changes by XOR 5. 0
                       // becomes 5, which drawTile mirrors left-right, and 1 (vertical flip)
                       // becomes 4 (half turn), so the whole 2×2 block shows mirrored.
                       blockId -= 128;
                       // Block entries are 8 bytes: top-left, top-right, bottom-left, bottom-right
                       // cell.
                       unpackIdx1 = blockId << 3;
                       tileImageBytes[i][packedTileIdx] = (byte)(rawTileBytes[i][unpackIdx1 + 2] ^ 160);
                       tileImageBytes[i][++packedTileIdx] = rawTileBytes[i][unpackIdx1 + 3];
                       tileImageBytes[i][++packedTileIdx] = (byte)(rawTileBytes[i][unpackIdx1] ^ 160);
                       tileImageBytes[i][++packedTileIdx] = rawTileBytes[i][unpackIdx1 + 1];
                       // After three increments the index is base+3, and adding 381 lands on
                       // base+384: the same column one cell row down.
                       packedTileIdx += 381;
                       tileImageBytes[i][packedTileIdx] = (byte)(rawTileBytes[i][unpackIdx1 + 6] ^ 160);
                       tileImageBytes[i][++packedTileIdx] = rawTileBytes[i][unpackIdx1 + 7];
                       tileImageBytes[i][++packedTileIdx] = (byte)(rawTileBytes[i][unpackIdx1 + 4] ^ 160);
                       tileImageBytes[i][++packedTileIdx] = rawTileBytes[i][unpackIdx1 + 5];
                    } else {
                       unpackIdx1 = blockId << 3;
                       tileImageBytes[i][packedTileIdx] = rawTileBytes[i][unpackIdx1];
                       tileImageBytes[i][++packedTileIdx] = rawTileBytes[i][++unpackIdx1];
                       tileImageBytes[i][++packedTileIdx] = rawTileBytes[i][++unpackIdx1];
                       tileImageBytes[i][++packedTileIdx] = rawTileBytes[i][++unpackIdx1];
                       packedTileIdx += 381;
                       tileImageBytes[i][packedTileIdx] = rawTileBytes[i][++unpackIdx1];
                       tileImageBytes[i][++packedTileIdx] = rawTileBytes[i][++unpackIdx1];
                       tileImageBytes[i][++packedTileIdx] = rawTileBytes[i][++unpackIdx1];
                       tileImageBytes[i][++packedTileIdx] = rawTileBytes[i][++unpackIdx1];
                    }
                 } while ((cellColumn += 2) < 192);
              } while ((cellRow += 2) < 10);
           } while (++i < 2);
           // Any exception is swallowed and leaves whatever was loaded so far; autoSave is set
           // either way.
           is.close();
           tileSheetData = null;
           System.gc();
        } catch (Exception e) {
        }
        GameCanvas.autoSave = true;
     }

    /**
     * Resets scrolling to map column level and fills ring slots 0..13 with map columns
     * level..level+13, leaving slot 14 for update to build next. frameCounter restarts at
     * level×8+1, so the end check in update counts from that column.
     */
    public void startAt(int level) {
        ringX = -8;
        wrapX = -8;
        bandIndex = 0;
        phaseCounter = 0;
        pendingCount = 0;
        spawnedRows = 0;
        scrollOffset = level;
        tileRow = 0;
        pixelOffset = 0;
        backgroundX = 0;
        backgroundMirrored = false;
        stepToggle = true;
        do {
           tileColumn = 0;
           do {
              pixelOffset = (tileRow * 8) * 120 + tileColumn * 8;
              drawTile();
           } while (++tileColumn < 14);
        } while (++tileRow < 10);
        columnOffset = 14;
        columnPhase = 0;
        // The whole ring is drawn from ringStart 0, with no wrapped piece yet.
        wrapX = 112;
        wrapWidth = 0;
        ringWidth = 120;
        ringStart = 0;
        frameCounter = scrollOffset << 3;
        ++frameCounter;
     }

     /**
      * Spreads 2 extra rows (bandIndex) over a base of 1 (bandRow), 4 slots apart. Slot 0 gets
      * one, appliedBoosts becomes 4, slot 4 gets the other, and appliedBoosts becomes 8 and ends
      * the loop. The result is {2,1,1,1,2,1,1,1}, summing to the 10 tile rows.
      */
     public TileScene() {
        bandRow = 1;
        bandIndex = 2;
        for (int speed = 0; speed < 8; speed++) {
           bandSpeeds[speed] = (byte)bandRow;
        }
        int appliedBoosts = 0;
        do {
           if (bandIndex > 0) {
              bandSpeeds[appliedBoosts]++;
              bandIndex--;
           }
           appliedBoosts += 4;
           if (appliedBoosts > 7 && bandIndex > 0) {
              appliedBoosts -= 7;
           }
        } while (appliedBoosts < 8);
     }

    /**
     * Paints one 8×8 cell at pixelOffset from map row tileRow and column tileColumn+scrollOffset,
     * layer 0 first and layer 1 on top. Each layer's pixels are unpacked into blockBuffer,
     * rearranged by the entry's rotation and mapped through the tile's palette.
     */
    private void drawTile() {
        int rawOffset = (tileRow * 192 + (tileColumn + scrollOffset)) << 1;
        int layer = 0;
        do {
           // Bytes 0x21, 0x05 give id 256+5 = 261 and rotation 1.
           int tileId = (tileImageBytes[layer][rawOffset + 1] & 255) + ((tileImageBytes[layer][rawOffset] & 1) << 8);
           int rotation = (tileImageBytes[layer][rawOffset] & 224) >> 5;
           short[] palette = tilePalettes[layer][tileIndexes[layer][tileId]];
           int dataOffset = tileId << 4;
           int pixelRowOffset = pixelOffset;
           for (int r = 0; r < 8; r++) {
              int b = tilePixelData[layer][dataOffset++] & 255;
              blockBuffer[r][0] = b >> 6;
              blockBuffer[r][1] = (b & 63) >> 4;
              blockBuffer[r][2] = (b & 15) >> 2;
              blockBuffer[r][3] = b & 3;
              b = tilePixelData[layer][dataOffset++] & 255;
              blockBuffer[r][4] = b >> 6;
              blockBuffer[r][5] = (b & 63) >> 4;
              blockBuffer[r][6] = (b & 15) >> 2;
              blockBuffer[r][7] = b & 3;
           }
           int[][] transformedBlock;
           // 1 flips vertically, 5 horizontally and 4 both; 2 turns a quarter clockwise and 6 a
           // quarter counter-clockwise; 7 and 3 reflect across the main and anti diagonals.
           switch (rotation) {
              case 0:
              default:
                 transformedBlock = blockBuffer;
                 break;
              case 1:
                 transformedBlock = rotatedBlock;
                 for (int r = 0; r < 8; r++) {
                    for (int c = 0; c < 8; c++) {
                       transformedBlock[7 - r][c] = blockBuffer[r][c];
                    }
                 }
                 break;
              case 2:
                 transformedBlock = rotatedBlock;
                 for (int r = 0; r < 8; r++) {
                    for (int c = 0; c < 8; c++) {
                       transformedBlock[c][7 - r] = blockBuffer[r][c];
                    }
                 }
                 break;
              case 3:
                 transformedBlock = rotatedBlock;
                 for (int r = 0; r < 8; r++) {
                    for (int c = 0; c < 8; c++) {
                       transformedBlock[7 - c][7 - r] = blockBuffer[r][c];
                    }
                 }
                 break;
              case 4:
                 transformedBlock = rotatedBlock;
                 for (int r = 0; r < 8; r++) {
                    for (int c = 0; c < 8; c++) {
                       transformedBlock[7 - r][7 - c] = blockBuffer[r][c];
                    }
                 }
                 break;
              case 5:
                 transformedBlock = rotatedBlock;
                 for (int r = 0; r < 8; r++) {
                    for (int c = 0; c < 8; c++) {
                       transformedBlock[r][7 - c] = blockBuffer[r][c];
                    }
                 }
                 break;
              case 6:
                 transformedBlock = rotatedBlock;
                 for (int r = 0; r < 8; r++) {
                    for (int c = 0; c < 8; c++) {
                       transformedBlock[7 - c][r] = blockBuffer[r][c];
                    }
                 }
                 break;
              case 7:
                 transformedBlock = rotatedBlock;
                 for (int r = 0; r < 8; r++) {
                    for (int c = 0; c < 8; c++) {
                       transformedBlock[c][r] = blockBuffer[r][c];
                    }
                 }
                 break;
           }
           for (int r = 0; r < 8; r++) {
              for (int c = 0; c < 8; c++) {
                 short color = palette[transformedBlock[r][c]];
                 // Layer 0 writes 0 (alpha 0) for the 4095 key, and layer 1 leaves the pixel below
                 // untouched. Other colours get alpha 0xF so they are opaque.
                 if (color != 4095) {
                    screenPixels[pixelRowOffset + c] = (short)(color | 0xf000);
                 } else if (layer == 0) {
                    screenPixels[pixelRowOffset + c] = 0;
                 }
              }
              // Stride 120 is the ring's width.
              pixelRowOffset += 120;
           }
        } while (++layer < 2);
    }

    /**
     * Advances one frame of background scroll, column building, ring position and level-end check.
     */
    public void update() {
        if (stepToggle) {
                backgroundX--;
          // Once a full copy width has scrolled off, the reset and flip keep the picture
          // unchanged, because the second copy had the opposite flip and now sits at x 0.
          if (backgroundX == -pixelWidth) {
             backgroundX = 0;
             backgroundMirrored = !backgroundMirrored;
          }
          stepToggle = false;
        } else {
           stepToggle = true;
        }
        // Builds map column scrollOffset+14 into ring slot columnOffset, a few rows per call. Over
        // phaseCounter 0..7, bandSpeeds draws 2,1,1,1,2,1,1,1 rows, so all 10 rows are done by the
        // period's end; a negative phaseCounter holds building off.
        if (scrollOffset < 179 && phaseCounter > -1 && spawnedRows < 10) {
           if (!endReached) {
              tileColumn = 14;
           }
           rowCursor = spawnedRows - 1;
           bandRow = spawnedRows;
           tileRow = (byte)spawnedRows;
           // columnOffset picks the ring slot (0..14) in screenPixels for the column being built.
           // It advances together with ringStart's 120-pixel wrap.
           pixelOffset = (bandRow * 8) * 120 + columnOffset * 8;
           for (int b = 0; b < bandSpeeds[bandIndex]; b++) {
              if (spawnedRows < 10 && rowCursor < 10) {
                 if (bandRow > 12) {
                    bandRow -= 13;
                    pixelOffset -= 8*120*13;
                 }
                 drawTile();
                 spawnedRows++;
                 rowCursor++;
                 tileRow++;
                 bandRow++;
                 pixelOffset += 8*120;
              }
           }
           bandIndex++;
        }
        ++frameCounter;
        ++phaseCounter;
        // phaseCounter can only reach 0 here from a negative value; the column's row counters then
        // restart.
        if (phaseCounter == 0) {
           bandIndex = 0;
           pendingCount = 0;
           spawnedRows = 0;
        }
        // After 8 calls the map advances one column, matching the ring's 8-pixel advance.
        // columnOffset wraps after 14, so 15 slots × 8 = 120 pixels.
        if (phaseCounter > 7) {
           bandIndex = 0;
           ++scrollOffset;
           // In state 38, reaching column 177 restarts at map column 0 and sets endReached. update
           // then stops resetting tileColumn to 14, and the end check below is off.
           if (GameCanvas.state == 38 && scrollOffset == 177) {
              tileColumn = 0;
              scrollOffset = 0;
              endReached = true;
           }
           pendingCount = 0;
           spawnedRows = 0;
           phaseCounter = 0;
           columnOffset++;
           if (columnOffset > 14) {
              columnOffset = 0;
           }
           columnPhase++;
           if (columnPhase > 14) {
              columnPhase = 0;
           }
        }
        // ringStart moves one pixel per call, wrapWidth equals it, ringWidth is 120 minus it, and
        // wrapX is 112 minus it. ringStart 30 gives ringWidth 90 and a 30-pixel wrapped piece at x
        // 82.
        --wrapX;
        ++wrapWidth;
        --ringWidth;
        ++ringStart;
        // After 120 calls (15 columns) the ring has turned once and returns to its startAt state.
        if (ringStart >= 120) {
           wrapX = 112;
           wrapWidth = 0;
           ringWidth = 120;
           ringStart = 0;
        }
        // 1432 = 179×8, matching the scrollOffset limit of 179 at 8 calls per column.
        if (!endReached && frameCounter >= 1432) {
            GameCanvas.state = 7;
        }
     }
     /**
      * Draws at screen row y the background copies, then, except in states 48 and 50, the ring in
      * two pieces shifted up by viewY.
      */
     public void render(int y) {
        int copyX = backgroundX;
        boolean mirrored = backgroundMirrored;
        // The do-while always draws at least one copy, and copies continue from backgroundX until
        // x reaches 96.
        do {
           int manipulation = 0;
           // Alternating copies are mirrored so repeated tiles join without a visible edge.
           if (mirrored) manipulation = DirectGraphics.FLIP_HORIZONTAL;
           GameCanvas.directGraphics.drawPixels(frameBuffer, false, 0, pixelWidth, copyX, y,
                 pixelWidth, pixelHeight, manipulation, 444);
           mirrored = !mirrored;
           copyX += pixelWidth;
        } while (copyX < 96);
        if (GameCanvas.state != 48 && GameCanvas.state != 50) {
           // Both pieces are 80 rows, the ring's full height, and are drawn with transparency so
           // alpha-0 key pixels show the background.
           if (wrapWidth > 0) {
              GameCanvas.directGraphics.drawPixels(screenPixels, true, 0, 120, wrapX,
                    y - viewY, wrapWidth, 80, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
           }
           if (ringWidth > 0) {
              // The 120-pixel-wide screenPixels is a ring. Columns ringStart..119 are drawn from x =
              // -8 and end at 112 - ringStart, where columns 0..ringStart-1 start, so the seam
              // stays hidden as ringStart advances one pixel per frame.
              GameCanvas.directGraphics.drawPixels(screenPixels, true, ringStart, 120, ringX,
                    y - viewY, ringWidth, 80, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
           }
           return;
        }
     }
  }
