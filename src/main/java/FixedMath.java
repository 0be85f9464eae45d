/**
 * 16.16 fixed point arithmetic: 65536 is 1.0.
 */
public final class FixedMath
{
    /** a * b, truncated towards minus infinity. 2.0 * 0.5 gives 1.0. */
    public static int mul(int a, int b)
    {
        return (int) (((long) a * b) >> 16);
    }

    /** a / b, truncated towards zero. 1.0 / 4.0 gives 0.25. A b of 0 throws ArithmeticException. */
    public static int div(int a, int b)
    {
        return (int) (((long) a << 16) / b);
    }

    public static int toFixed(float f)
    {
        return (int) (f * 65536.0F);
    }

    public static float toFloat(int v)
    {
        return v / 65536.0F;
    }

    /** Square root of a 16.16 value as a 16.16 value: 4.0 gives 2.0. A negative value gives 0. */
    public static int sqrt(int v)
    {
        long n = (long) v << 16;
        long root = 0;
        for (long bit = 1L << 46; bit != 0; bit >>= 2)
        {
            if (n >= root + bit)
            {
                n -= root + bit;
                root = (root >> 1) + bit;
            }
            else
            {
                root >>= 1;
            }
        }
        return (int) root;
    }

    /**
     * How far value has gone from start to end, in 16.16, held to 0..65536: start 0, end 200 and
     * value 50 give 16384 (0.25). From end on it is exactly 65536.
     */
    public static int progress(int start, int end, int value)
    {
        if (value >= end)
        {
            return 65536;
        }
        if (value <= start)
        {
            return 0;
        }
        return ratio(start, end, value);
    }

    /** (value - start) / (end - start) in 16.16, not held to any range. */
    public static int ratio(int start, int end, int value)
    {
        return div(value - start, end - start);
    }

    /** Length of a 16.16 vector of any size. */
    public static int magnitude(int[] v)
    {
        return sqrt(lengthSquared(v));
    }

    public static int dot(int[] a, int[] b)
    {
        int sum = 0;
        for (int i = 0; i < a.length; i++)
        {
            sum += mul(a[i], b[i]);
        }
        return sum;
    }

    public static int lengthSquared(int[] v)
    {
        return dot(v, v);
    }

    /** Writes v scaled to length 1.0 into out. A zero vector throws ArithmeticException. */
    public static void normalize(int[] v, int[] out)
    {
        int length = magnitude(v);
        for (int i = 0; i < v.length; i++)
        {
            out[i] = div(v[i], length);
        }
    }

    /**
     * Where the points (x, y, z; x and z are used) lie against the line through origin (x, z)
     * along the unit direction dir (x, z). A point is outside when it lies right of dir, that is
     * dir.x * (z - origin.z) - dir.z * (x - origin.x) is below 0; a point on the line is inside.
     * Outlines wound so that their inside is left of each edge (counter-clockwise with x to the
     * right and z up) then have every other outline's points outside one of their edges exactly
     * when they do not overlap. Returns 1 when every point is outside (the edge separates), 0
     * when some are outside and some not (the points cross the edge), -1 when none is outside.
     */
    public static byte sideOf(int[][] points, int[] dir, int[] origin)
    {
        int outside = 0;
        for (int i = 0; i < points.length; i++)
        {
            if (mul(dir[0], points[i][2] - origin[1]) - mul(dir[1], points[i][0] - origin[0]) < 0)
            {
                outside++;
            }
        }
        if (outside == points.length)
        {
            return 1;
        }
        return (byte) (outside == 0 ? -1 : 0);
    }

    /** The value with two decimals, the rest cut off: 5.5 gives "5.50", 65.999 gives "65.99". */
    public static String toString2DP(int v)
    {
        int hundredths = ((v & 0xFFFF) * 100) >> 16;
        return (v >> 16) + (hundredths < 10 ? ".0" : ".") + hundredths;
    }
}
