/**
 * Convex outline of fixed-point points; separation tests use x and z only.
 */
class Outline
{
	private int[][] points;
	/**
	 * These static scratch arrays are shared by every instance, so isTouching calls must not
	 * overlap.
	 */
	private static int[] scratchVec = new int[ 2 ];
	private static int[] scratchNormal = new int[ 2 ];
	private static int[] scratchA = new int[ 3 ];
	private static int[] scratchB = new int[ 3 ];

	public Outline( byte count )
	{
		points = new int[ count ][ 3 ];
	}

	public void setPoint( byte index, int x, int y, int z )
	{
		points[ index ][ 0 ] = x;
		points[ index ][ 1 ] = y;
		points[ index ][ 2 ] = z;
	}

	public void setPointFloat( byte index, float[] vertex )
	{
		setPoint( index, FixedMath.toFixed( vertex[ 0 ] ), FixedMath.toFixed( vertex[ 1 ] ), FixedMath.toFixed( vertex[ 2 ] ) );
	}

	public byte pointCount()
	{
		// More than 127 points wraps the byte count.
		return (byte)points.length;
	}

	// Tests the edges of both outlines on the x/z plane against the other outline's points
	public static boolean isTouching( Outline a, Outline b, byte[] crossedEdges )
	{
		byte count = 0;

		byte p1 = 0;

		// p2 trails p1, so the first edge is from the last point to the first.
		byte p2 = (byte)( a.pointCount() - 1 );
		p1 = 0;
		while( p1 < a.points.length )
		{
			scratchVec[ 0 ] = ( a.points[ p1 ][ 0 ] - a.points[ p2 ][ 0 ] );
			scratchVec[ 1 ] = ( a.points[ p1 ][ 2 ] - a.points[ p2 ][ 2 ] );

			FixedMath.normalize( scratchVec, scratchNormal );

			scratchVec[ 0 ] = a.points[ p1 ][ 0 ];
			scratchVec[ 1 ] = a.points[ p1 ][ 2 ];

			byte result = FixedMath.sideOf( b.points, scratchNormal, scratchVec );

			// A sideOf result of 1 means this edge separates the outlines, so they do not touch
			// and the test ends at once; true is returned only when no edge separates them.
			if( result == 1 )
			{
				return false;
			}

			if( result == 0 )
			{
				// The edge start index is recorded and the list is ended with -1, so crossedEdges
				// needs one slot more than a's point count.
				crossedEdges[ ( count++ ) ] = p2;

				crossedEdges[ count ] = -1;
			}

			p2 = p1++;
		}

		p1 = 0;
		
		p2 = (byte)( b.pointCount() - 1 );

		while( p1 < b.points.length )
		{
			scratchVec[ 0 ] = ( b.points[ p1 ][ 0 ] - b.points[ p2 ][ 0 ] );
			scratchVec[ 1 ] = ( b.points[ p1 ][ 2 ] - b.points[ p2 ][ 2 ] );

			FixedMath.normalize( scratchVec, scratchNormal );

			scratchVec[ 0 ] = b.points[ p1 ][ 0 ];
			scratchVec[ 1 ] = b.points[ p1 ][ 2 ];

			// Only rejection is checked for b's edges; they add nothing to crossedEdges.
			if( FixedMath.sideOf( a.points, scratchNormal, scratchVec ) == 1 )
			{
				return false;
			}

			p2 = p1++;
		}

		return true;
	}
	
}
