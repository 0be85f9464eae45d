/**
 * The text ids of the event and track names, the sprite and title layers of the events, and the
 * tracks that the events list. tracks.bin and events.bin store indices into these tables.
 */
public interface KeyCodes {

    static short[] nameTextIds = {168, 192, 193, 194, 167, 188, 189, 190, 169, 196, 197, 198};
    static short[] eventLayerIds = {20, 61, 15, 53, 1, 45};
    static short[] trackIndices = {3, 5, 6, 0, 1, 2, 4, 7, 8};
}
