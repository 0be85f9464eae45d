/**
 * Holds a rectangle's four edges and tests whether a point lies inside it, with the edges counted
 * as inside.
 */
public final class Bounds {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public void setBounds(int l, int t, int r, int b) {
        left = l;
        top = t;
        right = r;
        bottom = b;
    }

    public boolean containsPoint(int x, int y) {
        return containsPointWithMargin(x, y, 0);
    }

    /**
     * Margin m shrinks the accepted area on every side; for example, with left 0 and right 10, m 2
     * accepts x from 2 to 8.
     */
    public boolean containsPointWithMargin(int x, int y, int m) {
        return (x - m >= left && x + m <= right) && (y - m >= top && y + m <= bottom); 
    }    
}
