/*
 * Loads a palette, sprite regions and a packed command table from numbered resources, then draws
 * and measures animation frames by walking that table. Each layer index picks a span of frame
 * cells, and each cell gives an op count, a duration and offsets into the opcode and argument
 * streams. drawLayer, the span-size methods and the marker methods all step through those streams
 * the same way, using opcodeLength and argCount. Images are shared through reference counts keyed
 * by resource id. A fixed pool of Sequencer objects plays layers, and drawSprite renders each
 * one's current frame. The load methods must succeed before any drawing or measuring call, and an
 * image must be acquired for its sprites to appear.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class LevelRenderer
{
	/**
	 * Fixed pool of 48 players; spawnSlot, updateSlots and drawSprite hard-code that count, so all
	 * must change together.
	 */
	private Sequencer[] slots;
	/**
	 * Three bytes per colour entry (red, green, blue), read whole from resource 16.
	 */
	private byte[]		palette;
	private short[]		spans;   // [index]__[start][count]
	private short[]		cells;   //  [frame]_[count][value][offsetCmd][offsetData]
	/**
	 * Opcode stream; most ops take one byte, but 0x0A carries a palette index in its second byte
	 * and 0x09 carries anchor flags in its third.
	 */
	private byte[]		opcodes;
	private short[]		args;
	private short[][]	regions; // [index]_[asset][x][y][w][h]
	private Image[]		images;
	/**
	 * Number of outstanding acquireImage calls for each image slot; the Image is held only while
	 * this is above zero.
	 */
	private short[]		refCounts;

	public LevelRenderer()
	{
		// The pool holds 48 sequencers and 19 image slots. The image slots line up with
		// DataTables.imageResourceIds, which acquireImage and releaseImage search.
		Sequencer[] pool	= new Sequencer[48];
		Image[] images		= new Image[19];
		short[] counts			= new short[19];
		
		for(int i = 0; i < 48; i++)
		{
			pool[i] = new Sequencer(this);
		}
		
		for(int i = 0; i < 19; i++)
		{
			images[i] = null;
			counts[i] = 0;
		}
		
		slots = pool;
		this.images = images;
		refCounts = counts;
	}

	public boolean loadPalette(ResourceLoader loader)
	{
		DataInputStream stream = new DataInputStream(loader.openStream(16));
		
		// The buffer is sized from the resource's recorded size; entry n occupies bytes 3n to
		// 3n+2.
		palette = new byte[ResourceLoader.getResourceSize(16)];

		try
		{ stream.readFully(palette); stream.close(); }
		catch(Throwable e){}

		return true;
	}

	public void applyColor(Graphics graphics, int index)
	{
		// Entry 4 reads bytes 12, 13 and 14; masking with 0xFF turns the signed bytes into 0–255
		// channel values.
		index *= 3;
		byte[] palette = this.palette;
			
		graphics.setColor(palette[index  ]&0xFF,
						  palette[index+1]&0xFF,
						  palette[index+2]&0xFF);
	}

	public boolean loadRegions(ResourceLoader loader)
	{
		try
		{
			// 90 records of one unsigned byte (image slot) and four shorts (source x, y, width,
			// height), 9 bytes each; any read failure leaves regions null and returns false.
			short[][] table = new short[90][5];
			DataInputStream dis  = new DataInputStream(loader.openStream(14));

			for(int i = 0; i < 90; ++i)
			{
				short[] region = table[i];

				region[0] = (short)dis.readUnsignedByte();
				region[1] = dis.readShort();
				region[2] = dis.readShort();
				region[3] = dis.readShort();
				region[4] = dis.readShort();
			}
			dis.close();

			regions = table;
			return true;
		}
		catch(Exception e)
		{
			regions = null;
			return false;
		}
	}

	public boolean loadLayout(ResourceLoader loader)
	{
		try
		{
			// Four streams are read back to back with fixed lengths: 123 spans of 2 shorts, 145
			// cells of 4 shorts, 704 opcode bytes and 1512 argument shorts. The fields are
			// replaced only after every read succeeds, so a failed load keeps the earlier tables.
			short[] spans	 = new short[246];
			short[] cells	 = new short[580];
			byte[] opcodes  = new byte[704];
			short[] args	 = new short[1512];
			DataInputStream dis = new DataInputStream(loader.openStream(15));

			for(int i = 0; i < spans.length;	 ++i){ spans[i]	 = dis.readShort(); }
			for(int i = 0; i < cells.length;	 ++i){ cells[i]	 = dis.readShort(); }
			for(int i = 0; i < opcodes.length;++i){ opcodes[i] = dis.readByte();  }
			for(int i = 0; i < args.length;	 ++i){ args[i]	 = dis.readShort(); }
			dis.close();

			this.spans	 = spans;
			this.cells	 = cells;
			this.opcodes = opcodes;
			this.args	 = args;

			return true;
		}
		catch(Throwable e){} return false;
	}

	/**
	 * Bytes an op occupies in the opcode stream. This and argCount must match the stream layout,
	 * because every walker advances by them and one wrong length misreads all later ops in the
	 * frame.
	 */
	private static final int opcodeLength(byte op)
	{
		if(op == 0x0A) return 2;
		if(op == 0x09) return 3;
						return 1;
	}

	/**
	 * Argument shorts each op consumes: sprites and 0x09 take three, markers (0x07) two, colour
	 * changes none, and clip, rectangles, arcs, lines and 0x02 four.
	 */
	private static final int argCount(byte op)
	{
		if(op == 0x00 || op == 0x0B ||
		   op == 0x09) return 3;
		if(op == 0x07) return 2;
		if(op == 0x0A) return 0;
						   return 4;
	}

	/**
	 * The slot is found by matching the id against DataTables.imageResourceIds, and an unknown id
	 * returns false. The image loads only on the first acquire; a failed load leaves the count at
	 * zero, so a later call tries again.
	 */
	public boolean acquireImage(ResourceLoader loader, int imageId)
	{
		int slot = 0;
		while((slot < 19) && (imageId != DataTables.imageResourceIds[slot])) slot++;
		if(19 == slot) return false;

		{	short[] refCounts = this.refCounts;
			if(refCounts[slot] == 0)
			{
				images[slot] = loader.loadImage(imageId);
				if(images[slot] == null)
				{	return false;
				}
			}
				refCounts[slot]++;}

		return true;
	}

	/**
	 * An unknown id returns false; releasing a slot whose count is already zero changes nothing
	 * and still returns true. The last release drops the Image reference.
	 */
	public boolean releaseImage(ResourceLoader loader, int imageId)
	{
		int slot = 0;
		while((slot < 19) && (imageId != DataTables.imageResourceIds[slot])) slot++;
		if(19 == slot) return false;

		{	short count = refCounts[slot];
			if(count > 0)
			{	--count;

				if(0 == count)
				{
					images[slot] = null;
				}

				refCounts[slot] = count;
			}}

		return true;
	}

	/**
	 * Creates a Sequencer bound to this renderer but outside the pool, so updateSlots and
	 * drawSprite never see it.
	 */
	public Sequencer newSlot()
	{
		return new Sequencer(this);
	}
	
	/**
	 * Draws the given frame of a layer with its origin at (dx, dy). Example: index 3, frame 2 with
	 * spans[6] = 10 selects cell (10+2)*4 = 48, whose shorts give the op count, the opcode offset
	 * and the argument offset. A negative index draws nothing.
	 */
	public void drawLayer(Graphics graphics, int index, int frame, int dx, int dy)
	{
		if(index < 0){ return; }
		
		// The clip is saved because op 0x01 narrows it with clipRect; it is restored once after
		// the loop if any clip op ran, so clipping lasts to the end of the frame but not beyond.
		int cx  = graphics.getClipX();
		int cy  = graphics.getClipY();
		int cw  = graphics.getClipWidth();
		int ch  = graphics.getClipHeight();
		int clipped  = 0;

		index *= 2;
		
		short[] cells  = this.cells;

		int   cellIdx  = spans[index+0] + frame;
			  cellIdx *= 4;
		short opCount  = cells[cellIdx+0];
		       // Masking keeps stream offsets above 32767 from turning negative.
		       index   = cells[cellIdx+2]&0xFFFF;
		int	   argIdx  = cells[cellIdx+3]&0xFFFF;

		short[] args  = this.args;
		short[][]regs = this.regions;
		Image[] imgs  = this.images;
		byte[] opcod  = this.opcodes;

		for(int i = 0; i != opCount; i++)
		{
			byte op = opcod[index];

			// Sprite args are region, x and y, and 0x0B draws mirrored.
			if(op == 0x00 || op == 0x0B)
			{
				int asset = args[argIdx+0]&0xFFFF;
				int vpx	  = dx + args[argIdx+1];
				int vpy	  = dy + args[argIdx+2];

				short[] rgn = regs[asset];
				Image img	= imgs[rgn[0]&0xFFFF];
				// A region whose image slot has not been acquired is skipped without drawing.
				if(img != null)
				{
					int trns  = 0;
					if(op != 0x00){ trns = Sprite.TRANS_MIRROR; }

					graphics.drawRegion(img, rgn[1], rgn[2], rgn[3], rgn[4], trns, vpx, vpy, Graphics.TOP | Graphics.LEFT);
				}

				// This is the same advance that opcodeLength and argCount give for these ops.
				index++; argIdx += 3;
			}
			else if(op != 0x02 && op != 0x07)
			{
				drawCommand(graphics, dx, dy, index, argIdx);

				if(op == 0x01) clipped = 1;
				index  += opcodeLength(op);
				argIdx += argCount(op);
			}
			else
			{
				// Ops 0x02 and 0x07 draw nothing; 0x07 is a marker read by getMarkerX and
				// getMarkerY. Both are still stepped over so the offsets stay aligned.
				index  += opcodeLength(op);
				argIdx += argCount(op);
			}
		}

		if(clipped != 0)
		{
			graphics.setClip(cx, cy, cw, ch);
		}
	}

	/**
	 * Runs one non-sprite op at the given stream offsets; the caller advances the offsets itself.
	 */
	private final void drawCommand(Graphics graphics, int dx, int dy, int index, int argIdx)
	{
		byte[] opcod = opcodes;
		short[] args = this.args;
		byte op = opcod[index];
		
		switch(op)
		{
			case 0x01:
				graphics.clipRect(dx + args[argIdx],
								  dy + args[argIdx+1],
								  args[argIdx+2],
								  args[argIdx+3]);
				break;

			case 0x03:
			case 0x04:
			case 0x05:
			case 0x06:
			{
				int x = dx + args[argIdx];
				int y = dy + args[argIdx+1];
				short w = args[argIdx+2];
				short h = args[argIdx+3];
				
				switch(op)
				{
					// Outline shapes pass w-1 and h-1 because drawRect and drawArc cover one pixel
					// more than their size arguments, so outline and fill span the same w by h
					// area.
					case 0x03: graphics.drawRect(x, y, w-1, h-1); break;
					case 0x04: graphics.fillRect(x, y, w,   h); break;
					case 0x05: graphics.drawArc(x, y, w-1, h-1, 0, 360); break;
					case 0x06: graphics.fillArc(x, y, w,   h, 0, 360); break;
				}
				
				break;
			}

			case 0x08:
			graphics.drawLine(dx + args[argIdx], dy + args[argIdx+1],
							  dx + args[argIdx+2], dy + args[argIdx+3]);
			break;

			case 0x09:
			if(args[argIdx+2] != -1)
			{
				byte flags = opcod[index+2];
				
				// the anchor is computed but nothing is drawn
				int anchor = 0;
				switch(flags & 0x0003)
				{
					case 0: anchor  = Graphics.LEFT; break;
					case 1: anchor  = Graphics.HCENTER; break;
					case 2: anchor  = Graphics.RIGHT; break;
				}

				switch((flags >> 2) & 3)
				{
					case 0: anchor |= Graphics.TOP; break;
					case 1: anchor |= Graphics.VCENTER; break;
					case 2: anchor |= Graphics.BOTTOM; break;
				}
			}
			break;

			case 0x0A:
			// The palette index is the byte after the opcode, which is why opcodeLength gives 0x0A
			// two bytes.
			applyColor(graphics, opcod[index+1]);
			break;
		}
	}

	/**
	 * Number of frames in the layer, the second short of its span.
	 */
	public int getFrameCount(int index)
	{
		return spans[(index*2)+1];
	}

	/**
	 * Reads the second short of the frame's cell, located the same way as in drawLayer.
	 */
	public short getFrameDuration(int index, int frame)
	{
		index  *= 2; int cellIdx = spans[index+0] + frame;
					 cellIdx	*= 4;
		return  cells[cellIdx+1];
	}

	/**
	 * Takes an opcode offset, not an opcode. Returns the left edge of the op's box in frame
	 * coordinates without dx: the x argument for sprites (after the region index), the first
	 * argument for most other ops, and the smaller endpoint x for lines; unlisted ops give 0.
	 */
	private int getAnchorX(int op, int argIdx)
	{
		switch(opcodes[op])
		{
			case 0x02: case 0x07:
			case 0x09:
				return args[argIdx];
			case 0x00: case 0x0B:
				return args[argIdx+1];
			case 0x01: case 0x03:
			case 0x04: case 0x05:
			case 0x06:
				return args[argIdx];
			case 0x08:
			{
				short n1 = args[argIdx];
				short n2 = args[argIdx+2];
				return (n1 < n2) ? n1 : n2;
			}
		}

		return 0;
	}

	private int getAnchorY(int op, int argIdx)
	{
		switch(opcodes[op])
		{
			case 0x02: case 0x07:
			case 0x09:
				return args[argIdx+1];
			case 0x00: case 0x0B:
				return args[argIdx+2];
			case 0x01: case 0x03:
			case 0x04: case 0x05:
			case 0x06:
				return args[argIdx+1];
			case 0x08:
			{
				short n1 = args[argIdx+1];
				short n2 = args[argIdx+3];
				return (n1 < n2) ? n1 : n2;
			}
		}

		return 0;
	}

	/**
	 * Width paired with getAnchorX: region width for sprites, the size argument for rectangles,
	 * arcs and clips, |x2 - x1| for lines, and 0 for markers and 0x09, which count as points.
	 */
	private int getExtentW(int op, int argIdx)
	{
		switch(opcodes[op])
		{
			case 0x07:
				return 0;
			case 0x09:
				return 0;
			case 0x00: case 0x0B:
			{	int asset = args[argIdx+0]&0xFFFF;
				return regions[asset][3]; // region width
			}
			case 0x01: case 0x02:
			case 0x03:
			case 0x04: case 0x05:
			case 0x06:
				return args[argIdx+2]; // does not incl anchor offset
			case 0x08:
			{
				int w = args[argIdx+2] - args[argIdx];
				return (w < 0) ? -w : w;
			}
		}

		return 0;
	}

	private int getExtentH(int op, int argIdx)
	{
		switch(opcodes[op])
		{
			case 0x07:
				return 0;
			case 0x09:
				return 0;
			case 0x00: case 0x0B:
			{	int asset = args[argIdx+0]&0xFFFF;
				return regions[asset][4]; // region height
			}
			case 0x01: case 0x02:
			case 0x03:
			case 0x04: case 0x05:
			case 0x06:
				return args[argIdx+3]; // does not incl anchor offset
			case 0x08:
			{
				int h = args[argIdx+3] - args[argIdx+1];
				return (h < 0) ? -h : h;
			}
		}

		return 0;
	}

	/**
	 * Walks a frame like drawLayer and returns the width of the union of all op boxes except
	 * colour changes. Example: a sprite at x 5 with region width 20 and a rectangle at x -3 with
	 * width 10 give minX -3 and maxX 25, so 28.
	 */
	public int getSpanWidth(int index, int frame)
	{
		int minX = 99999999;
		int maxX = -99999999;

		index *= 2;
		int cellIdx = spans[index+0] + frame;
			cellIdx *= 4;
		short opCount = cells[cellIdx+0];
		       index  = cells[cellIdx+2];
		short argIdx = cells[cellIdx+3];

		for(int i = 0; i < opCount; i++)
		{
			byte op = opcodes[index];

			switch(op)
			{
				case 0x0A:
					break; // colour changes have no extent

				default:
				{
					int a = getAnchorX(index, argIdx);
					int n = a + getExtentW(index, argIdx);

					if(a < minX) minX = a;
					if(n > maxX) maxX = n;
				}
				break;
			}

			index  += opcodeLength(op);
			argIdx += argCount(op);
		}

		return (short)(maxX - minX);
	}

	/**
	 * Vertical counterpart of getSpanWidth, using getAnchorY and getExtentH.
	 */
	public int getSpanHeight(int index, int frame)
	{
		int minY = 99999999;
		int maxY = -99999999;

		index *= 2;
		int cellIdx = spans[index+0] + frame;
			cellIdx *= 4;
		short opCount = cells[cellIdx+0];
		       index  = cells[cellIdx+2];
		short argIdx = cells[cellIdx+3];

		for(int i = 0; i < opCount; i++)
		{
			byte op = opcodes[index];

			switch(op)
			{
				case 0x0A:
					break; // colour changes have no extent

				default:
				{
					int a = getAnchorY(index, argIdx);
					int n = a + getExtentH(index, argIdx);

					if(a < minY) minY = a;
					if(n > maxY) maxY = n;
				}
				break;
			}

			index  += opcodeLength(op);
			argIdx += argCount(op);
		}

		return (short)(maxY - minY);
	}

	/**
	 * Returns the x of the marker-th 0x07 op in the frame, counting from zero and relative to the
	 * frame origin. A frame with fewer markers gives 0, which cannot be told apart from a marker
	 * at x 0.
	 */
	public int getMarkerX(int index, int frame, int marker)
	{
		short[] cells  = this.cells;
		byte[] opcod  = this.opcodes;

		index *= 2;
		int cellIdx = spans[index+0] + frame;
			cellIdx *= 4;
		short opCount = cells[cellIdx+0];
		       index  = cells[cellIdx+2];
		int	   argIdx = cells[cellIdx+3];
		int    count  = 0;

		for(int i = 0; i < opCount; i++)
		{
			byte op = opcod[index];
			
			if(op == 0x7)
			{
				if(count == marker)
				{
					return getAnchorX(index, argIdx);
				}
				else
				{
					count++;
				}
			}

			index  += opcodeLength(op);
			argIdx += argCount(op);
		}

		return 0;
	}

	/**
	 * Same walk as getMarkerX, returning the marker's y.
	 */
	public int getMarkerY(int index, int frame, int marker)
	{
		short[] cells  = this.cells;
		byte[] opcod  = this.opcodes;

		index *= 2;
		int cellIdx = spans[index+0] + frame;
			cellIdx *= 4;
		short opCount = cells[cellIdx+0];
		       index  = cells[cellIdx+2];
		int	   argIdx = cells[cellIdx+3];
		int    count  = 0;

		for(int i = 0; i < opCount; i++)
		{
			byte op = opcod[index];
			
			if(op == 0x7)
			{
				if(count == marker)
				{
					return getAnchorY(index, argIdx);
				}
				else
				{
					count++;
				}
			}

			index  += opcodeLength(op);
			argIdx += argCount(op);
		}

		return 0;
	}

	/**
	 * Scans the pool from the start and stops at the first inactive slot. If an active slot before
	 * it already plays index, nothing restarts and true is returned; only those earlier slots are
	 * checked. With all 48 active and none matching it returns false; otherwise the free slot
	 * starts playing forward.
	 */
	public boolean spawnSlot(int index, boolean reset, boolean loop)
	{
		Sequencer[] pool = this.slots;
		Sequencer   slot;

		int i = 0; do
		{	slot = pool[i++];
			if(!slot.isActive())
			{
				break;
			}

			if(slot.getTrackIndex() == index)
			{
				return true;
			}
		}while(i < 48);

		// The loop can also end on the last slot; if that one is active too, the pool is full.
		if(slot.isActive())
		{ return false; }

		slot.play(index, reset, loop);
		slot.setReverse(false);
		return true;
	}

	/**
	 * Advances every pool slot, active or not, by ms, from the last slot to the first.
	 */
	public void updateSlots(int ms)
	{
		Sequencer[] pool = slots; int i = 48; do
		{ pool[--i].update(ms); }while(i != 0);
	}

	/**
	 * Draws the current frame of the highest-numbered slot whose track index equals index, without
	 * checking whether it is active; returns false if none matches.
	 */
	public boolean drawSprite(Graphics graphics, int index, int dx, int dy)
	{
		Sequencer[] pool = slots; int i = 48;
		Sequencer   slot;
		do
		{ slot = pool[--i]; if(slot.getTrackIndex() == index)
		{ drawLayer(graphics, index, slot.getFrameIndex(), dx, dy); return true; }
		}while(i != 0);
		
		return false;
	}
}
