/*
 * Draws byte-coded text from a single glyph image, either as a fixed grid of equal cells (mode 0)
 * or as per-glyph x, y, width rectangles (mode 1) with optional pairwise kerning. drawText first
 * trims the length with fitLength, shifts x through alignX and textWidth, adjusts y for the
 * anchor, then places each glyph with drawChar, advancing by glyphWidth, spacing and
 * kerningOffset. loadWithData builds either kind from a resource stream through the two factory
 * methods.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageFont
{
	private int mode;

	private Image image;

	private int[][] frameRects;

	private int cellWidth, cellHeight, columns;

	private boolean proportional;
	
	private int spacing;

	/**
	 * Only lineHeight reads this system font; glyph rows themselves use cellHeight.
	 */
	Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

	public static final ImageFont createGrid( Image image, int cellHeight, int spacing, byte glyphCount, int frameCount, int cellWidth, int columns )
	{
		return new ImageFont( 0, image, cellHeight, spacing, glyphCount, frameCount, cellWidth, columns, null, false );
	}

	public static final ImageFont createFrames( Image image, int cellHeight, int spacing, byte glyphCount, 
			int frameCount, int[][] frameRects, boolean proportional )
	{
		return new ImageFont( 1, image, cellHeight, spacing, glyphCount, frameCount, -1, -1, frameRects, proportional );
	}
	

	private ImageFont( int mode, Image image, int cellHeight, int spacing, byte glyphCount, int frameCount, int cellWidth, int columns, int[][] frameRects, boolean proportional )
	{
		this.mode = mode;
		this.image = image;
		this.cellHeight = cellHeight;
		this.spacing = spacing;

		// Mode 0 falls into case 1, so a grid font stores the null frameRects and false
		// proportional passed by createGrid.
		switch( this.mode )
		{
			case 0:
				this.cellWidth = cellWidth;
				this.columns = columns;
				// falls through

			case 1:
				this.frameRects = frameRects;
				this.proportional = proportional;
				break;
		}
	}

	public final void drawText( Graphics g, byte[] text, int offset, int length, int x, int y, int anchor )
	{
		// fitLength stops the text before the first negative byte and at the array end.
		length = fitLength( text, offset, length );

		int i = offset >= 0 ? offset : 0;

		int drawX = alignX( text, i, length, x, anchor );

		// Vertical anchors move y up from the top edge: VCENTER by half a cell, BOTTOM by a whole
		// cell.
		if( ( anchor & Graphics.VCENTER ) != 0 )
		{
			y -= cellHeight >> 1;
		}
		else if( ( anchor & Graphics.BOTTOM ) != 0 )
		{
			y -= cellHeight;
		}

		int advance = 0;

		if( mode == 0 )
		{
			// Grid glyphs sit at fixed steps; with cellWidth 8 and spacing 1 the third glyph lands
			// at drawX + 18.
			advance = cellWidth + spacing;

			int curY = y;

			for( int j = 0; j < length; offset++, j++ )
			{
				drawChar( g, text[ i ], drawX + j * advance, curY );

				i++;
			}
		}
		else
		{
			int prevChar = -1;
			
			int charID = -1;
			
			int k = 0;

			for( int j = 0; j < length; j++, offset++ )
			{
				charID = text[ i ];

				if( j > 0 )
				{
					prevChar = text[ i - 1 ];

					// Without proportional, k is never set and stays 0.
					if( proportional )
					{
						k = kerningOffset( prevChar, charID );
					}

				}

				drawChar( g, charID, drawX + k, y );

				// The pen moves by spacing, kerning and the glyph's own frame width.
				drawX = drawX + spacing + k + glyphWidth( charID );

				i++;
			}
		}
	}

	public final void drawChar( Graphics g, int ch, int x, int y )
	{
		// In frame mode the glyph code indexes frameRects directly, so it must be below
		// frameRects.length.
		int w = mode == 0 ? cellWidth : frameRects[ ch ][ 2 ];

		if( mode == 0 )
		{
			// Grid cells run row by row; with 10 columns glyph 13 comes from column 3, row 1.
			int sX = ch % columns;
			int sY = ch / columns;

			sX = cellWidth * sX;
			sY = cellHeight * sY;

			g.drawRegion( image, sX, sY, w, cellHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT );
		}
		else
		{
			g.drawRegion( image, frameRects[ ch ][ 0 ], frameRects[ ch ][ 1 ], w, cellHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT );
		}
	}

	public final int lineHeight()
	{
		return font.getHeight();
	}
	
	public final int getSpacing()
	{
		return spacing;
	}

	public final int glyphWidth( int glyph )
	{
		int w = 0;

		// Negative glyphs, and frame-mode glyphs past the table, have width 0.
		if( glyph >= 0 )
		{
			if( mode == 0 )
			{
				w = cellWidth;
			}
			else if( glyph < frameRects.length )
			{
				w = frameRects[ glyph ][ 2 ];
			}
		}			

		return w;
	}

	public final int textWidth( byte[] text, int offset, int length )
	{
		if( mode == 0 )
		{
			// One advance per glyph minus the trailing spacing; 4 glyphs with cellWidth 8 and
			// spacing 1 give 35. This branch does not stop at a negative byte.
			return length * ( cellWidth + spacing ) - spacing;
		}

		int w = 0;

		if( length == 0 )
		{
			return 0;
		}
		
		int charID = -1;
		
		int prevChar = -1;
		
		int k = 0;

		for( int j = 0; j < length; j++, offset++ )
		{
			charID = text[ offset ];

			// A negative byte ends the text early, as in fitLength.
			if( charID < 0 )
			{
				break;
			}

			if( j > 0 )
			{
				prevChar = text[ offset - 1 ];

				if( proportional )
				{
					k = kerningOffset( prevChar, charID );
				}
			}

			w += spacing + k + glyphWidth( charID );
		}

		// Each glyph added one spacing, so one is taken off for the gap after the last glyph.
		return w - spacing;
	}

	public final int alignX( byte[] text, int offset, int length, int x, int anchor )
	{
		if( ( anchor & Graphics.RIGHT ) != 0 )
		{
			x -= textWidth( text, offset, length );
		}
		else if( ( anchor & Graphics.HCENTER ) != 0 )
		{
			// HCENTER shifts left by half the width, rounded down by the shift.
			x -= textWidth( text, offset, length ) >> 1;
		}

		return x;
	}
	
	public final int fitLength( byte[] text, int offset, int length )
	{
		int l = 0;

		// Example: a 5-byte array with no negative bytes, offset 2 and length 10 counts l = 3, and
		// since offset + length reaches the end, 5 - 2 = 3 is returned.
		while( l < length && offset + l < text.length )
		{
			if( text[ offset + l ] < 0 )
			{
				break;
			}

			l++;
		}

		if( l < length )
		{
			length = l;
		}

		if( offset + length >= text.length )
		{
			length = text.length - offset;
		}

		return length;
	}

	public final int kerningOffset( int a, int b )
	{
		// Codes 81 to 106 are moved down by 49 so they share the kerning rules of codes 32 to 57.
		if( a >= 81 && a <= 106 )
		{
			a -= 49;
		}

		int k = 0;

		// Grid fonts never kern.
		if( mode == 0 )
		{
			k = 0;
		}
		else
		{
			// Only these left-hand codes have pairs, each pulling the next glyph left by 1 or 2
			// pixels.
			if( a == 43 )
			{
				if( b == 51 || b == 56 )
				{
					k = -2;
				}
				else if( b == 34 || b == 38 || b == 53 )
				{
					k = -1;
				}
			}
			else if( a == 32 )
			{
				if( b == 51 || b == 56 )
				{
					k = -2;
				}
				else if( b == 34 || b == 38 || b == 53 )
				{
					k = -1;
				}
			}
			else if( a == 35 || a == 50 )
			{
				if( b == 51 || b == 53 || b == 56 )
				{
					k = -1;
				}
			}
			else if( a == 47 || a == 51 || a == 56 )
			{
				if( b == 32 || b == 41 || b == 23 || b == 21 )
				{
					k = -2;
				}
			}
		}

		return k;
	}

	public static final ImageFont load( ResourceLoader rl, int res, int spacing )
	{
		// Plain loading uses no kerning.
		return loadWithData( rl, res, spacing, new int[] { 0, 0, 0, 0 }, false );
	}
	
	public static final ImageFont loadWithData( ResourceLoader rl, int res, int spacing, int[] sampleData, boolean proportional )
	{
		DataInputStream dis = null;

		try
		{
			// Stream layout: image index, font type and cell height as shorts; for types 0 and 1 a
			// glyph-count byte and a frame-count short, then either cell width and columns or one
			// x, y, width short triple per frame.
			dis = new DataInputStream( rl.openStream( res ) );

			int imageID = ImageIds.imageIds[ dis.readShort() ];

			int type = dis.readShort();
			
			int cellHeight = dis.readShort();
			
			Image image = rl.loadImage( imageID );

			// Any other type falls through to the null return.
			if( type == 0 || type == 1 )
			{
				int glyphCount = dis.readByte();

				int frameCount = dis.readShort();
				
				ImageFont font = null;

				switch( type )
				{
					case 0:
						int cellWidth = dis.readShort();
						int columns = dis.readShort();
						font = ImageFont.createGrid( image, cellHeight, spacing, (byte)glyphCount, frameCount, cellWidth, columns );
						break;

					case 1:
						int[][] frameRects = new int[ frameCount ][ 3 ];
						
						for( int i = 0; i < frameCount; i++ )
						{
							for( int j = 0; j < 3; j++ )
							{
								frameRects[ i ][ j ] = dis.readShort();
							}
						}
						
						font = ImageFont.createFrames( image, cellHeight, spacing, (byte)glyphCount, frameCount, frameRects, proportional );
						break;
				}

				return font;
			}
		} catch( IOException e )
		{
		} finally
		{
			// The stream is closed whatever the outcome; an IOException yields null.
			try
			{
				if( dis != null )
				{
					dis.close();
				}
			} catch( IOException e )
			{
			}
		}

		return null;
	}
}
