import com.nokia.mid.ui.DirectGraphics;

import java.io.InputStream;

/**
 * Loads sprite packs from the "/m" index and the pack resources into 4444 ARGB pixel arrays. Frame
 * ids index widths and heights, and types maps each frame id to a simple or composite slot.
 */
public class SpriteBank
{
	private static final int TYPES = 89;
	private static final int FRAMES = 97;
	private static final int FORMATS = 8;
	private static final int PACKS = 9;

	public static short widths[] = new short[FRAMES];
	public static short heights[] = new short[FRAMES];
	public static int clipHeight = 0;

	private byte types[] = new byte[FRAMES];
	
	private     byte currentFrame[]   = new byte[FRAMES];
	private     byte formats[]        = new byte[TYPES];
	private     byte spareBytesA[]    = new byte[TYPES]; // unused
	private     byte spareBytesB[]    = new byte[TYPES]; // unused
	private     byte spareBytesC[]    = new byte[TYPES]; // unused
	private     byte partsNum[]       = new byte[FRAMES];

	private     byte flagTable[]      = new byte[64];
	private     byte frameCounts[]    = new byte[PACKS];  // frame count per pack
	private     byte partWidths[][]   = new byte[TYPES][];
	private     byte partHeights[][]  = new byte[TYPES][];
	private     byte partX[][]        = new byte[TYPES][];
	private     byte partY[][]        = new byte[TYPES][];
	private     byte pixelData[][]    = new byte[TYPES][]; // procedural data (indexes in palette)
	private     byte compositeSizes[][]     = new byte[FORMATS][]; // part counts of composite frames
	private     byte frameLists[][]  = new byte[PACKS][]; // frame indices per pack
	private     byte compositeParts[][][][] = new byte[FORMATS][][][];

	private boolean alphaFlags[] = new boolean[TYPES];

	private short drawOffsets[] = new short[TYPES]; // where the current frame starts in pixels
	private short manipulations[] = new short[FORMATS]; // DirectGraphics flips for each param 0-7
	private short pixels[][] = new short[TYPES][]; // RGB sprite drawing data, 4444 with alpha-channel
	private short pixelOffsets[][] = new short[TYPES][]; // drawing offsets
	private short palettes[][] = new short[TYPES][]; // palettes

	public SpriteBank()
	{
		boolean composite[] = new boolean[FRAMES];

		InputStream in;
		try
		{
			in = getClass().getResourceAsStream("/m");
			in.skip(10);

			// skip header block
			// This is the 16-bit little-endian length of the header block that follows.
			in.skip(in.read()+(in.read()<<8));

			// read the manipulations
			for (int i = 0; i < FORMATS; i++)
			{
				manipulations[i] = (short)(in.read()+(in.read()<<8));
			}

			// read the table that combines a part's flags with its sprite's
			in.read(flagTable);

			int compositeStart, endId, frameId, count = 0;
			// Each pack is stored as a start id and an end id, then its frame ids up to and
			// including the end id.
			for (int pack = 0; pack < PACKS; pack++)
			{
				compositeStart = in.read();
				endId = in.read();
				boolean isComposite = false; count = 0;
				do
				{
					frameId = in.read();
					if (isComposite == false)
					{
						isComposite = (frameId == compositeStart);
					}
					// From the first occurrence of compositeStart on, every listed frame is composite.
					// For example, compositeStart 40, endId 45 and list 12 40 41 45 mark 40, 41 and
					// 45.
					composite[frameId] = isComposite;
					++count;
				}
				while (frameId != endId);
				// The count includes the end id itself, so the example above gives 4.
				frameCounts[pack] = (byte)count;
			}

			// close m-file
			in.close(); in = null;
		}
		catch (Exception e)
		{
		}

		int simpleCount = 0;
		int compositeCount = 0;
		// map each frame to a simple sprite index or to a composite index above TYPES
		for (int i=0; i<FRAMES; i++)
		{
			// Composite slots start at TYPES and share the FRAMES-sized currentFrame and the
			// FORMATS-sized arrays. So at most 8 composites fit: 89+7=96.
			types[i] = (byte)(composite[i] ? compositeCount++ + TYPES : simpleCount++);
		}
		in = null;

		System.gc();

		// load the base bank
		load(0);
	}

	/**
	 * Load a sprite bank 
	 *
	 * @param  num  bank number
	 */
	public void load(int num)
	{
		int type, parts;
		int pack = num;
		if (num < 0)
		{
			GameCanvas.extraBank = num;
			// Banks -1 to -4 use packs 5 to 8 and the file named by the digit. For example, -2
			// reads pack 6 from "2".
			pack = -num + 4; // file number
		}

		InputStream in = getClass().getResourceAsStream("/m");
		try
		{
			in.skip(10);
			int add = in.read();
			// 82 is 16 manipulation bytes, 64 flagTable bytes and pack 0's two range bytes, so the
			// stream lands on pack 0's frame list.
			in.skip(82+add+(in.read()<<8));
			// m-file parse
			;for (int i=0; i<pack; i++){in.skip(frameCounts[i]+2);} // skip for pack
			int frames = frameCounts[pack];
			
			byte frameList[] = new byte[frames];
			in.read(frameList);
			in.close();
			in = null;
			System.gc();
			
			// remember the pack's frame list
			frameLists[pack] = frameList;

			// open pack file number
			String packfile = "gp";
			if (num > 0)
			{
				packfile = "gfx";
			}
			else
			if (num != 0)
			{
				packfile = "" + (-num);
			}
			InputStream gfx = getClass().getResourceAsStream(packfile);

			// skip to the requested sprites pack
			if (num > 0)
			{
				int jump = num - 1;
				// Positive banks start with a table of 16-bit offsets. Entry num-1 sits at byte
				// 2*(num-1), and its value is skipped from just after it.
				gfx.skip(jump<<1);
				gfx.skip(gfx.read()+(gfx.read()<<8));
				System.gc();
			}
			add = 0;
			int buff = 0;

			for (int i=0; i<frames; i++)
			{
				// sprites now
				type = types[frameList[i]];
				parts = type;
				
				// A composite record holds a signed width and height, a frame count, then per
				// frame a part count and 5 bytes per part: sprite id, frame, dx, dy and flags.
				if (parts >= TYPES)
				{
					// composite sprite here
					
					widths[frameList[i]] = (short)(byte)gfx.read();
					heights[frameList[i]] = (short)(byte)gfx.read();
					
					int amount = gfx.read();
					parts = type-TYPES;
					partsNum[parts] = (byte)amount;
					compositeSizes[parts] = new byte[amount];
					compositeParts[parts] = new byte[amount][][];
					
					// read pieces info
					int mth = 0;
					// These do-while loops read once before testing, so frame and part counts must
					// be at least 1.
					do
					{
						buff = gfx.read();
						compositeSizes[parts][mth] = (byte)buff;
						compositeParts[parts][mth] = new byte[buff][5];
						
						add = 0;
						do
						{
							gfx.read(compositeParts[parts][mth][add]);
							++add;
						}
						while (add < buff);
						++mth;
					}
					while (mth < amount);
				}
				else
				{
					// simple sprite here
					
					int format = gfx.read();
					// A simple record holds format, palette size, alpha flag, frame count, 16-bit
					// width and height, per-frame byte tables, 16-bit offsets, the palette and the
					// data length.
					formats[type] = (byte)(format);
					
					parts = gfx.read();
					alphaFlags[type] = (gfx.read() == 0x01);
					
					buff  = gfx.read();
					partsNum[type] = (byte)buff;

					short w = (short)(gfx.read()|(gfx.read()<<8));
					widths[frameList[i]] = w;
					short h = (short)(gfx.read()|(gfx.read()<<8));
					heights[frameList[i]] = h;

					// read pieces info
					partWidths[type] = new byte[buff];
					partHeights[type] = new byte[buff];
					partX[type] = new byte[buff];
					partY[type] = new byte[buff];

					pixelOffsets[type] = new short[buff];
					
					gfx.read(partWidths[type]);
					gfx.read(partHeights[type]);
					gfx.read(partX[type]);
					gfx.read(partY[type]);
					add = 0;
					do
					{
						short offset = (short)(gfx.read()|((gfx.read())<<8));
						pixelOffsets[type][add] = offset;
					}
					while (++add < buff);

					palettes[type] = new short[parts];
					add = 0;
					do
					{
						buff = gfx.read()|(gfx.read()<<8);
						palettes[type][add] = (short)buff;
					}
					while (++add < parts);

					// sprite drawing data starts here
					int count = gfx.read()|(gfx.read()<<8);

					// reading sprites itself
					if (format > 20)
					{
						// procedural sprite, frames are unpacked from "palettes" on demand
						pixelData[type] = new byte[count];
						gfx.read(pixelData[type]);
						// setFrame writes 2 or 4 pixels per step and can pass w*h by up to 3
						// entries; the extra 4 absorb that.
						pixels[type] = new short[w*h+4];
					}
					else
					{
						// precalculated sprite, expanding palette indices straight into "pixels"
						int pixelsPerByte = 8;
						// Format is the palette size. Formats 2, 4 and 16 give 8, 4 and 2 pixels
						// per byte, with masks 1, 3 and 15 and shifts 1, 2 and 4; the lowest bits
						// come first.
						if (format == 4)
						{
							pixelsPerByte = 4;
						}
						else
						if (format == 0x10)
						{
							pixelsPerByte = 2;
						}
						pixels[type] = new short[count*pixelsPerByte];
						int byteIndex = 0;
						int pixel;
						int packed;
						int shift = format >> 1;
						if (shift > 2)
						{
							shift = 4;
						}
						int mask = format - 1;
						do
						{
							packed = gfx.read();
							pixel = pixelsPerByte*byteIndex;
							buff = 0;
							do
							{
								pixels[type][pixel] = palettes[type][packed&mask];
								packed = packed >> shift;
								++pixel;
							}
							while (++buff < pixelsPerByte);
						}
						while (++byteIndex < count);
						// palette is no longer needed
						palettes[type] = null;
					}
				}
				// mark that no frame is unpacked yet
				currentFrame[type] = (byte)-1;
			}
			gfx.close();
			gfx = null;
		}
		catch(Exception e)
		{
		}
		System.gc();
	}

	/**
	 * Free resources of specified sprite bank.
	 *
	 * @param  num  bank number
	 */
	public void unload(int num)
	{
		// Bank 0 is the base bank and stays loaded.
		if (num == 0) return;
		int type, comp;
		if (num < 0)
		{
			GameCanvas.extraBank = 0;
			num = -num + 4; // file number
		}
		int frames = frameCounts[num];
		byte frameList[] = frameLists[num];
		for (int i=0; i<frames; i++)
		{
			comp = types[frameList[i]];
			if (comp < TYPES)
			{
				// reset simple sprite's data
				partWidths[comp] = null;
				partHeights[comp] = null;
				partX[comp] = null;
				partY[comp] = null;
				pixelData[comp] = null;
				pixels[comp] = null;
				pixelOffsets[comp] = null;
				palettes[comp] = null;
			}
			else
			{
				// reset composite sprite's data
				type = comp-TYPES;
				compositeSizes[type] = null;
				compositeParts[type] = null;
			}
		}
		System.gc();
	}

	/**
	 * Replaces the highest 4 bits of every non-transparent colour of the sprite with the given value.
	 *
	 * @param  type   sprite index
	 * @param  color  swap colour
	 */

	public void applyTint(int type, int color)
	{
		// This takes a frame id, which must map to a simple sprite because formats only has TYPES
		// entries.
		if (color <= 0) return;
		type = types[type];

		// color swap
		color <<= 12;

		// In 4444 ARGB the top nibble is alpha. Only the low 4 bits of color survive the short
		// cast; for example, 8 gives 0x8000.
		// format <=16 means that current sprite has non-procedural drawing data
		boolean precalculated = (formats[type] <= 0x10);
		// Precalculated sprites hold their colours in pixels, while procedural ones keep them in
		// the palette and unpack on demand.
		short[] colors = precalculated ? pixels[type] : palettes[type];
		int length = colors.length;
		int index = 0;
		short pixel;
		
		// don't change transparent pixels
		do
		{
			pixel = colors[index];
			if ((pixel & 0xf000) != 0)
			{
				colors[index] = (short)(color|(pixel & 0xfff));
			}
		}
		while (++index < length);

		int frame = currentFrame[type];

		// re-unpack the current frame so the new colours show
		if (!precalculated && frame >= 0) // no recache for non-indexed
		{
			setFrame(type, frame, true);
		}
	}

	/**
	 * Unpacks sprite by given params
	 *
	 * @param  type   sprite index
	 * @param  frame  index of type
	 * @param  force  flag to re-unpack the sprite
	 */
	public void setFrame(int type, int frame, boolean force)
	{
		// Here type is a simple slot, not a frame id. Unpacking is skipped when this frame is
		// already in pixels.
		if (force || currentFrame[type] != frame)
		{
			// *** non-procedural sprite: the frame is an offset into the pixel data
			byte format = formats[type];
			short[] palette = palettes[type];			
			if (formats[type] <= 0x10)
			{
				// Precalculated data holds every frame, so drawing just starts at this frame's
				// offset.
				drawOffsets[type] = pixelOffsets[type][frame];
			}
			else // *** procedural sprite
			{
				drawOffsets[type] = 0;
				int pixelCount  = (partWidths[type][frame]&0xFF)*(partHeights[type][frame]&0xFF);
				int packed;

				// get initial offset
				int dataOffset = pixelOffsets[type][frame];

				// two palette indices per byte
				if (format == 36)
				{
					// pixels is null after unload; the frame is then still recorded as current.
					if (pixels[type] != null)
					{
					for (int pixel = 0; pixel < pixelCount; pixel++)
					{
						packed = pixelData[type][dataOffset];
						// The low nibble is the first pixel.
						pixels[type][pixel] = palette[packed & 0xF];

						++pixel;
						// Masking before the shift stops a negative byte from sign-extending into
						// the index.
						pixels[type][pixel] = palette[(0xFF & packed) >> 4];

						++dataOffset;
					}
					}
				}
				else
				{	
				// four palette indices per byte
				if (pixels[type] != null)
				{
					for (int pixel = 0; pixel < pixelCount; pixel++)
					{
						packed = 0xFF&pixelData[type][dataOffset];

						// These are four 2-bit indices, lowest bits first.
						pixels[type][pixel] = palette[packed&0x03];
						packed = packed >> 2;

						++pixel;
						pixels[type][pixel] = palette[packed&0x03];
						packed = packed >> 2;

						++pixel;
						pixels[type][pixel] = palette[packed&0x03];
						packed = packed >> 2;

						++pixel;
						pixels[type][pixel] = palette[packed&0x03];

						++dataOffset;
					}
				}
				}
			}
		}
		// This is recorded even when nothing was unpacked, so later calls for the same frame skip
		// the work.
		currentFrame[type] = (byte)frame;
	}

	/**
	 * Draw a sprite frame with specified offsets & parameters
	 *
	 * @param  type   index of type
	 * @param  frame  frame number
	 * @param  x      starting X
	 * @param  y      starting Y
	 * @param  param  flip X (bit 0), flip Y (bit 1), swap axes (bit 2); also selects the manipulation
	 */
	public void drawFrame(int type, int frame, int x, int y, int param)
	{
		// type is a frame id here, and the whole sprite's box is read as 0..255.
		int comp = types[type];
		int boxWidth = widths[type]&0xFF;		// type's width
		int boxHeight = heights[type]&0xFF;	// type's height
		// param must be 0..7 because it indexes the 8 manipulations. Composites add the part
		// flags times 8 to index the 64-entry flagTable.
		boolean flipX = (param & 0x01) != 0;	// reflection flags
		boolean flipY = (param & 0x02) != 0;
		boolean swapAxes = (param & 0x04) != 0;

		if (comp < TYPES) // simple sprite
		{
			int partWidth = partWidths[comp][frame]&0xFF;
			int partHeight = partHeights[comp][frame]&0xFF;

			short offsetX = partX[comp][frame];
			short offsetY = partY[comp][frame];

			if (flipX)
			{
				// This mirrors the part inside the box; for example, a 32-wide box with a 10-wide
				// part at x 4 gives x 18.
				offsetX = (short)(boxWidth-partWidth-offsetX);
			}
			if (flipY)
			{
				offsetY = (short)(boxHeight-partHeight-offsetY);
			}
			if (swapAxes)
			{
				short swap;
				swap = offsetX;
				offsetX = offsetY;
				offsetY = swap;
			}
			setFrame(comp, frame, false);
			int yLoc = y+offsetY;

			// clipping
			if (clipHeight > 0)
			{
				// Rows below clipHeight are cut; for example, a top of 100, 20 rows and a clip of
				// 110 draw 10 rows.
				int overflow = yLoc+partHeight-clipHeight;
				if (overflow > 0)
				{
					partHeight -= overflow;
				}
				if (partHeight <= 0) return;
			}
			
			// draw the unpacked frame
			GameCanvas.directGraphics.drawPixels(
				pixels[comp],
				true,
				drawOffsets[comp], partWidth,
				x+offsetX, yLoc, 
				partWidth, partHeight,
				manipulations[param], DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
		else // composite sprite
		{
			comp -= TYPES;

			int part = 0;
			byte partCount = compositeSizes[comp][frame];
			short partWidth, partHeight;
			do
			{
				// Each part is drawn through its own frame id, which may itself be composite.
				byte[] data = compositeParts[comp][frame][part];
				
				// part settings
				byte partId = data[0];  // part's sprite index

				byte partFrame = data[1];   // part's frame
				
				// part offsets
				int first = data[2];
				int second = data[3];
				
				// part size
				partWidth = widths[partId];  // .width
				partHeight = heights[partId]; // .height
				
				// part's own swap flag
				// The part's own swap exchanges its size before mirroring, so the mirrored offset
				// uses the turned box.
				if ((data[4] & 0x04) != 0)
				{
					short temp = partWidth;
					partWidth = partHeight;
					partHeight = temp;
				}
				
				// rotation 
				if (flipX)
				{
					first = boxWidth-partWidth-first;
				}

				if (flipY)
				{
					second = boxHeight-partHeight-second;
				}
				
				if (swapAxes)
				{
					int temp = second;
					second = first;
					first = temp;
				}
				
				// combine the part's flags with the whole sprite's flags and draw it
				drawFrame(partId, partFrame, x+first, y+second, flagTable[param+(data[4] << 3)]);
			}
			while (++part < partCount);
		}
	}

	/**
	 * Draw sprites horizontally/vertically by the given offset & flags
	 *
	 * @param  type   index of type
	 * @param  x      starting X
	 * @param  y      starting Y
	 * @param  len    length
	 * @param  width  step between pieces
	 * @param  vertical  direction, vertical if set to true
	 * @param  param  flip and swap flags, also selects the manipulation
	 */
	public void drawRepeated(int type, int x, int y, int len, int width, boolean vertical, int param)
	{
		// Pieces are drawn every width pixels until len is covered; for example, len 50 and width
		// 16 draw 4. width must be positive or the loop never ends.
		int sum  = len;
		// the first piece uses frame 0, the rest frame 1
		int frame = 0;
		while (sum > 0)
		{
			drawFrame(type, frame, x, y - TileScene.viewY, param);
			if (vertical)
			{
				y += width;
			}
			else
			{
				x += width;
			}
			sum -= width;
			frame = 1;
		}
	}
}
