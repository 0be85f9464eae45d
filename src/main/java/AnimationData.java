/*
 * Reads a binary table of animation parts and animations, then hands out players bound to a scene
 * node. load must run first: it fills parts with per-frame min, max and step values plus optional
 * min/max step tables, then animationTable. createTrack passes the part picked by an animation to
 * a new AnimationPlayer, and frameDelay derives a delay from a frame's min/max range.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.m3g.Node;

public final class AnimationData
{
	private short[][] animationTable;

	private SequenceData[] parts;

	public AnimationPlayer createTrack( int animationID, Node target )
	{
		// Column 0 holds the part index; load fills only columns 0 and 2.
		int part = animationTable[ animationID ][ 0 ];

		return new AnimationPlayer( parts[ part ], target );
	}

	public void load( InputStream resource )
	{
		try
		{
			DataInputStream dis = new DataInputStream( resource );

			short partCount = dis.readShort();

			parts = new SequenceData[ partCount ];

			for( int i = 0; i < partCount; i++ )
			{
				short frameCount = dis.readShort();

				parts[ i ] = new SequenceData( frameCount );

				parts[ i ].minValues = new short[ frameCount ];

				parts[ i ].maxValues = new short[ frameCount ];

				parts[ i ].stepCounts = new short[ frameCount ];

				parts[ i ].minTable = new short[ frameCount ][];

				parts[ i ].maxTable = new short[ frameCount ][];

				for( int j = 0; j < frameCount; j++ )
				{
					parts[ i ].minValues[ j ] = dis.readShort();

					parts[ i ].maxValues[ j ] = dis.readShort();

					parts[ i ].stepCounts[ j ] = dis.readShort();

					short stepTableSize = dis.readShort();

					// A size of zero or less leaves both step tables for this frame null.
					if( stepTableSize > 0 )
					{
						parts[ i ].minTable[ j ] = new short[ stepTableSize ];

						parts[ i ].maxTable[ j ] = new short[ stepTableSize ];

						for( int k = 0; k < stepTableSize; k++ )
						{
							parts[ i ].minTable[ j ][ k ] = dis.readShort();

							parts[ i ].maxTable[ j ][ k ] = dis.readShort();
						}
					}
				}
			}

			short animationCount = dis.readShort();

			animationTable = new short[ animationCount ][ 3 ];

			for( int i = 0; i < animationCount; i++ )
			{
				animationTable[ i ][ 0 ] = dis.readShort();

				animationTable[ i ][ 2 ] = dis.readShort();
			}
		} catch( Exception e )
		{
			// A read failure is only reported, and fields keep what was built before it, so a
			// short stream can leave parts partly filled or animationTable null.
			System.err.println( "Exception loading animation data" );
		}
	}

	public short getPartMin( int part, int frame )
	{
		return parts[ part ].minValues[ frame ];
	}

	public short getPartMax( int part, int frame )
	{
		return parts[ part ].maxValues[ frame ];
	}

	public long frameDelay( int part, int frame, long frameTime )
	{
		short min = getPartMin( part, frame );

		short max = getPartMax( part, frame );

		int span = max - min;

		// Zero is returned unless max exceeds min and neither is zero; for example min 10, max 15
		// gives 5 * 40 = 200.
		if( span > 0 && min != 0 && max != 0 )
		{
			return span * 40;
		}

		return 0;
	}
	
}
