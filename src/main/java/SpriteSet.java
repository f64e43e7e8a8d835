/*
 * Parses a binary sprite description and draws its frames, animations and sequences with MIDP
 * Graphics. Sprite sheets sit in one static image array shared by every instance and are picked by
 * index, or an Image can be passed in directly. read must run before any draw or query call,
 * because the arrays stay null until then. A sequence entry names an animation, an animation lists
 * frame parts with offsets and flip bits, and each frame is a rectangle inside the sheet, so
 * drawing runs from sequence to animation to frame.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet {

	/**
	 * Slots 0 to 20 hold sheets loaded by loadImage; an empty slot is null.
	 */
	public static Image[] images = new Image[21];

    // Loads an image by its index
    public static void loadImage(int index)
	{
        try {
            // Index 5 loads "/5.png". Any failure, including an index outside the array, is caught
            // silently and leaves the slot as it was.
            images[index] = Image.createImage("/" + index + ".png");
        }
        catch (Exception e) {
        }
    }

    // Unloads an image by its index
    public static void unloadImage(int index)
	{
        try {
            // Clears the slot so the image can be garbage collected; an index outside the array is
            // caught silently.
            images[index] = null;
        }
        catch (Exception e) {
        }
    }

	/**
	 * Four shorts per frame, in read order: height, width, source x and source y in the sheet.
	 */
	public short[] frameBounds;
	/**
	 * Four shorts per part: frame index, flip bits, x offset and y offset relative to the draw
	 * point.
	 */
	public short[][] animations;
	/**
	 * Pairs per entry: animation index, then a duration byte read by getFrameDuration.
	 */
	public byte[][] sequenceFrames;
	public byte[] sequenceLengths;
	
	// Parse a spriteset from a data stream, and return the number of bytes read
	public final int read (DataInputStream dis) throws Exception
	{
		int numBytes = 0;
		
		// Read the frame bounds
		short numFrames = GameCanvas.readShort(dis);
		// Each count and value is a 2-byte short, so the total rises by 2 per short. With 2
		// frames, 1 animation of 3 parts and 1 sequence of 4 entries, the total is 18 + 28 + 12 =
		// 58 bytes.
		numBytes += 2;
		frameBounds = new short[numFrames * 4];
		for (int f = 0; f < numFrames; f++)
		{
			frameBounds[f*4] = GameCanvas.readShort(dis);
			numBytes += 2;
			frameBounds[f*4+1] = GameCanvas.readShort(dis);
			numBytes += 2;
			frameBounds[f*4+2] = GameCanvas.readShort(dis);
			numBytes += 2;
			frameBounds[f*4+3] = GameCanvas.readShort(dis);
			numBytes += 2;
		}
		
		
		// Read the animations
		short numAnims = GameCanvas.readShort(dis);
		numBytes += 2;
		animations = new short[numAnims][];
		
		for (int a = 0; a < numAnims; a++)
		{
			short numAnimFrames = GameCanvas.readShort(dis);
			numBytes += 2;
			animations[a] = new short[numAnimFrames * 4];
			
			// Reads all of an animation's shorts in one block, 8 bytes per part, then splits it so
			// that short i starts at byte i*2.
			byte[] buffer = new byte[numAnimFrames * 4 * 2];
			dis.readFully(buffer, 0, buffer.length);
			numBytes += buffer.length;
			for (int i = 0; i < animations[a].length; i++)
			{
				animations[a][i] = GameCanvas.readShortAt(buffer, i << 1);
			}
		}
		
		// Read the sequences
		short numSeq = GameCanvas.readShort(dis);
		numBytes += 2;
		sequenceLengths = new byte[numSeq];
		sequenceFrames = new byte[numSeq][];
		for (int q = 0; q < numSeq; q++)
		{
			short seqLen = GameCanvas.readShort(dis);
			numBytes += 2;
			sequenceLengths[q] = (byte)seqLen;
			sequenceFrames[q] = new byte[seqLen * 2];
			// Each entry takes two bytes, so seqLen entries use seqLen*2 bytes.
			dis.readFully(sequenceFrames[q], 0, seqLen * 2);
			numBytes += seqLen * 2;
		}
		
		return numBytes;
	}
	
	// Draw a frame on screen
	private void drawFrame(int alpha, int f, int x, int y, Graphics g, int transform)
	{
		// The frame rectangle is the clip, so only that part of the sheet shows. The clip is not
		// restored afterwards, so the caller's clip is replaced.
		short h = frameBounds[f*4];
		short w = frameBounds[f*4+1];
		short offX = frameBounds[f*4+2];
		short offY = frameBounds[f*4+3];
		
		// Set the clip rect to the frame rect
		
		if (transform == 0)
		{
			g.setClip(x, y, w, h);
			g.clipRect(x, y, w, h);
			// Shifting the whole sheet by the source offset places the frame's top-left corner at
			// (x, y).
			g.drawImage(images[alpha], x - offX, y - offY, transform);
		}
		else
		{
			if (transform == 2)
			{
				// When mirrored, (x, y) is the frame's right edge, so the region is drawn from x -
				// w. A 16-wide frame covers x-16 to x.
				g.setClip(x - w, y, w, h);
				g.clipRect(x - w, y, w, h);
				g.drawRegion(images[alpha], offX, offY, w, h, transform, x - w, y, 0);
			}
			else if (transform == 1)
			{
				// When flipped vertically, (x, y) is the bottom edge, so the region starts at y -
				// h.
				g.setClip(x, y - h, w, h);
				g.clipRect(x, y - h, w, h);
				g.drawRegion(images[alpha], offX, offY, w, h, transform, x, y - h, 0);
			}
			else
			{
				g.setClip(x - w, y - h, w, h);
				g.clipRect(x - w, y - h, w, h);
				g.drawRegion(images[alpha], offX, offY, w, h, transform, x - w, y - h, 0);
			}
		}
	}
    /**
     * Same as drawFrame but draws from the given image instead of a slot in the array.
     */
    private void drawFrameImage(Image alpha, int f, int x, int y, Graphics g, int transform)
	{
        short h = frameBounds[f*4];
        short w = frameBounds[f*4+1];
        short offX = frameBounds[f*4+2];
        short offY = frameBounds[f*4+3];

        // Set the clip rect to the frame rect

        if (transform == 0)
		{
            g.setClip(x, y, w, h);
            g.clipRect(x, y, w, h);
            g.drawImage(alpha, x - offX, y - offY, transform);
        }
		else
		{
            if (transform == 2)
			{
                g.setClip(x - w, y, w, h);
                g.clipRect(x - w, y, w, h);
                g.drawRegion(alpha, offX, offY, w, h, transform, x - w, y, 0);
            }
			else if (transform == 1)
			{
                g.setClip(x, y - h, w, h);
                g.clipRect(x, y - h, w, h);
                g.drawRegion(alpha, offX, offY, w, h, transform, x, y - h, 0);
            }
			else
			{
                g.setClip(x - w, y - h, w, h);
                g.clipRect(x - w, y - h, w, h);
                g.drawRegion(alpha, offX, offY, w, h, transform, x - w, y - h, 0);
            }
        }
    }
	
	// Draw an animation on-screen
	public final void drawAnimation(int alpha, int a, int x, int y, Graphics g)
	{
		int numFrames = animations[a].length / 4;
		int flipMode = 0;

		
		for (int f = 0; f < numFrames; f++)
		{
			short cOffX = animations[a][f*4+2];
			short cOffY = animations[a][f*4+3];

			// Parts are drawn in list order, so later parts cover earlier ones.
			drawFrame(alpha, animations[a][f*4], cOffX + x, cOffY + y, g, getFlipMode(animations[a][f*4+1]));
		}
	}
    private void drawAnimationImage(Image alpha, int a, int x, int y, Graphics g)
	{
        int numFrames = animations[a].length / 4;
        int flipMode = 0;


        for (int f = 0; f < numFrames; f++)
		{
            short cOffX = animations[a][f*4+2];
            short cOffY = animations[a][f*4+3];

            drawFrameImage(alpha, animations[a][f*4], cOffX + x, cOffY + y, g, getFlipMode(animations[a][f*4+1]));
        }
    }
	
	// Draw an animation, restricted to the current clip rect.
	public final void drawAnimationClipped(int alpha, int a, int x, int y, Graphics g, boolean mapIsOnlyPossibleClipRect)
	{
		int numFrames = animations[a].length / 4;
		int flipMode = 0;

		
		for (int f = 0; f < numFrames; f++)
		{
			short cOffX = animations[a][f*4+2];
			short cOffY = animations[a][f*4+3];

			drawFrameClipped(alpha, animations[a][f*4], cOffX + x, cOffY + y, g, getFlipMode(animations[a][f*4+1]));
		}
	}
	
	private void drawFrameClipped(int alpha, int f, int x, int y, Graphics g, int transform)
	{
		short h = frameBounds[f*4];
		short w = frameBounds[f*4+1];
		short offX = frameBounds[f*4+2];
		short offY = frameBounds[f*4+3];
		
		// Prepare the clip rect for restoration
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		
		// Draw only if the region intersects the clip rect
		
		if (transform == 0)
		{
			g.setClip(x, y, w, h);
			// Intersecting with the saved clip keeps drawing inside both the frame and the
			// caller's clip.
			g.clipRect(cx, cy, cw, ch);
			// Skips the draw call when the frame lies outside the saved clip.
			if (rectsIntersect(cx, cy, cw, ch, x, y, w, h))
				g.drawImage(images[alpha], x - offX, y - offY, transform);
		}
		else
		{
			if (transform == 2)
			{
				g.setClip(x - w, y, w, h);
				g.clipRect(cx, cy, cw, ch);
				if (rectsIntersect(cx, cy, cw, ch, x - w, y, w, h))
					g.drawRegion(images[alpha], offX, offY, w, h, transform, x - w, y, 0);
			}
			else if (transform == 1)
			{
				g.setClip(x, y - h, w, h);
				g.clipRect(cx, cy, cw, ch);
				if (rectsIntersect(cx, cy, cw, ch, x, y - h, w, h))
					g.drawRegion(images[alpha], offX, offY, w, h, transform, x, y - h, 0);
			}
			else
			{
				g.setClip(x - w, y - h, w, h);
				g.clipRect(cx, cy, cw, ch);
				if (rectsIntersect(cx, cy, cw, ch, x - w, y - h, w, h))
					g.drawRegion(images[alpha], offX, offY, w, h, transform, x - w, y - h, 0);
			}
		}
		
		// Restores the caller's clip, unlike drawFrame.
		g.setClip(cx, cy, cw, ch);
	}
	
	private static int getFlipMode(short flip)
	{
		int flipMode = 0;
		
		// Bit 0x1 alone gives 2 (horizontal mirror), bit 0x2 alone gives 1 (vertical flip), and
		// both give 3, which is a 180-degree rotation in the MIDP transform values.
		if ((flip & 0x1) == 0x1)
		{
			if ((flip & 0x2) == 0x2)
				flipMode = 3;
			else
				flipMode = 2;
		}
		else
		{
			if ((flip & 0x2) == 0x2)
				flipMode = 1;
		}
		return flipMode;
	}
	
	// Draw the current frame of an animation sequence
	public final void drawSequenceFrame(int alpha, int s, int f, int x, int y, Graphics g)
	{
		int numFrames = sequenceLengths[s];
		// An out-of-range entry f draws nothing instead of reading past the sequence.
		if (numFrames >= 0 && f < numFrames)
		{
			drawAnimation(alpha, sequenceFrames[s][f*2], x, y, g);
		}
	}

	private static boolean rectsIntersect (int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// AABB Intersection
		if (x1 < x2 + w2 &&
			y1 < y2 + h2 &&
			x2 < x1 + w1 &&
			y2 < y1 + h1)
		return true;
		
		return false;
	}


    public final void drawSequenceImage(Image alpha, int s, int f, int x, int y, Graphics g)
	{
        int numFrames = sequenceLengths[s];
        if (numFrames >= 0 && f < numFrames)
		{
            drawAnimationImage(alpha, sequenceFrames[s][f*2], x, y, g);
        }
    }

	// Get the duration of the specified frame of an animation sequence, in animation frames
	public final int getFrameDuration (int s, int f)
	{
		// A stored byte of 3 gives a duration of 2.
		byte l = sequenceFrames[s][f*2+1];
		return l - 1;
	}
	
	// Get the length of an animation sequence, in animation frames
	public final int getSequenceLength(int s)
	{
		// This is the number of entries in the sequence, not the total of their durations.
		return sequenceLengths[s];
	}
}
