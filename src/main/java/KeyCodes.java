/**
 * Three fixed code tables of 12, 6 and 9 entries.
 */
public interface KeyCodes {

    static short[] softKeyCodes = {168, 192, 193, 194, 167, 188, 189, 190, 169, 196, 197, 198};
    static short[] numpadCodes = {20, 61, 15, 53, 1, 45};
    static short[] dpadCodes = {3, 5, 6, 0, 1, 2, 4, 7, 8};
}
