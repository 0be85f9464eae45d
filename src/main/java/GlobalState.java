/**
 * Shared static state: a counter starting at zero and a pause flag.
 */
public final class GlobalState {
    static int count = 0;

    static boolean paused = false;

}
