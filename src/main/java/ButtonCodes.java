/**
 * Two fixed code tables, of 24 and 4 entries.
 */
public interface ButtonCodes {

    static short buttonMapA[] = new short[] {139, 156, 140, 141, 142, 143, 144, 157, 145, 146, 147, 148, 149, 158, 150, 151, 152, 153, 134, 155, 135, 136, 137, 138};
    static short buttonMapB[] = new short[] {101, 74, 80, 84};

}
