/**
 * The tuner shop's text ids (type titles, type names and level names) and the icon layers of the
 * tune types. tunershop.bin stores indices into these tables.
 */
public interface ButtonCodes {

    static short tuneTextIds[] = new short[] {139, 156, 140, 141, 142, 143, 144, 157, 145, 146, 147, 148, 149, 158, 150, 151, 152, 153, 134, 155, 135, 136, 137, 138};
    static short tuneIconLayerIds[] = new short[] {101, 74, 80, 84};

}
