/**
 * The sound of each SoundPlayer slot: its index in ResourcePaths.paths and its format, an index
 * into SoundPlayer's mime types (0 is audio/amr).
 * Slots 0 to 6 are the race's: 0 lights_low and 1 lights_high (countdown lights, then go),
 * 2 car_rising, 3 car_falling, 4 car_drift, 5 car_bump, 6 car_crash. Slots 7 to 10 are the
 * menus': 7 back, 8 menu_select (select), 9 toggle (side key), 10 navi (cursor moved).
 */
public final class ModelLoader
{
    public static final short[] soundResources = {53, 51, 50, 58, 56, 60, 61, 57, 55, 52, 54};

    public static final short[] soundFormats = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
}
